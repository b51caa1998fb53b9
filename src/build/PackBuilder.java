/*
 * Reads a source directory of texts, tables, image lines and raw files, turns each into a named
 * byte entry, and writes all of them into one pack file. main calls readSources, which fills the
 * shared sorted entries map through put; put rejects duplicate and badly sized names. Table files
 * go through readTable and parseNumber, then encodeTable. Image lines become generated PNGs
 * through png, indexedPng and chunk. A malformed source raises IllegalArgumentException naming the
 * file and line, which main reports before exiting with status 1; otherwise write serialises the
 * map.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Build tool (not part of the game): makes the resource pack /zz.dat from the editable sources in
 * src/main/pack. Run as {@code java src/build/PackBuilder.java <packSourceDir> <outFile>}.
 *
 * Sources: texts.txt ({@code KEY=value} lines -> entry {@code KEY#}), tables/_X.txt (entry
 * {@code _X#}, ResourceUtil.parseTable4 layout for _F, parseTable32 for the others, n1 = 1),
 * *.images ({@code name width height [#rrggbb] [indexed]} -> {@code name.png}, a blank placeholder
 * PNG; {@code indexed} writes it as a one-colour indexed PNG, colour type 3 with the colour as its
 * only PLTE entry, for ResourceUtil.recolorPng to recolour) and raw/* (copied unchanged). A
 * malformed line stops the build with its file and line number.
 *
 * Output layout (read by unnamed.ResourceFile): u16 entry count; for each entry its name
 * (DataOutputStream.writeUTF) and s32 length; then the entries' bytes in the same order.
 */
public final class PackBuilder {

    /**
     * The TreeMap keeps names sorted, so the header loop and the data loop in write visit entries
     * in the same order, and the same sources always give the same bytes.
     */
    private final Map<String, byte[]> entries = new TreeMap<String, byte[]>();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java PackBuilder.java <packSourceDir> <outFile>");
            System.exit(2);
        }
        PackBuilder builder = new PackBuilder();
        // Only IllegalArgumentException is caught here; an IOException while reading leaves main
        // uncaught.
        try {
            builder.readSources(new File(args[0]));
        } catch (IllegalArgumentException e) {
            System.err.println("PackBuilder: " + e.getMessage());
            System.exit(1);
        }
        File out = new File(args[1]);
        // getParentFile is null for a bare file name such as "zz.dat", which is written to the
        // working directory.
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        byte[] pack = builder.write();
        Files.write(out.toPath(), pack);
        System.out.println("PackBuilder: " + builder.entries.size() + " entries, " + pack.length + " bytes -> " + out);
    }

    /**
     * Sources are read in a fixed order: texts, tables, .images, raw. When two sources produce the
     * same name, the one read later is reported. For example, texts.txt "A=x" and tables/A.txt
     * both make "A#", and the error names the table file.
     */
    private void readSources(File dir) throws IOException {
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(dir + " is not a directory");
        }
        File texts = new File(dir, "texts.txt");
        if (texts.isFile()) {
            readTexts(texts);
        }
        File[] tables = listFiles(new File(dir, "tables"));
        for (int i = 0; i < tables.length; i++) {
            String name = tables[i].getName();
            if (name.endsWith(".txt")) {
                // For example, "_F.txt" gives table "_F" and entry "_F#", and only that table is
                // encoded with 16-bit values.
                String table = name.substring(0, name.length() - 4);
                put(tables[i], 0, table + "#", encodeTable(tables[i], readTable(tables[i]), table.equals("_F")));
            }
        }
        File[] files = listFiles(dir);
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().endsWith(".images")) {
                readImages(files[i]);
            }
        }
        File[] raw = listFiles(new File(dir, "raw"));
        for (int i = 0; i < raw.length; i++) {
            if (raw[i].isFile()) {
                put(raw[i], 0, raw[i].getName(), Files.readAllBytes(raw[i].toPath()));
            }
        }
    }

    /**
     * listFiles returns null for a missing directory or a non-directory, so a pack without tables/
     * or raw/ just contributes nothing. Sorting makes the processing order, and so which duplicate
     * is reported, independent of the file system.
     */
    private static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private void put(File source, int line, String name, byte[] data) {
        if (entries.containsKey(name)) {
            throw error(source, line, "entry " + name + " is defined twice");
        }
        // 65535 is the largest byte length writeUTF can record in its u16 prefix, so longer names
        // could not be written.
        if (name.length() == 0 || name.getBytes(StandardCharsets.UTF_8).length > 65535) {
            throw error(source, line, "bad entry name '" + name + "'");
        }
        entries.put(name, data);
    }

    private static IllegalArgumentException error(File file, int line, String message) {
        return new IllegalArgumentException(file + (line > 0 ? ":" + line : "") + ": " + message);
    }

    private static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    private static boolean skipped(String line) {
        String t = line.trim();
        return t.length() == 0 || t.startsWith("#");
    }

    /** KEY=value; the value is kept as written (a literal backslash-n is ResourceUtil's line break). */
    private void readTexts(File file) throws IOException {
        List<String> lines = lines(file);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // A UTF-8 byte order mark can only start the first line; left in place, it would
            // become part of the first key and fail the key pattern.
            if (i == 0 && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            if (skipped(line)) {
                continue;
            }
            int eq = line.indexOf('=');
            // Only the first '=' splits the line. "GREETING = Hi=there" gives entry "GREETING#"
            // holding "Hi=there", because both sides are trimmed.
            String key = eq < 0 ? "" : line.substring(0, eq).trim();
            if (eq < 0 || key.length() == 0 || !key.matches("[A-Za-z0-9_]+")) {
                throw error(file, i + 1, "expected KEY=value, got '" + line + "'");
            }
            put(file, i + 1, key + "#", line.substring(eq + 1).trim().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One table = a list of blocks; a block = a list of rows of ints. */
    private static List<List<long[]>> readTable(File file) throws IOException {
        List<List<long[]>> blocks = new ArrayList<List<long[]>>();
        List<String> lines = lines(file);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (skipped(line)) {
                continue;
            }
            // A block line may carry trailing text after a space or tab. "blocks" is not one, so
            // it falls through to number parsing and fails. A block with no rows is allowed.
            if (line.equals("block") || line.startsWith("block ") || line.startsWith("block\t")) {
                blocks.add(new ArrayList<long[]>());
                continue;
            }
            if (blocks.isEmpty()) {
                throw error(file, i + 1, "a row before the first 'block' line");
            }
            // Numbers may be separated by commas, whitespace or both. A line starting with a comma
            // yields an empty first token, which parseNumber rejects.
            String[] tokens = line.split("[\\s,]+");
            long[] row = new long[tokens.length];
            for (int t = 0; t < tokens.length; t++) {
                row[t] = parseNumber(file, i + 1, tokens[t]);
            }
            blocks.get(blocks.size() - 1).add(row);
        }
        if (blocks.isEmpty()) {
            throw error(file, 0, "no 'block' line");
        }
        return blocks;
    }

    private static long parseNumber(File file, int line, String token) {
        String t = token;
        boolean negative = t.startsWith("-");
        if (negative) {
            t = t.substring(1);
        }
        try {
            long v;
            // Hex accepts up to eight digits. A value above 0x7FFFFFFF without a minus sign wraps
            // through the int cast: 0xFFFFFFFF becomes -1 and 0x80000000 becomes
            // Integer.MIN_VALUE.
            if (t.startsWith("0x") || t.startsWith("0X")) {
                v = Long.parseLong(t.substring(2), 16);
                if (v > 0xFFFFFFFFL) {
                    throw new NumberFormatException();
                }
                if (!negative && v > Integer.MAX_VALUE) {
                    v = (int) v;
                }
            } else {
                v = Long.parseLong(t);
            }
            // The range check comes after the sign is applied. "-2147483648" passes, while
            // "-0xFFFFFFFF" becomes -4294967295 and is rejected.
            v = negative ? -v : v;
            if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
                throw new NumberFormatException();
            }
            return v;
        } catch (NumberFormatException e) {
            throw error(file, line, "'" + token + "' is not a 32-bit integer");
        }
    }

    /** ResourceUtil.parseTable4 (16-bit values) / parseTable32 layout, with n1 = 1. */
    private static byte[] encodeTable(File file, List<List<long[]>> blocks, boolean sixteenBit) throws IOException {
        // Big-endian layout: u16 1, u16 block count, then for each block a u16 row count, and for
        // each row a u16 length followed by its values as s16 or s32. For example, one block
        // holding row "1 2" in 32-bit mode takes 2+2+2+2+4+4 = 16 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeShort(count(blocks.size()));
        for (List<long[]> block : blocks) {
            out.writeShort(count(block.size()));
            for (long[] row : block) {
                out.writeShort(count(row.length));
                for (long v : row) {
                    if (sixteenBit) {
                        if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) {
                            // The row's line is not kept after readTable, so this error can only
                            // name the file.
                            throw error(file, 0, "value " + v + " does not fit a 16-bit table");
                        }
                        out.writeShort((int) v);
                    } else {
                        out.writeInt((int) v);
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    private static int count(int n) {
        // Each count is written with writeShort, whose unsigned range ends at 65535.
        if (n > 65535) {
            throw new IllegalArgumentException("more than 65535 items in one table level");
        }
        return n;
    }

    /**
     * name width height [#rrggbb] [indexed]: a blank PNG, flat colour or (no colour) transparent;
     * indexed (a colour required): a one-colour indexed PNG.
     */
    private void readImages(File file) throws IOException {
        List<String> lines = lines(file);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (skipped(line)) {
                continue;
            }
            String[] t = line.split("\\s+");
            int w;
            int h;
            int argb = 0;
            // "indexed" is recognised only as the fifth token, after a colour. In "name 8 8
            // indexed" it lands in the colour slot, fails the colour pattern and reports the line.
            boolean indexed = t.length == 5 && t[4].equals("indexed");
            try {
                if (t.length < 3 || t.length > (indexed ? 5 : 4)) {
                    throw new NumberFormatException();
                }
                w = Integer.parseInt(t[1]);
                h = Integer.parseInt(t[2]);
                // Bounding each side at 4096 caps the pixel array at 16M ints.
                if (w < 1 || h < 1 || w > 4096 || h > 4096) {
                    throw new NumberFormatException();
                }
                if (t.length >= 4) {
                    if (!t[3].matches("#[0-9A-Fa-f]{6}")) {
                        throw new NumberFormatException();
                    }
                    // For example, #ff8000 gives argb 0xFFFF8000, fully opaque. Without a colour,
                    // argb stays 0, which makes fully transparent pixels.
                    argb = 0xFF000000 | Integer.parseInt(t[3].substring(1), 16);
                }
            } catch (RuntimeException e) {
                throw error(file, i + 1, "expected 'name width height [#rrggbb] [indexed]', got '" + line + "'");
            }
            if (indexed) {
                // indexedPng keeps only the low 24 bits, so the alpha added above has no effect on
                // the palette.
                put(file, i + 1, t[0] + ".png", indexedPng(argb, w, h));
                continue;
            }
            int[] pixels = new int[w * h];
            Arrays.fill(pixels, argb);
            put(file, i + 1, t[0] + ".png", png(pixels, w, h));
        }
    }

    /** A truecolour + alpha PNG (colour type 6, no PLTE chunk) of ARGB pixels. */
    static byte[] png(int[] pixels, int w, int h) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each scanline starts with filter type 0 (none), followed by 4 bytes per pixel. A 2x1
            // image therefore gives 1 + 8 = 9 raw bytes.
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int argb = pixels[y * w + x];
                // The stored pixel is ARGB, but PNG colour type 6 wants R, G, B, A in that order.
                raw.write(new byte[] {(byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24)});
            }
        }
        return png(w, h, 6, null, raw.toByteArray());
    }

    /** An indexed PNG (colour type 3, 8 bits) whose every pixel is its only palette entry, rgb. */
    private static byte[] indexedPng(int rgb, int w, int h) throws IOException {
        // A zero-filled array of (w + 1) * h bytes gives every row its filter byte 0, and every
        // pixel index 0, which is the single PLTE entry.
        return png(w, h, 3, new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}, new byte[(w + 1) * h]);
    }

    /** The PNG of the filtered rows raw (filter byte 0 before each row), with a PLTE if palette != null. */
    private static byte[] png(int w, int h, int colourType, byte[] palette, byte[] raw) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // DeflaterOutputStream writes a zlib stream, header and checksum included, which is the
        // form IDAT data takes. Closing it flushes the last compressed bytes.
        DeflaterOutputStream z = new DeflaterOutputStream(zipped, new Deflater(Deflater.BEST_COMPRESSION));
        z.write(raw);
        z.close();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8, then the colour type, then compression, filter and interlace methods, all
        // 0.
        d.write(new byte[] {8, (byte) colourType, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        // PNG requires PLTE after IHDR and before IDAT. Colour type 3 cannot be decoded without
        // it.
        if (palette != null) {
            chunk(out, "PLTE", palette);
        }
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data but not the length field, as PNG defines.
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private byte[] write() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A reader can find each entry's offset as the end of this header plus the lengths of the
        // entries before it, since both loops follow the map's sorted order.
        out.writeShort(count(entries.size()));
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeInt(e.getValue().length);
        }
        for (byte[] data : entries.values()) {
            out.write(data);
        }
        return bytes.toByteArray();
    }
}
