/*
 * Starts the real game through GameHarness and checks its engine from outside: messages reach a
 * named recipient or fall back to the canvas, a loading item becomes current only once its setup
 * goes past 100, hiding and showing the canvas pause and resume the items, and Message.readInt
 * fails on bad or missing fields. Probe is a GameItem whose setup blocks on its own monitor until
 * a test sets go. It counts the loop's update, pause and resume calls. Each test starts its own
 * game, and stopGame ends its loop afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

/** The engine: GameView's frame loop, GameItem's loading, Message's payload and routing. */
public class EngineTest {

    private GameHarness game;

    /**
     * game stays null when a test fails before starting, so there is no loop to stop.
     */
    @After
    public void stopGame() {
        if (game != null) {
            game.stop();
        }
    }

    /** A recipient the loop does not know sends the message to the canvas, which opens a screen. */
    @Test
    public void messagesGoToTheirRecipientOrElseToTheCanvas() {
        game = GameHarness.start();
        GameScreen logo = game.waitForScreen("m", 5000);
        // "cup" is the logo's name, as findItem shows at the end, so this message puts the logo
        // itself into state "l" rather than opening a screen.
        game.canvas.send(new Message(2, ResourceUtil.MSG_TYPE, "l".getBytes(), new String[] {"cup"}));
        assertSame(logo, game.waitForScreen("l", 2000));
        // No item is named "nobody", so the canvas takes the message and opens a new screen in
        // state "a".
        game.canvas.send(new Message(2, ResourceUtil.MSG_TYPE, "a".getBytes(), new String[] {"nobody"}));
        game.waitFor("a second screen", 5000, () -> game.current() != logo && game.current() != null);
        assertEquals("a", GameHarness.field(game.current(), "state"));
        assertSame(logo, game.canvas.findItem("cup"));
    }

    @Test
    public void aLoadingItemIsPromotedOnlyPastHundred() throws Exception {
        game = GameHarness.start();
        game.waitForScreen("m", 5000);
        Probe probe = new Probe(game.canvas);
        game.canvas.setScreen(probe, false);
        // Setup is now blocked at 50 on the Probe's monitor.
        game.waitFor("the probe's setup", 2000, () -> probe.loadProgress == 50);
        // Four frames (200 ms) would be enough for the loop to promote the item if 50 were enough.
        game.frames(4);
        assertSame(probe, game.loading());
        assertNotSame(probe, game.current());
        // setup runs on a loader thread, not on the test's thread.
        assertNotSame(Thread.currentThread(), probe.setupThread);

        // notifyAll needs the same monitor that setup waits on, and setting go inside it means the
        // wake-up cannot be missed.
        synchronized (probe) {
            probe.go = true;
            probe.notifyAll();
        }
        game.waitFor("the probe promoted", 2000, () -> game.current() == probe);
        // Setup ends at 100, so the 101 comes from the promotion.
        assertEquals(101, probe.loadProgress);
        assertNull(game.loading());
        game.frames(2);
        assertTrue(probe.updates > 0);
    }

    /** Hidden: GameMidlet.pauseApp pauses the items; shown again: startApp resumes them. */
    @Test
    public void hideAndShowPauseAndResumeTheItemsThroughTheMidlet() {
        game = GameHarness.start();
        game.waitForScreen("m", 5000);
        Probe probe = new Probe(game.canvas);
        // go is set first, so setup runs straight through to 100 without waiting.
        probe.go = true;
        game.canvas.setScreen(probe, true);
        game.waitFor("the probe promoted", 2000, () -> game.current() == probe);

        game.canvas.hideNotify();
        game.waitFor("onPause()", 2000, () -> probe.pauses == 1);
        assertEquals(0, probe.resumes);
        game.canvas.showNotify();
        game.waitFor("onResume()", 2000, () -> probe.resumes == 1);
        // A second showNotify with no hide in between must not resume the items again.
        game.canvas.showNotify();
        game.frames(3);
        assertEquals(1, probe.resumes);
    }

    @Test
    public void readIntFailsOnAMissingOrBadField() {
        // Two fields, "7" and "x". Each readInt call consumes one field.
        Message m = new Message(2, "", Message.encode(new byte[][] {"7".getBytes(), "x".getBytes()}), null);
        assertEquals(7, m.readInt());
        try {
            m.readInt();
            fail("a field that is no number");
        } catch (NumberFormatException expected) {
        }
        try {
            m.readInt();
            fail("no field left");
        } catch (RuntimeException expected) {
        }
        try {
            new Message(2, "m", null, null).readInt();
            fail("no payload");
        } catch (RuntimeException expected) {
        }
    }

    /** A screen whose setup stops at 50 until the test lets it go on. */
    private static final class Probe extends GameItem {
        /**
         * These fields are written by the loader or frame thread and polled by the test's thread,
         * so they are volatile.
         */
        volatile boolean go;
        volatile Thread setupThread;
        volatile int updates;
        volatile int pauses;
        volatile int resumes;

        Probe(GameView canvas) {
            super("probe", null, null, canvas);
        }

        public void setup() {
            setupThread = Thread.currentThread();
            loadProgress = 50;
            synchronized (this) {
                while (!go) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            loadProgress = 100;
        }

        public void update() {
            updates++;
        }

        public void onPause() {
            pauses++;
        }

        public void onResume() {
            resumes++;
        }

        public void paint(Graphics g) {
        }

        public void onKeysPressed(int[] keys) {
        }

        public void onKeysHeld(int[] keys) {
        }

        public void onKeysReleased(int[] keys) {
        }

        public void onCommand(int code, String label) {
        }

        public void handleEvent(Message message) {
        }

        public void dispose() {
        }
    }
}
