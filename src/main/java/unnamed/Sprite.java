package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into columns x rows frames of equal size, drawn one frame at a time at its
 * position (top-left). Frame f is column f % columns, row f / columns.
 */
public final class Sprite {

    /** The screen that sprites draw on; a frame wholly outside it is not drawn. */
    private static int screenWidth = Integer.MAX_VALUE;
    private static int screenHeight = Integer.MAX_VALUE;

    public int x;
    public int y;
    /** Size of one frame. */
    public int width;
    public int height;

    private Image image;
    private int columns;
    private int frame;

    public static Sprite fromBytes(byte[] png) {
        return fromBytes(png, 1, 1);
    }

    public static Sprite fromBytes(byte[] png, int columns, int rows) {
        Sprite sprite = new Sprite();
        sprite.image = Image.createImage(png, 0, png.length);
        sprite.columns = columns;
        sprite.width = sprite.image.getWidth() / columns;
        sprite.height = sprite.image.getHeight() / rows;
        return sprite;
    }

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        if (image == null || x >= screenWidth || y >= screenHeight || x + width <= 0 || y + height <= 0) {
            return;
        }
        g.drawRegion(image, frame % columns * width, frame / columns * height, width, height,
                javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the region (sx, sy, w, h) of the whole image at the sprite's position. */
    public void paintRegion(Graphics g, int sx, int sy, int w, int h) {
        if (image == null) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Frees the image; the sprite is not drawn again. */
    public void release() {
        image = null;
    }
}
