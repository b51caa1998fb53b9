package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with a glyph sheet (a bitmap font: an image and the rectangle of each glyph), or,
 * while no sheet is loaded, with a MIDP font in one colour. Strings are drawn top-left anchored.
 * Glyph row g is the glyph of char 33 + g; chars without a glyph (space and the like) advance by a
 * third of the line height.
 */
public final class GameFont {

    private Font font;
    private int color;

    private Image sheet;
    /** {x, y, w, h} of each glyph in the sheet. */
    private int[][] glyphs;
    private int lineHeight;
    private int spacing;

    /** size is unused: setFont or load gives the height. */
    public static GameFont create(int size) {
        return new GameFont();
    }

    /** colors[0] is the text colour. */
    public void setFont(Font font, int[] colors) {
        this.font = font;
        this.color = colors[0];
    }

    /**
     * Switches to the glyph sheet made from png (sheet and shadow are unused: the caller passes null
     * and false). glyphs[g] is {x, y, w, h} of char 33 + g. Throws when png is null, and the MIDP
     * font stays in use.
     */
    public void load(Image sheet, boolean shadow, byte[] png, int[][] glyphs, int lineHeight, int spacing) {
        if (png == null) {
            throw new IllegalArgumentException("no glyph sheet");
        }
        this.sheet = Image.createImage(png, 0, png.length);
        this.glyphs = glyphs;
        this.lineHeight = lineHeight;
        this.spacing = spacing;
    }

    public int getHeight() {
        return sheet != null ? lineHeight : font.getHeight();
    }

    public int stringWidth(String text) {
        if (sheet == null) {
            return font.stringWidth(text);
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i));
        }
        return text.length() > 0 ? width - spacing : 0;
    }

    /** The sheet glyph of c, or null. */
    private int[] glyph(char c) {
        int g = c - 33;
        return g >= 0 && g < glyphs.length ? glyphs[g] : null;
    }

    private int advance(char c) {
        int[] glyph = glyph(c);
        return (glyph != null ? glyph[2] : lineHeight / 3) + spacing;
    }

    public void drawString(Graphics g, String text, int x, int y) {
        if (sheet == null) {
            g.setFont(font);
            g.setColor(color);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            int[] glyph = glyph(text.charAt(i));
            if (glyph != null) {
                g.drawRegion(sheet, glyph[0], glyph[1], glyph[2], glyph[3],
                        javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += advance(text.charAt(i));
        }
    }

    /**
     * Word-wraps text to lines no wider than width; "\n" breaks a line (an empty line stays). Spaces
     * between words are kept single; a word wider than width is cut between letters.
     */
    public String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = null;
            int w = start;
            while (w < end) {
                int next = text.indexOf(' ', w);
                if (next < 0 || next > end) {
                    next = end;
                }
                String word = text.substring(w, next);
                w = next + 1;
                if (word.length() == 0) {
                    continue;
                }
                if (line != null && stringWidth(line + " " + word) <= width) {
                    line = line + " " + word;
                    continue;
                }
                if (line != null) {
                    lines.addElement(line);
                }
                // Cuts off the longest head of the word that fits, at least one letter.
                while (word.length() > 1 && stringWidth(word) > width) {
                    int cut = word.length() - 1;
                    while (cut > 1 && stringWidth(word.substring(0, cut)) > width) {
                        cut--;
                    }
                    lines.addElement(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line = word;
            }
            lines.addElement(line != null ? line : "");
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
