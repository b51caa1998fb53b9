/*
 * Keeps the scene for one level view: a Camera made in the constructor gives the x and y offsets,
 * Car sprites added with addSprite are kept in world coordinates and shifted by the camera when
 * painted, and one marker image is repeated at fixed world slots. initLabels must run before
 * drawScene or release, because both use the marker it loads. advance moves the camera once per
 * frame. The draw methods each paint one layer from the camera's current position. release tears
 * down every reference, so the object cannot be used afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scene layer: backdrop, scrolling camera, repeated markers and sprites.
 */
public final class GameLayer {

    private ResourceUtil    canvas;
    public Camera           scroller;
    private Vector          sprites;
    private String[]        labels;
    /**
     * Picks the entry of stageCounts and the stripe set used by drawScene; it is set to 0 in the
     * constructor.
     */
    private byte            stage;
    private final int[]     stageCounts  = {1, 1, 4};
    /**
     * World {x, y} of each marker copy; drawScene only tests x against the camera, and y is used
     * as is.
     */
    private final int[][]   slotPositions = {{88,85},{264,85},{440,85}};
    private Sprite          marker;
    private int             ticks;
    private int[][]         palettes = {
        {7960953, 8816262, 10263708, 11053995,  6184541,  7961990,  8554130},
        {4601658, 9263676, 14201908, 12370556,  8141329,  3416847,  2233614}
    };
    private int[]           colors  = {930931, 1793970, 3253468, 4382190, 11465723};
    
    // Constructor: extract canvas from context, create camera, prepare sprite list
    // offset shifts the camera's starting position
    public GameLayer(GameItem context, byte level, int offset) {
        this.canvas = (ResourceUtil) context.canvas;
        // The camera starts one and a half screen widths left of the scene's right end, plus
        // offset; for example, with a scene 528 wide, a canvas 176 wide and offset 0, it starts at
        // 528 - 264 = 264.
        this.scroller = new Camera(this, ((PanelRenderer.sceneSize[0] - this.canvas.getWidth() * 3 / 2) + offset));
        this.sprites = new Vector();
        this.stage = 0;
    }
    
    public final void addSprite(Car sprite) {
        this.sprites.addElement(sprite);
    }
    
    public final void initLabels() {
        // With stage 0 this makes one label, since stageCounts[0] is 1.
        this.labels = new String[this.stageCounts[this.stage]];
        for (byte i = 0; i < this.labels.length; i++) {
            // The label is "3", then the stage, then the index, so stage 0, index 0 gives "300".
            this.labels[i] = "3" + this.stage + i;
        }
        this.marker = this.canvas.loadPng("300");
    }
    
    // Advance one frame: update camera and increment timer
    public final void advance() {
        this.scroller.update();
        this.ticks++;
    }
    
    // Draws the backdrop, the markers visible around the camera, and the back layer
    public final void drawScene(Graphics g) {
        int cameraX = this.scroller.getX();
        
        this.canvas.hud.drawStripes(g, this.stage);
        
        // Draw the markers whose slot lies within the visible range
        for (byte i = 0; i < this.slotPositions.length; i++) {
            // The bounds are widened by the marker width on both sides, so a copy that is partly
            // on screen is still painted; with cameraX 100, width 176 and marker width 20, slot 88
            // passes (88 > 80) and is drawn at screen x -12, slot 264 is drawn at 164, and slot
            // 440 fails (440 >= 296).
            if (this.slotPositions[i][0] < cameraX + this.canvas.getWidth() + this.marker.width &&
                this.slotPositions[i][0] > cameraX - this.marker.width) {
                this.marker.setPosition(this.slotPositions[i][0] - cameraX, this.slotPositions[i][1]);
                this.marker.paint(g);
            }
        }
        
        // The back ropes are painted after the markers, so they cover them; drawOverlay paints the
        // front ropes as a separate call.
        this.canvas.hud.drawBackRopes(g, cameraX, this.scroller.positions[0]);
    }
    
    public final void drawOverlay(Graphics g) {
        this.canvas.hud.drawFrontRopes(g, this.scroller.getX(), this.scroller.positions[0]);
    }
    
    // Draws the sprites in order: kind 31 first, then grounded ones,
    // then falling airborne visible ones, then all the rest
    public final void drawSprites(Graphics g) {
        // drawn marks sprites already placed in drawOrder, so a sprite that matches several passes
        // is listed only once; the last pass adds every remaining one, so each sprite is painted
        // exactly once.
        boolean[] drawn = new boolean[this.sprites.size()];
        int[] drawOrder = new int[drawn.length];
        int index = 0;
        
        for (int i = 0; i < drawn.length; i++) {
            if (((Car) this.sprites.elementAt(i)).engine.kind == 31 && !drawn[i]) {
                drawOrder[index++] = i;
                drawn[i] = true;
            }
        }
        
        for (int i = 0; i < drawn.length; i++) {
            if (((Car) this.sprites.elementAt(i)).engine.isGrounded() && !drawn[i]) {
                drawOrder[index++] = i;
                drawn[i] = true;
            }
        }
        
        for (int i = 0; i < drawn.length; i++) {
            Car s = (Car) this.sprites.elementAt(i);
            if (s.engine.isFalling() && s.engine.isAirborne() && !s.engine.isHidden() && !drawn[i]) {
                drawOrder[index++] = i;
                drawn[i] = true;
            }
        }
        
        for (int i = 0; i < drawn.length; i++) {
            if (!drawn[i]) {
                drawOrder[index++] = i;
                drawn[i] = true;
            }
        }
        
        for (int i = 0; i < drawOrder.length; i++) {
            Car s = (Car) this.sprites.elementAt(drawOrder[i]);
            // Converts world position to screen position by subtracting the camera offset just
            // before painting.
            s.moveTo(s.position - this.scroller.getX(), s.y - this.scroller.getY());
            s.paint(g);
        }
        // The camera paints after all sprites, so whatever it draws lies on top of them.
        this.scroller.paint(g);
    }
    
    // Draws every sprite relative to the marker's baseline (or the default depth);
    // mirrored sprites are shifted by the mirror offset
    public final void drawMarkers(Graphics g, Sprite m) {
        // The baseline depth is the given sprite's height, or the shared default when no sprite is
        // given.
        int depth = (m != null) ? m.height : PanelRenderer.cornerSizes[1];
        for (int i = 0; i < this.sprites.size(); i++) {
            Car s = (Car) this.sprites.elementAt(i);
            int screenY = (s.y - this.scroller.getY() + s.engine.track.offsetY) - depth;
            // Flipped sprites get the negative shared mirror offset, so their drawing moves left
            // by that amount.
            int mirrorDelta = s.flipped ? -PanelRenderer.mirrorOffset : 0;
            s.paintAt(g, m, s.position - this.scroller.getX(), mirrorDelta, screenY);
        }
    }
    
    public final int getSceneHeight() {
        return PanelRenderer.sceneSize[1];
    }
    
    public final int getSceneWidth() {
        return PanelRenderer.sceneSize[0];
    }
    
    public final int getHudHeight() {
        return 47;
    }
    
    public final int getCenterX() {
        return getSceneWidth() / 2;
    }
    
    public final int getHalfWidth() {
        return this.canvas.getWidth() / 2;
    }
    
    public final int getRightEdge() {
        // The largest camera x that keeps half a screen to the scene's end: scene width minus half
        // the canvas width.
        return getSceneWidth() - this.canvas.getWidth() / 2;
    }
    
    /**
     * The order matters: marker.release needs initLabels to have run, and after this any draw call
     * would fail on the nulled fields.
     */
    public final void release() {
        this.scroller.reset();
        this.scroller = null;
        this.canvas = null;
        ResourceUtil.release(this.labels);
        this.labels = null;
        this.marker.release();
        this.marker = null;
        this.sprites.removeAllElements();
        this.sprites = null;
        ResourceUtil.release(this.palettes);
        this.palettes = null;
        ResourceUtil.release(this.colors);
        this.colors = null;
    }
}
