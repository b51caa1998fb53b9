package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The resource pack, /zz.dat (made by src/build/PackBuilder.java): named entries of bytes (texts,
 * tables, images, the music). Layout: u16 entry count; for each entry its name (UTF) and s32
 * length; then the entries' bytes in the same order. The index stays here; the bytes are kept in
 * ResourceCache, shared and freed with it.
 */
public final class ResourceFile {

    private String path;
    /** Entry name -> {offset, length} in the data. */
    private Hashtable index = new Hashtable();

    public ResourceFile(String path) {
        this.path = path;
        load(true);
    }

    /** Reads the pack and puts its data into ResourceCache; the first time, fills the index too. */
    private byte[] load(boolean fillIndex) {
        InputStream stream = getClass().getResourceAsStream(path);
        if (stream == null) {
            throw new IllegalStateException("no resource pack " + path);
        }
        try {
            DataInputStream in = new DataInputStream(stream);
            int count = in.readUnsignedShort();
            String[] names = new String[count];
            int[] lengths = new int[count];
            int total = 0;
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                lengths[i] = in.readInt();
                total += lengths[i];
            }
            byte[] data = new byte[total];
            in.readFully(data);
            int offset = 0;
            for (int i = 0; fillIndex && i < count; i++) {
                index.put(names[i], new int[] {offset, lengths[i]});
                offset += lengths[i];
            }
            ResourceCache.put(path, data);
            return data;
        } catch (IOException e) {
            throw new IllegalStateException("bad resource pack " + path + ": " + e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /** The entry's bytes (a copy the caller may change), or null when the pack has no such entry. */
    public byte[] read(String name) {
        int[] entry = (int[]) index.get(name);
        if (entry == null) {
            return null;
        }
        byte[] data = ResourceCache.get(path);
        if (data == null) {
            data = load(false);
        }
        byte[] bytes = new byte[entry[1]];
        System.arraycopy(data, entry[0], bytes, 0, entry[1]);
        return bytes;
    }
}
