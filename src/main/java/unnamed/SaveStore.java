package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keyed records over one MIDP record store ("save" + id). Each record holds its key (UTF) and then
 * its value's bytes. The values are read into memory when the store opens; writes stay in memory
 * until flush() puts them into the record store, where they survive a restart. Without a record
 * store (it could not be opened) the values only last until the program ends. The canvas's frame
 * thread and the screens' loader threads share one SaveStore, so its methods are synchronized.
 */
public final class SaveStore {

    private RecordStore store;
    /** key -> value bytes. */
    private Hashtable values = new Hashtable();
    /** key -> record id (Integer) of the keys that have a record. */
    private Hashtable recordIds = new Hashtable();
    /** Keys written since the last flush (value: the key itself). */
    private Hashtable changed = new Hashtable();

    public static SaveStore create(byte id) {
        SaveStore save = new SaveStore();
        try {
            save.store = RecordStore.openRecordStore("save" + id, true);
            RecordEnumeration records = save.store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(save.store.getRecord(recordId)));
                String key = in.readUTF();
                byte[] value = new byte[in.available()];
                in.readFully(value);
                save.values.put(key, value);
                save.recordIds.put(key, new Integer(recordId));
            }
            records.destroy();
        } catch (Exception e) {
            System.out.println("SaveStore: no record store: " + e);
            save.store = null;
        }
        return save;
    }

    public synchronized void writeInt(String key, int value) {
        writeBytes(key, new byte[] {(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value});
    }

    /**
     * Integer.MIN_VALUE when the key has no value. Big-endian by hand: ResourceUtil.bytesToInt is an
     * instance method, and a SaveStore has no ResourceUtil.
     */
    public synchronized int readInt(String key) {
        byte[] b = (byte[]) values.get(key);
        if (b == null) {
            return Integer.MIN_VALUE;
        }
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
    }

    public synchronized void writeBytes(String key, byte[] data) {
        values.put(key, data);
        changed.put(key, key);
    }

    /** The key's value, or null when it has none. remove is unused: every caller passes false. */
    public synchronized byte[] readBytes(String key, boolean remove) {
        return (byte[]) values.get(key);
    }

    /** Writes what was written to the record store. */
    public synchronized void flush() {
        if (store == null) {
            return;
        }
        String[] keys = new String[changed.size()];
        int n = 0;
        for (Enumeration e = changed.keys(); e.hasMoreElements(); ) {
            keys[n++] = (String) e.nextElement();
        }
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            byte[] value = (byte[]) values.get(key);
            Integer recordId = (Integer) recordIds.get(key);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(key);
                out.write(value);
                byte[] record = bytes.toByteArray();
                if (recordId != null) {
                    store.setRecord(recordId.intValue(), record, 0, record.length);
                } else {
                    recordIds.put(key, new Integer(store.addRecord(record, 0, record.length)));
                }
                changed.remove(key);
            } catch (RecordStoreException e) {
                System.out.println("SaveStore: " + key + " not saved: " + e);
            } catch (IOException e) {
                System.out.println("SaveStore: " + key + " not saved: " + e);
            }
        }
    }
}
