package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The ring camera (GameLayer.scroller): the world point at the top-left of the view. It follows the
 * attached fighter (or a point set with setPosition) at a fixed offset, easing a quarter of the way
 * each frame and kept inside the bounds; it also carries the sparks of a blow (addBurst) and the
 * jolt they give the ring posts (positions[0]).
 */
public final class Camera {

    /** [0]: horizontal shift handed to the ring drawing (the jolt of a burst); [1] unused. */
    public int[] positions = new int[2];

    private static final int MAX_SPARKS = 24;
    private static final int SPARK_LIFE = 9;

    private GameLayer layer;
    private int x;
    private int y;
    private Car target;
    /** The followed point when no fighter is attached. */
    private int focusX;
    private int focusY;
    private boolean placed;
    private int[] bounds;
    private int offsetX;
    private int offsetY;
    private int shake;
    /** Sparks: x, y (world), vx, vy, frames left, size, colour. */
    private int[][] sparks = new int[MAX_SPARKS][7];
    private int nextSpark;

    public Camera(GameLayer layer, int startX) {
        this.layer = layer;
        this.x = startX;
    }

    /** One frame: ease toward the target, decay the jolt, move the sparks. */
    public void update() {
        if (target != null) {
            focusX = target.position;
            focusY = target.y;
        }
        if (placed) {
            x = ease(x, targetX());
            y = ease(y, focusY + offsetY);
        }
        if (shake > 0) {
            shake--;
        }
        positions[0] = (shake & 1) == 0 ? shake : -shake;
        for (int i = 0; i < sparks.length; i++) {
            int[] s = sparks[i];
            if (s[4] > 0) {
                s[0] += s[2];
                s[1] += s[3];
                s[3] += 1;
                s[4]--;
            }
        }
    }

    private static int ease(int from, int to) {
        int step = (to - from) / 4;
        if (step == 0 && to != from) {
            step = to > from ? 1 : -1;
        }
        return from + step;
    }

    /** The view x the camera is heading for: focus plus offset, inside the bounds. */
    private int targetX() {
        int tx = focusX + offsetX;
        if (bounds != null) {
            int max = bounds[1] - layer.getHalfWidth() * 2;
            if (tx > max) {
                tx = max;
            }
            if (tx < bounds[0]) {
                tx = bounds[0];
            }
        }
        return tx;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Drops the fighter, the layer and the sparks. */
    public void reset() {
        target = null;
        layer = null;
        bounds = null;
        sparks = new int[MAX_SPARKS][7];
        shake = 0;
        positions[0] = 0;
    }

    /** {left, right}: the world x range the view may show. */
    public void setBounds(int[] bounds) {
        this.bounds = bounds;
    }

    /** Follows the fighter; snap moves the view onto it at once instead of easing. */
    public void attach(Car target, boolean snap) {
        this.target = target;
        focusX = target.position;
        focusY = target.y;
        if (snap || !placed) {
            y = focusY + offsetY;
        }
        if (snap) {
            x = targetX();
        }
        placed = true;
    }

    /** Where the followed point sits in the view: view = point + (dx, dy). */
    public void setOffset(int dx, int dy) {
        this.offsetX = dx;
        this.offsetY = dy;
    }

    /** The x of the point the view now shows (the requested point once the view has arrived). */
    public int getPosition() {
        return x == targetX() ? focusX : x - offsetX;
    }

    /** Leaves the fighter and eases toward the point {x, y}. */
    public void setPosition(int[] xy) {
        target = null;
        focusX = xy[0];
        focusY = xy[1];
        if (!placed) {
            y = focusY + offsetY;
        }
        placed = true;
    }

    /** The view has arrived where it is heading. */
    public boolean isFinished() {
        return !placed || (x == targetX() && y == focusY + offsetY);
    }

    /**
     * A blow: count sparks of size px in the colour fly from the point between the two fighters, and
     * the ring posts jolt by size px for size frames.
     */
    public void addBurst(int count, int size, int color) {
        if (target == null) {
            return;
        }
        Car a = target;
        Car b = target.opponent != null ? target.opponent : target;
        Car left = a.getX() <= b.getX() ? a : b;
        Car right = left == a ? b : a;
        int cx = (left.getX() + left.getSize()[0] + right.getX()) / 2 + x;
        int cy = (a.getY() + a.getSize()[1] / 3 + b.getY() + b.getSize()[1] / 3) / 2 + y;
        for (int n = 0; n < count; n++) {
            int[] s = sparks[nextSpark];
            nextSpark = (nextSpark + 1) % sparks.length;
            s[0] = cx;
            s[1] = cy;
            s[2] = ResourceUtil.randomInt(size * 2 + 1) - size;
            s[3] = -1 - ResourceUtil.randomInt(size + 1);
            s[4] = SPARK_LIFE;
            s[5] = size;
            s[6] = color;
        }
        shake = size;
        positions[0] = shake;
    }

    /** Draws the live sparks (GameLayer, after the fighters). */
    public void paint(Graphics g) {
        for (int i = 0; i < sparks.length; i++) {
            int[] s = sparks[i];
            if (s[4] > 0) {
                int size = s[4] > SPARK_LIFE / 2 ? s[5] : Math.max(1, s[5] / 2);
                g.setColor(s[6]);
                g.fillRect(s[0] - x - size / 2, s[1] - y - size / 2, size, size);
            }
        }
    }
}
