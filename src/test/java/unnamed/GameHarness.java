package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real game in MicroEmulator's Headless host (in this JVM; the pom runs
 * the tests with java.awt.headless=true and one JVM per test class) and drives its canvas the way
 * a player does.
 *
 * <pre>
 * GameHarness game = GameHarness.start(); // GameMidlet.startApp in Headless (returns at once)
 * game.canvas, game.midlet               // the real ResourceUtil and GameMidlet
 * game.press(k) / release(k)             // a key on the real canvas (GameView.keyPressed/keyReleased)
 * game.tap(k)                            // press, 2 frames, release, 2 frames
 * game.frames(n)                         // waits n frame times of the loop (n x 50 ms)
 * game.waitFor(what, ms, condition)      // polls until the condition holds, else AssertionError
 * game.current()                         // the newest active GameItem (null until one is promoted)
 * game.loading()                         // the item being loaded (canvas.loadingItem) or null
 * game.waitForScreen(state, ms)          // waits until current() is a promoted GameScreen in state
 * game.pixel(x, y)                       // RGB of the last frame drawn (GameView's back buffer)
 * GameHarness.field(o, name)             // a field by reflection, private too (the most derived
 *                                        // class first: field(screen, "state") is GameScreen's)
 * GameHarness.startStopped()            // started, at the logo, its loop ended
 * game.stop()                            // ends the game loop (canvas.destroy())
 * </pre>
 * Keys: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 / -7 the left / right soft key.
 * The record store is MicroEmulator's memory store, so every start begins without saves.
 */
public final class GameHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final GameMidlet midlet;
    public final ResourceUtil canvas;

    private GameHarness(GameMidlet midlet, ResourceUtil canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    public static GameHarness start() {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "boxing.jad",
                "unnamed.GameMidlet"});
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        ResourceUtil canvas = midlet == null ? null : (ResourceUtil) field(midlet, "canvas");
        if (canvas == null) {
            throw new AssertionError("the game did not start in MicroEmulator");
        }
        return new GameHarness(midlet, canvas);
    }

    /** Starts the game, lets it reach the logo, then ends its loop: the canvas is the test's alone. */
    public static GameHarness startStopped() {
        GameHarness game = start();
        game.waitForScreen("m", 5000);
        game.stop();
        game.frames(4);
        return game;
    }

    public void press(int key) {
        canvas.keyPressed(key);
    }

    public void release(int key) {
        canvas.keyReleased(key);
    }

    public void tap(int key) {
        press(key);
        frames(2);
        release(key);
        frames(2);
    }

    public void frames(int n) {
        try {
            Thread.sleep(50L * n);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public GameItem current() {
        synchronized (canvas) {
            Vector items = (Vector) field(canvas, "activeItems");
            return items.isEmpty() ? null : (GameItem) items.lastElement();
        }
    }

    public GameItem loading() {
        return canvas.loadingItem;
    }

    /** Waits until the newest active item is a GameScreen in the given state, and returns it. */
    public GameScreen waitForScreen(final String state, long timeoutMillis) {
        waitFor("a GameScreen in state " + state, timeoutMillis, () -> {
            GameItem item = current();
            return item instanceof GameScreen && loading() == null && state.equals(field(item, "state"));
        });
        return (GameScreen) current();
    }

    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) field(canvas, "backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public void stop() {
        canvas.destroy();
    }

    public static Object field(Object target, String name) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + target.getClass().getName());
    }
}
