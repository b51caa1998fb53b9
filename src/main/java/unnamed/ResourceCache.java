package unnamed;

import java.util.Hashtable;

/**
 * The resources shared between screens and kept in memory: the bytes of each resource pack that a
 * ResourceFile has read (by pack path). A screen that releases its resources calls flush() so that
 * the memory goes back to the heap; a ResourceFile loads its pack again on the next read.
 */
public final class ResourceCache {

    private static Hashtable packs = new Hashtable();

    static byte[] get(String path) {
        return (byte[]) packs.get(path);
    }

    static void put(String path, byte[] data) {
        packs.put(path, data);
    }

    public static void flush() {
        packs.clear();
    }
}
