package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The timing scale of the animations: scaleFactor is the frame rate the canvas runs at, and
 * periods tuned for ResourceUtil.limit (20) frames a second are scaled by limit / scaleFactor.
 * GameView runs a frame every 50 ms, so the rate is 20 and the scale 1.
 *
 * An instance would be an overlay that replaces ResourceUtil's item sprites (its private
 * "overlay", which nothing assigns); it has no image of its own, so it draws nothing and has no
 * size.
 */
public final class ScreenScale {

    /** GameView's frame rate: one frame each 50 ms. */
    private static final int FRAME_RATE = 20;

    /** Timing scale: ResourceUtil.limit / scaleFactor periods. Must not be 0 before init. */
    public static int scaleFactor = FRAME_RATE;

    /** The canvas runs at the fixed FRAME_RATE, so this is reset(). */
    public static void init(ResourceUtil canvas) {
        reset();
    }

    /** Back to the canvas's frame rate, for every user of the scale. */
    public static void reset() {
        scaleFactor = FRAME_RATE;
    }

    public void setPosition(int x, int y) {
    }

    public void setItem(byte item, byte a, byte b) {
    }

    public void paint(Graphics g) {
    }

    public int getItemHeight() {
        return 0;
    }

    public int getItemWidth() {
        return 0;
    }
}
