// Stand-in for the image exchange service: the client's typed object wire format
// (type byte + big-endian payload, u16 counts, Byte keys) and the one metadata key table.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Codec {
    // Metadata keys (sent as Byte objects).
    static final byte OID = 1, CONTACT = 2, ACCOUNT = 5, PUBLIC = 32, FILE_NAME = 34, TITLE = 36,
            DESCRIPTION = 37, COMMENTS = 39, DELETED = 40, OWNER = 41, TIME = 48, SHARE_NAMES = 52,
            UNSHARE_NAMES = 53, SHARE_IDS = 54, UNSHARE_IDS = 55, FLAG = 65, NEW_COMMENT = 66,
            FOLLOWED = 67, SENDER = 68, EVENT_OP = 72, STATUS = 73, UPLOAD_URL = 101, TZ_OFFSET = -111,
            ORIGINAL = -128, FULL_RES = -127, QVGA = -126, SMALL = -125, MID = -124, LARGE = -123,
            SQUARE = -122;

    /** A typed null (type code 0x80 and up, no payload). */
    static final class Null {
        final int code;
        Null(int code) { this.code = code; }
        public String toString() { return "null"; }
    }
    static final Null NULL_STRING = new Null(0x88), NULL_BYTES = new Null(0x89), NULL_VECTOR = new Null(0x8A);

    private Codec() {}

    /** Message body: writeUTF(method), u8 argument count, typed arguments. */
    static byte[] message(String method, Object... args) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        try {
            o.writeUTF(method);
            o.writeByte(args.length);
            for (Object a : args) write(o, a);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    static byte[] encode(Object v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(b), v);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    static void write(DataOutputStream o, Object v) throws IOException {
        if (v == null) o.writeByte(0x88);
        else if (v instanceof Null) o.writeByte(((Null) v).code);
        else if (v instanceof Boolean) o.writeByte((Boolean) v ? 1 : 0);
        else if (v instanceof Byte) { o.writeByte(2); o.writeByte((Byte) v); }
        else if (v instanceof Integer) { o.writeByte(3); o.writeInt((Integer) v); }
        else if (v instanceof Long) { o.writeByte(4); o.writeLong((Long) v); }
        else if (v instanceof String) { o.writeByte(8); o.writeUTF((String) v); }
        else if (v instanceof byte[]) {
            byte[] a = (byte[]) v;
            o.writeByte(9);
            o.writeInt(a.length);
            o.write(a);
        } else if (v instanceof Collection) {
            Collection<?> c = (Collection<?>) v;
            o.writeByte(10);
            o.writeShort(c.size());
            for (Object e : c) write(o, e);
        } else if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            o.writeByte(11);
            o.writeShort(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                write(o, e.getKey());
                write(o, e.getValue());
            }
        } else throw new IllegalArgumentException("cannot encode " + v.getClass().getName());
    }

    static Object read(DataInputStream in) throws IOException {
        return read(in, in.readUnsignedByte());
    }

    static Object read(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 0: return Boolean.FALSE;
            case 1: return Boolean.TRUE;
            case 2: return in.readByte();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: return in.readChar();
            case 8: return in.readUTF();
            case 9: {
                int n = in.readInt();
                if (n < 0) throw new IOException("negative byte[] length");
                byte[] a = new byte[n];
                in.readFully(a);
                return a;
            }
            case 10: {
                int n = in.readUnsignedShort();
                List<Object> l = new ArrayList<>();
                for (int i = 0; i < n; i++) l.add(read(in));
                return l;
            }
            case 11: {
                int n = in.readUnsignedShort();
                Map<Object, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) {
                    Object k = read(in);
                    m.put(k, read(in));
                }
                return m;
            }
            default: return null; // typed nulls and unknown codes carry no payload
        }
    }

    /** Parses a message body into {method, arg1, ...}. clientEvent's 2nd argument is 0x09 + int32 only. */
    static Object[] parse(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        String method = in.readUTF();
        Object[] r = new Object[in.readUnsignedByte() + 1];
        r[0] = method;
        for (int i = 1; i < r.length; i++) {
            int t = in.readUnsignedByte();
            r[i] = i == 2 && t == 9 && method.equals("clientEvent") ? (Object) in.readInt() : read(in, t);
        }
        return r;
    }

    /** A Map with Byte keys, skipping null values (the client's Hashtable cannot hold them). */
    static Map<Object, Object> table(Object... keyValues) {
        Map<Object, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            if (keyValues[i + 1] != null) m.put(((Number) keyValues[i]).byteValue(), keyValues[i + 1]);
        return m;
    }

    static String show(Object v) {
        String s;
        if (v instanceof byte[]) {
            byte[] a = (byte[]) v;
            s = a.length == 16 ? "#" + hex(a) : "byte[" + a.length + "]";
        } else if (v instanceof Object[]) {
            StringBuilder b = new StringBuilder();
            Object[] a = (Object[]) v;
            for (int i = 1; i < a.length; i++) b.append(i > 1 ? ", " : "").append(show(a[i]));
            s = a[0] + "(" + b + ")";
        } else if (v instanceof Collection) {
            StringBuilder b = new StringBuilder("[");
            for (Object e : (Collection<?>) v) b.append(b.length() > 1 ? ", " : "").append(show(e));
            s = b.append("]").toString();
        } else if (v instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                b.append(b.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(show(e.getValue()));
            s = b.append("}").toString();
        } else if (v instanceof String) {
            s = "\"" + v + "\"";
        } else {
            s = String.valueOf(v);
        }
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    static byte[] md5(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("MD5");
            for (byte[] p : parts) d.update(p);
            return d.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] a) {
        StringBuilder b = new StringBuilder();
        for (byte x : a) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    static byte[] unhex(String s) {
        byte[] a = new byte[s.length() / 2];
        for (int i = 0; i < a.length; i++) a[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return a;
    }
}
