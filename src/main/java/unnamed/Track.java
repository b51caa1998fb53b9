package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A fighter's frames and hit boxes (CarEngine.track): the fighter sheet cut into the frame cells of
 * CarEngine.carTable, and each frame's box placed at the fighter's world position and facing. The
 * art faces left; a flipped fighter (facing right) is drawn from the sheet's mirrored row and his
 * boxes are mirrored. The sheet is loaded in the fighter's colour: its palette entries (0xC8, g, g)
 * are recoloured (ResourceUtil.recolorPng).
 */
public final class Track {

    /** Width of a frame; RaceScreen shifts the camera's start by it. */
    public int laneWidth;
    /** Height of a frame; he stands 11 px above its bottom, on the floor line where his shadow falls. */
    public int offsetY;
    /** Time one animate() adds to a step; 20 is one frame of the ticks in CarEngine.carTimes. */
    int step = 20;
    /** Red byte of the sheet's palette entries in the fighter's colour. */
    private static final byte[] MARKER = {(byte) 0xC8};
    /** Frame cells: the columns of the sheet; row 0 as drawn, row 1 mirrored. */
    private Sprite sheet;
    private int columns;
    private Car car;
    private ResourceUtil canvas;

    Track(Car car, ResourceUtil canvas, int columns) {
        this.car = car;
        this.canvas = canvas;
        this.columns = columns;
    }

    /** Loads the sheet (400.png) with its marker entries, whatever their shade, in the colour 0xRGB. */
    void recolor(short color) {
        int rgb = (color & 0xF00) * 0x1100 | (color & 0xF0) * 0x110 | (color & 0xF) * 0x11;
        dispose();
        sheet = canvas.loadRecoloredImage("400", ".png", columns, 2, MARKER, new int[][] {{rgb}}, new int[][] {{0}});
        this.laneWidth = sheet.width;
        this.offsetY = sheet.height;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /** Animation time per frame (RaceScreen picks it from the frame rate; 20 = real time). */
    public void setAnimationStep(int step) {
        this.step = step;
    }

    /** {x, y, w, h} in the world of the box of frame frameId, where the fighter stands now. */
    public int[] toBounds(int frameId) {
        int[] frame = CarEngine.carTable[frameId];
        return new int[] {car.position + boxX(frame), car.y + frame[2], frame[3], frame[4]};
    }

    /** x of a frame's box from the frame's left edge, mirrored when the fighter faces right. */
    int boxX(int[] frame) {
        return car.flipped ? laneWidth - frame[1] - frame[3] : frame[1];
    }

    /** Draws frame frameId at screen (x, y). */
    void paint(Graphics g, int frameId, int x, int y) {
        sheet.setFrame(CarEngine.carTable[frameId][0] + (car.flipped ? columns : 0));
        sheet.setPosition(x, y);
        sheet.paint(g);
    }

    /** Releases the sheet; RaceScreen and Car.dispose may both call it. */
    public void dispose() {
        if (sheet != null) {
            sheet.release();
            sheet = null;
        }
    }
}
