package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The canvas's panel (PanelRenderer, the one the menus and the match share) and its items, on the
 * real canvas with its loop stopped: text set, reset and drawn again as the screens do.
 */
public class PanelTest {

    private static GameHarness game;
    private static PanelRenderer panel;
    private static int pitch;

    @BeforeClass
    public static void startGame() {
        game = GameHarness.startStopped();
        panel = game.canvas.hud;
        pitch = game.canvas.textRenderer.getHeight() + panel.lineSpacing;
    }

    /** The lines the panel draws into a black 176-wide area: the line slots with any pixel lit. */
    private static int linesDrawn(int slots) {
        Image image = Image.createImage(176, slots * pitch);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, slots * pitch);
        panel.paintContent(g, false);
        int[] rgb = new int[176 * pitch];
        int lines = 0;
        for (int slot = 0; slot < slots; slot++) {
            image.getRGB(rgb, 0, 176, 0, slot * pitch, 176, pitch);
            for (int i = 0; i < rgb.length; i++) {
                if ((rgb[i] & 0xFFFFFF) != 0) {
                    lines++;
                    break;
                }
            }
        }
        return lines;
    }

    private static int[] page(int lines) {
        return new int[] {0, 0, 176, lines * pitch};
    }

    /** Text set again keeps what it should and drops what belonged to the text before. */
    @Test
    public void textKeepsItsLinesWithoutBoundsAndAWrappedPageIsCountedAfresh() {
        // Null bounds keep the lines and the bounds of the text before.
        panel.setText("A\nB", page(2), null, false);
        panel.setText(null, null, null, false);
        assertEquals(2, linesDrawn(4));

        // A short wrapped text after one that overflowed the page is drawn whole.
        panel.setLines(new String[] {"A", "B\nC"}, page(2), new int[] {0, 0}, null, false);
        assertEquals(2, linesDrawn(4));
        panel.setLines(new String[] {"A"}, page(2), new int[] {0, 0}, null, false);
        assertEquals(1, linesDrawn(4));

        // The line spacing recounts the wrapped page by its own area, not the list's.
        panel.setText("A", page(1), null, false);
        panel.setLines(new String[] {"A", "B", "C", "D", "E"}, page(4), new int[] {0, 0}, null, false);
        panel.setLineSpacing(panel.lineSpacing);
        assertEquals(4, linesDrawn(5));
    }

    /** The match's result labels scroll on every frame (tickItems); reset drops them with their offsets. */
    @Test
    public void resetDropsTheScrollingItemLabels() {
        panel.setItemCount(2);
        panel.setItemText("Player", 0, 0);
        panel.reset();
        panel.tickItems();
    }

    /** An item slot whose frame has no listed width measures its sprite's width. */
    @Test
    public void anItemWithoutAListedWidthTakesItsSpriteWidth() {
        game.canvas.setPage((byte) 3);
        assertEquals(game.canvas.getCharacters()[1].width, game.canvas.getItemWidth());
        game.canvas.setPage((byte) 2);
        assertEquals(ResourceUtil.frameWidths[1], game.canvas.getItemWidth());
    }
}
