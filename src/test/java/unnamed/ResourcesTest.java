package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        int[][][][] m = ResourceUtil.parseTable32(new ResourceFile("/zz.dat").read("_M#"));
        int[][] weights = m[0][0];
        int[][] order = m[0][1];
        assertEquals(1, m.length);
        assertArrayEquals(new int[] {200, 400, 600, 800, 1000}, weights[0]);
        assertEquals(-2, order[4][3]);
        // One row per stage, and one stake more than opponents per row (the player's own place).
        assertEquals(5, order.length);
        for (int i = 0; i < 5; i++) {
            assertEquals(order[0].length + 1, weights[i].length);
            assertTrue(weights[i][1] < 10000);
        }
        // The same table the game loaded.
        assertArrayEquals(order, Constants.orderTable);
    }

    @Test
    public void glyphTableHasARowPerCharAndExtraLetter() {
        int[][] f = ResourceUtil.parseTable4(new ResourceFile("/zz.dat").read("_F#"))[0][0];
        assertEquals(117, f.length);
        for (int i = 0; i < f.length; i++) {
            assertEquals(4, f[i].length);
        }
    }

    @Test
    public void missingEntryIsNullAndAFlushedCacheLoadsAgain() {
        ResourceFile pack = new ResourceFile("/zz.dat");
        assertNull(pack.read("901.png"));
        ResourceCache.flush();
        assertEquals("Yes", new String(pack.read("S6#"), StandardCharsets.UTF_8));
        // The music is a standard MIDI file.
        assertEquals("MThd", new String(pack.read("2.png"), 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void recordsLastInTheStoreOnlyOnceFlushed() {
        SaveStore store = SaveStore.create((byte) 7);
        assertEquals(Integer.MIN_VALUE, store.readInt("k"));
        assertNull(store.readBytes("m", false));
        store.writeInt("k", 101);
        store.writeBytes("m", "1,0".getBytes());
        store.flush();
        store.writeInt("n", 5);

        SaveStore again = SaveStore.create((byte) 7);
        assertEquals(101, again.readInt("k"));
        assertArrayEquals("1,0".getBytes(), again.readBytes("m", false));
        assertEquals(Integer.MIN_VALUE, again.readInt("n"));

        // A removed value is gone from the store after the next flush.
        again.readBytes("m", true);
        again.writeInt("k", -3);
        again.flush();
        SaveStore third = SaveStore.create((byte) 7);
        assertNull(third.readBytes("m", false));
        assertEquals(-3, third.readInt("k"));
    }

    @Test
    public void wrapBreaksAtWordsAndNewlines() {
        GameFont font = GameFont.create(16);
        Font midp = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font.setFont(midp, new int[] {0xFFFFFF});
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
            font.load(null, false, null, new int[][] {{0, 0, 5, 13}}, 13, 1);
            fail("no sheet, no exception");
        } catch (IllegalArgumentException e) {
            // ResourceUtil.initGame catches it
        }
        assertEquals(midp.getHeight(), font.getHeight());
        assertEquals(midp.stringWidth("Menu"), font.stringWidth("Menu"));
    }

    @Test
    public void glyphSheetMeasuresByItsGlyphs() throws Exception {
        GameFont font = GameFont.create(16);
        // '!' is glyph 0 (3 px), '"' glyph 1 (6 px); spacing 1; a space advances 13 / 3 = 4 + 1.
        font.load(null, false, png(8, 13, 0xFFFFFF, 0xFFFFFF), new int[][] {{0, 0, 3, 13}, {0, 0, 6, 13}}, 13, 1);
        assertEquals(13, font.getHeight());
        assertEquals(3 + 1 + 5 + 6, font.stringWidth("! \""));
    }

    @Test
    public void framesOfACutSpriteAreDrawnFromTheirCell() throws Exception {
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

        // The pack's main-menu labels: seven frames stacked in one column.
        Sprite labels = game.canvas.loadImageSized("910", 1, 7);
        assertEquals(96, labels.width);
        assertEquals(16, labels.height);
    }

    @Test
    public void malformedPackSourceStopsTheBuild() throws Exception {
        File dir = Files.createTempDirectory("pack").toFile();
        Files.write(new File(dir, "texts.txt").toPath(), "S0=Back\nno equals sign here\n".getBytes());
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "src/build/PackBuilder.java",
                dir.getPath(), new File(dir, "out.dat").getPath()).redirectErrorStream(true).start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = p.getInputStream().read()) != -1; ) {
            bytes.write(b);
        }
        String out = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        assertEquals(1, p.waitFor());
        assertTrue(out, out.contains("texts.txt:2"));
        assertFalse(new File(dir, "out.dat").exists());
    }

    /** A PNG of w x h: the left half in one colour, the right half in another. */
    private static byte[] png(int w, int h, int left, int right) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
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
        return rgb[0] & 0xFFFFFF;
    }
}
