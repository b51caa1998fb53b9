package unnamed;

/**
 * A message between the screens and the canvas: a type (2 = an application message), a command,
 * a payload of fields and its recipients. GameView delivers it to its first recipient, or to the
 * canvas when it has none. ResourceUtil also reads its saved records back with it.
 * The payload is the fields joined by commas: a single field is its own bytes, so a raw payload
 * such as "c".getBytes() reads back as the one field "c".
 */
public final class Message {

    /** Separates the fields of a payload; the fields are decimal numbers and state names. */
    private static final byte SEPARATOR = (byte) ',';

    public int type;
    public String command;
    private byte[] payload;
    private String[] recipients;
    /** Where the next field starts; past the end when every field has been read. */
    private int position;

    public Message(int type, String command, byte[] payload, String[] recipients) {
        this.type = type;
        this.command = command;
        this.payload = payload;
        this.recipients = recipients;
    }

    /** An application message (type 2) with no recipient and the encoded fields. */
    public static Message create(String command, byte[][] fields) {
        return new Message(2, command, encode(fields), null);
    }

    /** Joins the fields; a single field encodes as its own bytes. */
    public static byte[] encode(byte[][] fields) {
        int length = fields.length > 0 ? fields.length - 1 : 0;
        for (int i = 0; i < fields.length; i++) {
            length += fields[i].length;
        }
        byte[] data = new byte[length];
        int n = 0;
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                data[n++] = SEPARATOR;
            }
            System.arraycopy(fields[i], 0, data, n, fields[i].length);
            n += fields[i].length;
        }
        return data;
    }

    /** The item id this message is addressed to, or null for the canvas. */
    public String getRecipient() {
        if (recipients == null || recipients.length == 0) {
            return null;
        }
        return recipients[0];
    }

    /** Rewinds the payload to its first field. */
    public void reset() {
        position = 0;
    }

    /** The next payload field as a String, or null when there is none left. */
    public String readString() {
        if (payload == null || position > payload.length) {
            return null;
        }
        int end = position;
        while (end < payload.length && payload[end] != SEPARATOR) {
            end++;
        }
        String field = new String(payload, position, end - position);
        position = end + 1;
        return field;
    }

    /** The next payload field as a decimal int; throws when there is none or it is no number. */
    public int readInt() {
        String field = readString();
        if (field == null) {
            throw new IndexOutOfBoundsException("no field left in the message " + command);
        }
        return Integer.parseInt(field);
    }
}
