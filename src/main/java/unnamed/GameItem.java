package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameView's frame loop runs: GameScreen (the menus) and RaceScreen (the match)
 * extend it. A new item waits in STATE_LOADING until the loop calls process(false); its setup()
 * then loads it while the loop draws the loading bar, and the loop makes it active once
 * loadProgress passes 100.
 */
public abstract class GameItem {

    public static final int STATE_LOADING = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_SHOWN = 2;
    public static final int STATE_HIDDEN = 3;
    public static final int STATE_REMOVED = 4;

    public int state = STATE_LOADING;
    /** The item's id: GameView's key for navigate/findItem and the recipient of its messages. */
    public String returnTo;
    public boolean pausePending;
    public boolean resumePending;
    public boolean mapsKeys;
    public int layer;
    /** 0..100 while loading; GameView promotes the item once it passes 100. */
    public int loadProgress;
    public String leftSoftKey;
    public String rightSoftKey;
    public GameView canvas;

    public GameItem(String id, String leftSoftKey, String rightSoftKey, GameView canvas) {
        this.returnTo = id;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.canvas = canvas;
    }

    /**
     * Becomes the canvas's loading item and leaves STATE_LOADING, then runs setup(): on a thread
     * of its own, or with force at once on the caller's thread. Once setup has taken loadProgress
     * to 100 it waits until the loop has drawn the full bar (drawReady), then sets loadProgress to
     * 101 so the loop promotes the item. With force there is no wait: the caller may be the loop
     * itself, which could then never draw the bar.
     */
    public final void process(boolean force) {
        canvas.loadingItem = this;
        state = STATE_HIDDEN;
        if (force) {
            setup();
            finishLoading(false);
        } else {
            new Thread(new Loader()).start();
        }
    }

    private void finishLoading(boolean waitForBar) {
        while (waitForBar && !canvas.drawReady) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        synchronized (canvas) {
            loadProgress = 101;
        }
    }

    /** Runs an item's setup off the frame loop's thread. */
    private class Loader implements Runnable {
        public void run() {
            setup();
            finishLoading(true);
        }
    }

    public final void setSoftKeys(String left, String right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    /** The loader: GameScreen's and RaceScreen's setup(); it takes loadProgress up to 100. */
    public abstract void setup();

    /** Every frame. */
    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void onKeysPressed(int[] keys);

    public abstract void onKeysHeld(int[] keys);

    public abstract void onKeysReleased(int[] keys);

    /** A soft key (-6 left, -7 right) with the label shown for it. */
    public abstract void onCommand(int code, String label);

    /** A message addressed to this item. */
    public abstract void handleEvent(Message message);

    public abstract void dispose();

    /** The program was hidden (GameView.pauseItems). */
    public void onPause() {
    }

    /** The program is shown again (GameView.resumeItems). */
    public void onResume() {
    }
}
