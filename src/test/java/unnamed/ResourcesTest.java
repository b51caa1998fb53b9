/*
 * Checks the game's resource and storage layer against the real pack running in MicroEmulator:
 * text lookup, table parsing, the resource cache, saved records, text wrapping, the font fallback
 * and sprite frames. One game is started for the whole class and stopped after the last test. The
 * font and sprite tests build their inputs in memory: png draws a two-colour image and rgb reads
 * back a single pixel.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pack /zz.dat, its texts and tables, the saved records, the font and the sprites, through
 * the real classes of the game started in MicroEmulator (GameHarness).
 */
public class ResourcesTest {

    private static GameHarness game;

    @BeforeClass
    public static void startGame() {
        // One game serves every test in the class.
        game = GameHarness.start();
    }

    @AfterClass
    public static void stopGame() {
        game.stop();
    }

    @Test
    public void textsComeFromThePackAndAMissingOneShowsItsKey() {
        assertEquals("Back", game.canvas.getString("S0"));
        // A literal backslash-n in texts.txt is a line break once read.
        assertEquals("+(1) (2) \n+(3) (4)", game.canvas.getString("IA"));
        // An unknown key comes back as itself, so a missing text shows its key instead of nothing.
        assertEquals("NO_SUCH_KEY", game.canvas.getString("NO_SUCH_KEY"));
        // The screens compare soft-key labels with equals: S0..S9 all differ.
        for (int i = 0; i < 10; i++) {
            for (int j = i + 1; j < 10; j++) {
                assertNotEquals(game.canvas.getString("S" + i), game.canvas.getString("S" + j));
            }
        }
    }

    @Test
    public void careerTableReadsBackThroughParseTable32() {
        // Entry _M# unpacks into a four-level int array whose first row holds the five values 200
        // to 1000.
        int[][][][] m = ResourceUtil.parseTable32(new ResourceFile("/zz.dat").read("_M#"));
        assertArrayEquals(new int[] {200, 400, 600, 800, 1000}, m[0][0][0]);
        // The rival's id is negative: ResourceUtil.SPECIAL_MODE.
        assertEquals(ResourceUtil.SPECIAL_MODE, m[0][1][4][3]);
    }

    @Test
    public void missingEntryIsNullAndAFlushedCacheLoadsAgain() {
        ResourceFile pack = new ResourceFile("/zz.dat");
        // read returns null for an entry that is not in the pack.
        assertNull(pack.read("901.png"));
        // After the cache is emptied, the next read fetches the entry from the pack again.
        ResourceCache.flush();
        assertEquals("Yes", new String(pack.read("S6#"), StandardCharsets.UTF_8));
    }

    @Test
    public void recordsLastInTheStoreOnlyOnceFlushed() {
        SaveStore store = SaveStore.create((byte) 7);
        // An absent int reads as Integer.MIN_VALUE, and absent bytes read as null.
        assertEquals(Integer.MIN_VALUE, store.readInt("k"));
        assertNull(store.readBytes("m", false));
        store.writeInt("k", 101);
        store.writeBytes("m", "1,0".getBytes());
        store.flush();
        // This is written after the flush and never flushed, so a second store on id 7 does not
        // see it, while k and m, flushed before, are seen.
        store.writeInt("n", 5);

        SaveStore again = SaveStore.create((byte) 7);
        assertEquals(101, again.readInt("k"));
        assertArrayEquals("1,0".getBytes(), again.readBytes("m", false));
        assertEquals(Integer.MIN_VALUE, again.readInt("n"));
    }

    @Test
    public void wrapBreaksAtWordsAndNewlines() {
        GameFont font = GameFont.create(16);
        Font midp = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font.setFont(midp, new int[] {0xFFFFFF});
        // The width holds exactly "Land punches". The double space in "to  score" collapses, the
        // space before the newline is dropped, the empty line between the two newlines stays as an
        // empty string, and "points." follows.
        int width = midp.stringWidth("Land punches");
        assertArrayEquals(new String[] {"Land punches", "to score", "", "points."},
                font.wrap("Land punches to  score \n\npoints.", width));
        // A word wider than the line is cut between letters.
        String[] cut = font.wrap("Knockdown!", midp.stringWidth("Knock"));
        assertEquals("Knock", cut[0]);
        String joined = "";
        for (int i = 0; i < cut.length; i++) {
            assertTrue(cut[i], midp.stringWidth(cut[i]) <= midp.stringWidth("Knock"));
            joined += cut[i];
        }
        assertEquals("Knockdown!", joined);
    }

    @Test
    public void noGlyphSheetKeepsTheMidpFont() {
        GameFont font = GameFont.create(16);
        Font midp = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font.setFont(midp, new int[] {0xFFFFFF});
        try {
            // A null sheet makes load throw IllegalArgumentException; afterwards the height and
            // widths are still those of the MIDP font set before.
            font.load(null, false, null, new int[][] {{0, 0, 5, 13}}, 13, 1);
            fail("no sheet, no exception");
        } catch (IllegalArgumentException e) {
            // ResourceUtil.initGame catches it
        }
        assertEquals(midp.getHeight(), font.getHeight());
        assertEquals(midp.stringWidth("Menu"), font.stringWidth("Menu"));
    }

    @Test
    public void framesOfACutSpriteAreDrawnFromTheirCell() throws Exception {
        // An 8 x 4 image cut into 2 columns and 1 row gives two 4 x 4 frames, and frame 1 is the
        // blue right half. Placed at (2, 3), it covers x 2 to 5 and y 3 to 6, so (5, 6) is blue
        // while (6, 3) keeps the white of a new mutable Image.
        Sprite sprite = Sprite.fromBytes(png(8, 4, 0xFF0000, 0x0000FF), 2, 1);
        assertEquals(4, sprite.width);
        assertEquals(4, sprite.height);
        Image screen = Image.createImage(10, 10);
        sprite.setFrame(1);
        sprite.setPosition(2, 3);
        sprite.paint(screen.getGraphics());
        assertEquals(0x0000FF, rgb(screen, 2, 3));
        assertEquals(0x0000FF, rgb(screen, 5, 6));
        assertEquals(0xFFFFFF, rgb(screen, 6, 3));
    }

    /** A PNG of w x h: the left half in one colour, the right half in another. */
    private static byte[] png(int w, int h, int left, int right) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // For w = 8, columns 0 to 3 take left and columns 4 to 7 take right.
                image.setRGB(x, y, x < w / 2 ? left : right);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static int rgb(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so only the RGB value is compared.
        return rgb[0] & 0xFFFFFF;
    }
}
