/*
 * Runs the game's frame loop on its own thread and draws into a fixed 176x208 back buffer that is
 * centred on the real screen. Screens are GameItem objects. They wait in pendingItems while
 * loading or being removed, and loadingItem joins activeItems once its progress passes 100. Key
 * callbacks and other threads only append to buffers and queues under the object lock. Each frame,
 * run copies and clears those under the lock, then dispatches keys and messages, updates and
 * paints outside it. startThread begins the loop, and a queued exit event stops it at that frame's
 * exit check, which follows the frame's disposal of removed items.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameView extends GameCanvas implements Runnable {

    public GameMidlet midlet;
    private int backgroundColor;
    private Vector activeItems = new Vector();
    private Vector pendingItems = new Vector();
    public GameItem loadingItem;
    private int[][] dirtyRects;
    /**
     * Size of each key buffer; the counts stop at bufferSize - 1 (9), so at most nine keys per
     * buffer are counted per frame.
     */
    private int bufferSize = 10;
    private volatile int[] pressedKeys = new int[bufferSize];
    private volatile int[] heldKeys = new int[bufferSize];
    private volatile int[] releasedKeys = new int[bufferSize];
    private volatile int pressedCount = 0;
    private volatile int heldCount = 0;
    private volatile int releasedCount = 0;
    private Vector messageQueue = new Vector();
    private Vector overlayQueue = new Vector();
    /**
     * Target frame length in milliseconds; run sleeps for whatever is left of it after each frame.
     */
    private long frameDelay = 50; // 50ms = ~20fps
    private Image backBuffer;
    private Image splashImage = null;
    private boolean paused = false;
    /**
     * Index in activeItems that resumeItems skips; navigate moves it down or clears it to -1 when
     * items before or at it leave.
     */
    private int focusIndex = -1;
    private Vector eventQueue = new Vector();
    /**
     * The event value that makes run return; it is the only value run checks for.
     */
    private int exitEventId = 1;
    private String[] textTable;
    private int replaceBase;
    /**
     * Set by renderItems when the loading item reports exactly 100, and cleared by updateItems
     * when that item is moved into activeItems.
     */
    public volatile boolean drawReady = false;

    public GameView(int color, GameMidlet game) {
        super(false);
        setFullScreenMode(true);
        this.midlet = game;
        this.backgroundColor = color;
        // getWidth and getHeight are overridden to return 176 and 208, so the back buffer has that
        // fixed size, whatever the real screen size.
        this.backBuffer = Image.createImage(getWidth(), getHeight());
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final synchronized void queueExitEvent() {
        eventQueue.addElement(new Integer(exitEventId));
    }

    public final void exitAndClear() {
        // Unlike queueExitEvent this is not synchronized. The exit event goes in first and the
        // items are removed after, so they are only disposed if run reaches its pending scan after
        // the clear.
        eventQueue.addElement(new Integer(exitEventId));
        clearActiveItems();
    }

    public final void hideNotify() {
        // paused records that the canvas was hidden, so showNotify calls startApp only after a
        // real hide; clearing held keys stops a key that was down when the canvas lost focus from
        // staying held.
        paused = true;
        midlet.pauseApp();
        resetHeldKeys();
    }

    public final void showNotify() {
        if (!paused) {
            return;
        }
        paused = false;
        resetHeldKeys();
        try {
            midlet.startApp();
        } catch (MIDletStateChangeException e) {
            // Silent ignore
        }
    }

    public final synchronized void pauseItems() {
        for (int i = 0; i < activeItems.size(); i++) {
            // Only items being shown are flagged; run calls their onPause at the start of its next
            // frame and clears the flag.
            if (((GameItem)activeItems.elementAt(i)).state == GameItem.STATE_ACTIVE ||
                ((GameItem)activeItems.elementAt(i)).state == GameItem.STATE_SHOWN) {
                ((GameItem)activeItems.elementAt(i)).pausePending = true;
            }
        }
    }

    public final synchronized void resumeItems() {
        for (int i = 0; i < activeItems.size(); i++) {
            // Every item except the focused one is flagged; run then calls onResume and sets it
            // back to STATE_ACTIVE.
            if (i != focusIndex) {
                ((GameItem)activeItems.elementAt(i)).resumePending = true;
            }
        }
    }

    public final synchronized void setScreen(GameItem item, boolean force) {
        // The item is always queued; run picks it up later if its state is STATE_LOADING.
        pendingItems.addElement(item);
        if (force) {
            // With force, removed items still pending are disposed at once on the caller's thread,
            // and i is stepped back after each removal so the next element is not skipped; the new
            // item is then processed right away instead of in the loop.
            for (int i = 0; i < pendingItems.size(); i++) {
                if (((GameItem)pendingItems.elementAt(i)).state == GameItem.STATE_REMOVED) {
                    ((GameItem)pendingItems.elementAt(i)).dispose();
                    pendingItems.removeElementAt(i);
                    i--;
                }
            }
            item.process(force);
        }
    }

    public final synchronized void navigate(String itemId) {
        for (int i = 0; i < activeItems.size(); i++) {
            // Only the first active item with a matching returnTo is moved; run disposes it at the
            // start of the next frame.
            if (((GameItem)activeItems.elementAt(i)).returnTo.equals(itemId)) {
                ((GameItem)activeItems.elementAt(i)).state = GameItem.STATE_REMOVED;
                pendingItems.addElement(activeItems.elementAt(i));
                activeItems.removeElementAt(i);
                if (i == focusIndex) {
                    focusIndex = -1;
                } else if (focusIndex > i) {
                    focusIndex--;
                }
                break;
            }
        }
        // Pressed and held keys are dropped so input meant for the closed screen does not reach
        // the next one; released keys are kept.
        heldCount = 0;
        pressedCount = 0;
    }

    public final void clearActiveItems() {
        // Index 0 is always taken and i never moves, so the loop ends only when activeItems is
        // empty.
        for (int i = 0; i < activeItems.size(); ) {
            ((GameItem)activeItems.elementAt(0)).state = GameItem.STATE_REMOVED;
            pendingItems.addElement(activeItems.elementAt(0));
            activeItems.removeElementAt(0);
        }
        heldCount = 0;
        pressedCount = 0;
    }

    public final GameItem findItem(String itemId) {
        // Active items are searched before pending ones, so an id present in both resolves to the
        // active item.
        for (int i = 0; i < activeItems.size(); i++) {
            if (((GameItem)activeItems.elementAt(i)).returnTo.equals(itemId)) {
                return (GameItem)activeItems.elementAt(i);
            }
        }
        for (int i = 0; i < pendingItems.size(); i++) {
            if (((GameItem)pendingItems.elementAt(i)).returnTo.equals(itemId)) {
                return (GameItem)pendingItems.elementAt(i);
            }
        }
        return null;
    }

    public final int getWidth() {
        // Logical canvas size; super.getWidth and super.getHeight give the real screen size used
        // for centring.
        return 176;
    }

    public final int getHeight() {
        return 208;
    }

    public final void send(Message event) {
        messageQueue.addElement(event);
    }

    public abstract void handleMessage(Message event);

    private void dispatchMessages(Vector events) {
        for (int i = 0; i < events.size(); i++) {
            Message event = (Message)events.elementAt(i);
            String target = event.getRecipient();
            // Each message is reset before it is handed on. A message with no recipient, or with a
            // recipient not found in either list, goes to handleOther; otherwise the matching item
            // handles it.
            event.reset();
            if (target == null || target.length() <= 0) {
                handleOther(event);
                continue;
            }
            GameItem item;
            if ((item = findItem(target)) != null) {
                item.handleEvent(event);
                continue;
            }
            handleOther(event);
        }
    }

    public abstract void handleOther(Message event);

    /**
     * A message for the canvas itself (one with no recipient, passed on by handleOther) goes to
     * handleMessage, which builds the next screen from it.
     */
    public final void processEvent(Message event) {
        handleMessage(event);
    }

    /**
     * Ends the program's frame loop: every active item is removed, and run disposes them in its
     * next frame before it stops.
     */
    public void destroy() {
        exitAndClear();
    }

    public final synchronized void keyPressed(int keyCode) {
        // The key is stored in pressedKeys and also in heldKeys. When a count is already 9, the
        // next key overwrites slot 9, which lies beyond the counted range.
        pressedKeys[pressedCount] = keyCode;
        if (pressedCount < bufferSize - 1) {
            pressedCount++;
        }
        heldKeys[heldCount] = keyCode;
        if (heldCount < bufferSize - 1) {
            heldCount++;
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        releasedKeys[releasedCount] = keyCode;
        if (releasedCount < bufferSize - 1) {
            releasedCount++;
        }
        // Only the first held entry with this code is removed; the later entries shift left by one
        // to keep the held list packed, and the freed last slot is zeroed.
        for (int i = 0; i < heldCount; i++) {
            if (heldKeys[i] == keyCode) {
                heldKeys[i] = 0;
                for (int j = i; j < heldCount - 1; j++) {
                    heldKeys[j] = heldKeys[j + 1];
                }
                heldKeys[heldCount - 1] = 0;
                heldCount--;
                break;
            }
        }
    }

    private int[] mapKeyCodes(int[] keys, int count) {
        // The copy keeps any code that is not a mapped number key, so, for example, {53, -1} (53
        // is KEY_NUM5) becomes {-5, -1}.
        int[] mapped = new int[count];
        System.arraycopy(keys, 0, mapped, 0, count);
        for (int i = 0; i < count; i++) {
            switch (keys[i]) {
                case KEY_NUM2: mapped[i] = -1; break; // Up
                case KEY_NUM4: mapped[i] = -3; break; // Left
                case KEY_NUM6: mapped[i] = -4; break; // Right
                case KEY_NUM8: mapped[i] = -2; break; // Down
                case KEY_NUM5: mapped[i] = -5; break; // Fire
            }
        }
        return mapped;
    }

    /**
     * Only held keys are cleared; pressed and released keys already queued for this frame still
     * get dispatched.
     */
    public void resetHeldKeys() {
        heldCount = 0;
        for (int i = 0; i < heldKeys.length; i++) {
            heldKeys[i] = 0;
        }
    }

    private void dispatchKeys(Vector items, int[] pressed, int pressedCount,
                              int[] held, int heldCount) {
        int[] filteredPressed = new int[pressedCount];
        int filteredCount = 0;
        int[] mappedPressed = null;
        int[] mappedHeld = null;

        // Filter out soft key codes
        for (int i = 0; i < pressedCount; i++) {
            // Codes -6 and -7 are the soft keys handled by dispatchMenuKeys, and 0 marks an empty
            // slot, so none of them reach onKeysPressed.
            if (pressed[i] != -6 && pressed[i] != -7 && pressed[i] != 0) {
                filteredPressed[filteredCount] = pressed[i];
                filteredCount++;
            }
        }

        if (filteredCount > 0) {
            // Both arrays keep the length pressedCount, so when keys were filtered out the tail is
            // zero; for example, {-6, 53} gives filtered {53, 0} and mapped {-5, 0}.
            mappedPressed = mapKeyCodes(filteredPressed, pressedCount);
        }
        if (heldCount > 0) {
            mappedHeld = mapKeyCodes(held, heldCount);
        }

        for (int i = 0; i < items.size(); i++) {
            if (((GameItem)items.elementAt(i)).state == GameItem.STATE_ACTIVE ||
                ((GameItem)items.elementAt(i)).state == GameItem.STATE_SHOWN) {
                if (filteredCount > 0) {
                    if (((GameItem)items.elementAt(i)).mapsKeys) {
                        ((GameItem)items.elementAt(i)).onKeysPressed(mappedPressed);
                    } else {
                        ((GameItem)items.elementAt(i)).onKeysPressed(filteredPressed);
                    }
                }
                if (heldCount > 0) {
                    // Items that do not map keys get the raw held copy, which run fills to the
                    // full buffer size, so entries past heldCount are zero.
                    if (((GameItem)items.elementAt(i)).mapsKeys) {
                        ((GameItem)items.elementAt(i)).onKeysHeld(mappedHeld);
                    } else {
                        ((GameItem)items.elementAt(i)).onKeysHeld(held);
                    }
                }
            }
        }
    }

    private void dispatchReleased(Vector items, int[] released, int releasedCount) {
        if (releasedCount > 0) {
            // Mapping only builds a new array; items that do not map keys receive the raw released
            // copy, with zeros past releasedCount.
            int[] mapped = mapKeyCodes(released, releasedCount);
            for (int i = 0; i < items.size(); i++) {
                if (((GameItem)items.elementAt(i)).state == GameItem.STATE_ACTIVE ||
                    ((GameItem)items.elementAt(i)).state == GameItem.STATE_SHOWN) {
                    if (((GameItem)items.elementAt(i)).mapsKeys) {
                        ((GameItem)items.elementAt(i)).onKeysReleased(mapped);
                    } else {
                        ((GameItem)items.elementAt(i)).onKeysReleased(released);
                    }
                }
            }
        }
    }

    private void dispatchMenuKeys(Vector items, int[] pressed, int pressedCount) {
        for (int i = 0; i < items.size(); i++) {
            if (((GameItem)items.elementAt(i)).state == GameItem.STATE_ACTIVE ||
                ((GameItem)items.elementAt(i)).state == GameItem.STATE_SHOWN) {
                for (int j = 0; j < pressedCount; j++) {
                    // Each soft-key press calls onCommand once with the item's own command for
                    // that side; other codes are ignored here.
                    if (pressed[j] == -6) {
                        ((GameItem)items.elementAt(i)).onCommand(pressed[j],
                            ((GameItem)items.elementAt(i)).leftSoftKey);
                    } else if (pressed[j] == -7) {
                        ((GameItem)items.elementAt(i)).onCommand(pressed[j],
                            ((GameItem)items.elementAt(i)).rightSoftKey);
                    }
                }
            }
        }
    }

    private void updateItems(Vector items) {
        for (int i = 0; i < items.size(); i++) {
            // The test reduces to STATE_ACTIVE or STATE_SHOWN; the item is set back to active
            // before its update, and renderItems marks it shown again when painted.
            if (((GameItem)items.elementAt(i)).state != GameItem.STATE_HIDDEN &&
                (((GameItem)items.elementAt(i)).state == GameItem.STATE_ACTIVE ||
                 ((GameItem)items.elementAt(i)).state == GameItem.STATE_SHOWN)) {
                ((GameItem)items.elementAt(i)).state = GameItem.STATE_ACTIVE;
                ((GameItem)items.elementAt(i)).update();
            }
        }
        // A loading item joins the active list only once its progress passes 100, which happens
        // after the frame that painted it at exactly 100 and set drawReady; it joins the live
        // list, not this frame's copy, so it is first updated and drawn next frame.
        if (loadingItem != null && loadingItem.loadProgress > 100) {
            synchronized (this) {
                drawReady = false;
            }
            loadingItem.state = GameItem.STATE_ACTIVE;
            activeItems.addElement(loadingItem);
            pendingItems.removeElement(loadingItem);
            loadingItem = null;
        }
    }

    public abstract void drawProgress(Graphics g, int progress);

    public final void renderItems(Graphics g, Vector items) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, super.getWidth(), super.getHeight());
        boolean allHidden = true;
        // Three passes paint layers 0, 1 and 2 in turn, so a higher layer covers a lower one
        // whatever the list order.
        for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i < items.size(); i++) {
                // A hidden item is painted only when at most one item is active, which keeps the
                // last screen visible behind a loading screen; painted items that are not hidden
                // become STATE_SHOWN.
                if ((((GameItem)items.elementAt(i)).state != GameItem.STATE_HIDDEN || activeItems.size() <= 1) &&
                    (((GameItem)items.elementAt(i)).state == GameItem.STATE_SHOWN ||
                     ((GameItem)items.elementAt(i)).state == GameItem.STATE_ACTIVE ||
                     ((GameItem)items.elementAt(i)).state == GameItem.STATE_HIDDEN) &&
                    ((GameItem)items.elementAt(i)).layer == layer) {
                    ((GameItem)items.elementAt(i)).paint(g);
                    allHidden = false;
                    if (((GameItem)items.elementAt(i)).state != GameItem.STATE_HIDDEN) {
                        ((GameItem)items.elementAt(i)).state = GameItem.STATE_SHOWN;
                    }
                }
            }
        }
        if (loadingItem != null) {
            if (loadingItem.loadProgress == 100) {
                synchronized (this) {
                    drawReady = true;
                }
            }
            drawProgress(g, loadingItem.loadProgress);
        } else if (allHidden) {
            drawProgress(g, 0);
        }
    }

    public final void run() {
        try {
            while (true) {
                long frameStart = System.currentTimeMillis();

                // Process pending item changes
                Vector removedItems = new Vector();
                Vector loadingItems = new Vector();
                // Removed items leave pendingItems here, and i is stepped back after each removal;
                // loading items stay pending until updateItems promotes loadingItem.
                synchronized (this) {
                    // Collect items to process
                    for (int i = 0; i < pendingItems.size(); i++) {
                        if (((GameItem)pendingItems.elementAt(i)).state == GameItem.STATE_REMOVED) {
                            removedItems.addElement(pendingItems.elementAt(i));
                            pendingItems.removeElementAt(i);
                            i--;
                        } else if (((GameItem)pendingItems.elementAt(i)).state == GameItem.STATE_LOADING) {
                            loadingItems.addElement(pendingItems.elementAt(i));
                        }
                    }

                    // Pause and resume active items
                    for (int i = 0; i < activeItems.size(); i++) {
                        if (((GameItem)activeItems.elementAt(i)).pausePending) {
                            ((GameItem)activeItems.elementAt(i)).onPause();
                            ((GameItem)activeItems.elementAt(i)).pausePending = false;
                        }
                        if (((GameItem)activeItems.elementAt(i)).resumePending) {
                            ((GameItem)activeItems.elementAt(i)).onResume();
                            ((GameItem)activeItems.elementAt(i)).state = GameItem.STATE_ACTIVE;
                            ((GameItem)activeItems.elementAt(i)).resumePending = false;
                        }
                    }
                }

                // Release removed items
                for (int i = removedItems.size() - 1; i >= 0; i--) {
                    ((GameItem)removedItems.elementAt(i)).dispose();
                }
                removedItems.removeAllElements();

                // Process loading items
                for (int i = 0; i < loadingItems.size(); i++) {
                    ((GameItem)loadingItems.elementAt(i)).process(false);
                }
                loadingItems.removeAllElements();

                // Handle exit events
                Integer[] queuedEvents = null;
                synchronized (this) {
                    queuedEvents = new Integer[eventQueue.size()];
                    eventQueue.copyInto(queuedEvents);
                    eventQueue.removeAllElements();
                }
                // Check for exit event
                for (int i = 0; i < queuedEvents.length; i++) {
                    if (queuedEvents[i].intValue() == exitEventId) {
                        return; // Exit the game loop
                    }
                }

                // Process input keys
                int pressedSize = 0;
                int releasedSize = 0;
                int heldSize = 0;
                int[] pressedCopy = new int[bufferSize];
                int[] releasedCopy = new int[bufferSize];
                int[] heldCopy = new int[bufferSize];
                Vector activeCopy = null;
                // Items and key buffers are copied under the lock so input arriving while this
                // frame dispatches waits for the next frame.
                synchronized (this) {
                    activeCopy = new Vector();
                    for (int i = 0; i < activeItems.size(); i++) {
                        activeCopy.addElement(activeItems.elementAt(i));
                    }
                    pressedSize = pressedCount;
                    heldSize = heldCount;
                    releasedSize = releasedCount;
                    System.arraycopy(pressedKeys, 0, pressedCopy, 0, pressedCopy.length);
                    System.arraycopy(releasedKeys, 0, releasedCopy, 0, releasedCopy.length);
                    System.arraycopy(heldKeys, 0, heldCopy, 0, heldCopy.length);
                    // Reset queues
                    for (int i = 0; i < bufferSize; i++) {
                        pressedKeys[i] = 0;
                        releasedKeys[i] = 0;
                    }
                    pressedCount = 0;
                    releasedCount = 0;
                }
                // Soft keys are counted in pressedSize, so a frame with only a soft-key press
                // still reaches dispatchMenuKeys.
                if (pressedSize > 0 || heldSize > 0) {
                    dispatchKeys(activeCopy, pressedCopy, pressedSize, heldCopy, heldSize);
                    dispatchMenuKeys(activeCopy, pressedCopy, pressedSize);
                }
                if (releasedSize > 0) {
                    dispatchReleased(activeCopy, releasedCopy, releasedSize);
                }

                // Process the queued messages
                Vector overlayCopy = new Vector();
                Vector messageCopy = new Vector();
                synchronized (this) {
                    for (int i = 0; i < messageQueue.size(); i++) {
                        messageCopy.addElement(messageQueue.elementAt(i));
                    }
                    for (int i = 0; i < overlayQueue.size(); i++) {
                        overlayCopy.addElement(overlayQueue.elementAt(i));
                    }
                    messageQueue.removeAllElements();
                    overlayQueue.removeAllElements();
                }
                // Overlay messages are handled before the others within the same frame.
                dispatchMessages(overlayCopy);
                dispatchMessages(messageCopy);
                overlayCopy.removeAllElements();
                messageCopy.removeAllElements();

                // Update all items
                updateItems(activeCopy);

                // Render frame
                if (dirtyRects != null) {
                    Graphics g = backBuffer.getGraphics();
                    renderItems(g, activeCopy);
                    flushBuffer();
                    for (int i = 0; i < dirtyRects.length; i++) {
                        flushGraphics(dirtyRects[i][0], dirtyRects[i][1],
                                     dirtyRects[i][2], dirtyRects[i][3]);
                    }
                } else {
                    Graphics g = backBuffer.getGraphics();
                    renderItems(g, activeCopy);
                    flushBuffer();
                    repaint();
                }
                activeCopy.removeAllElements();

                // Frame timing
                long frameEnd = System.currentTimeMillis();
                try {
                    // A 30 ms frame sleeps 20 ms; a frame of 50 ms or more only yields, so slow
                    // frames are not made up.
                    if (frameEnd - frameStart < frameDelay) {
                        Thread.sleep(frameDelay - (frameEnd - frameStart));
                    } else {
                        Thread.yield();
                    }
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        } catch (Throwable e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    private void drawSplash(Graphics g) {
        // The splash image, or the background colour when there is none, fills the real screen
        // around the centred 176x208 buffer.
        if (splashImage != null) {
            g.drawImage(splashImage,
                       (super.getWidth() - splashImage.getWidth()) / 2,
                       (super.getHeight() - splashImage.getHeight()) / 2,
                       Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, super.getWidth(), super.getHeight());
        }
    }

    private void flushBuffer() {
        Graphics g = getGraphics();
        drawSplash(g);
        g.drawImage(backBuffer,
                   (super.getWidth() - backBuffer.getWidth()) / 2,
                   (super.getHeight() - backBuffer.getHeight()) / 2,
                   Graphics.TOP | Graphics.LEFT);
    }

    public final void setStringTable(String[] table, int base) {
        this.textTable = table;
        this.replaceBase = base;
    }

    public final String applyStringTable(String text) {
        String result = text;
        // Each table entry becomes one character with code replaceBase - table length + i + 33;
        // for a table of 3 and base 100, entries 0, 1 and 2 become chars 131, 132 and 133.
        // setStringTable must be called first.
        for (int i = 0; i < textTable.length; i++) {
            result = replaceAll(result, textTable[i],
                String.valueOf((char)(replaceBase - textTable.length + i + 32 + 1)));
        }
        // Each literal backslash followed by n becomes a space and a real line break, then leading
        // and trailing whitespace is trimmed.
        return replaceAll(result, "\\n", " \n").trim();
    }

    public final String replaceAll(String input, String oldStr, String newStr) {
        String result = input;
        // The loop runs at most input.length() times, replacing the first match each time, so it
        // ends even when newStr contains oldStr; replacing "X" with "Y" in "aXbX" takes two passes
        // and then stops at the failed search.
        for (int i = 0; i < input.length(); i++) {
            int idx = result.indexOf(oldStr);
            if (idx < 0) {
                break;
            }
            result = new StringBuffer()
                .append(result.substring(0, idx))
                .append(newStr)
                .append(result.substring(idx + oldStr.length()))
                .toString();
        }
        return result;
    }
}
