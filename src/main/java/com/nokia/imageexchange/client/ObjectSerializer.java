package com.nokia.imageexchange.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Log;

/**
 * <p/> Used to write fields into a DataOutputStream with attached types so they can later be read
 * from a DataInputStream in an Object Oriented manner. All the fields are prefixed with a type byte.
 * <p/> Later the fields can be read back without knowing their type in advance.
 */
public final class ObjectSerializer {
    /** Table mapping class names to their type codes. */
    private static Hashtable typeCodes = new TypeCodeTable();
    
    /** Boolean false, written as a single type byte */
    private static final byte BOOLEAN_FALSE_TYPE = 0;
    /** Boolean true, written as a single type byte */
    private static final byte BOOLEAN_TRUE_TYPE = 1;
    
    /** Byte object takes 2 bytes */
    private static final byte OBJECT_BYTE_TYPE = 2;
    /** Integer object takes 5 bytes */
    private static final byte OBJECT_INTEGER_TYPE = 3;
    /** Long object takes 9 bytes */
    private static final byte OBJECT_LONG_TYPE = 4;
    /** Floating point object takes 5 bytes */
    private static final byte OBJECT_FLOAT_TYPE = 5;
    /** Double point object takes 9 bytes */
    private static final byte OBJECT_DOUBLE_TYPE = 6;
    /** Character takes 3 bytes */
    private static final byte OBJECT_CHARACTER_TYPE = 7;
    /** String written as UTF */
    private static final byte OBJECT_STRING_TYPE = 8;
    /** Byte array prefixed with a 4 byte length */
    private static final byte OBJECT_BYTE_ARRAY_TYPE = 9;
    /** Vector prefixed with a 2 byte element count */
    private static final byte OBJECT_VECTOR_TYPE = 10;
    /** Hashtable prefixed with a 2 byte entry count */
    private static final byte OBJECT_HASHTABLE_TYPE = 11;
    
    /**
     * Writes an unsigned byte with a prefixed variable name. This allows the name to be
     * used for identifying the meaning of the value on the other side.
     * 
     * @param name The name of the value
     * @param value byte to write
     * @param stream Data to write to
     * @throws IOException 
     */
    public static void writeNamedByte(String name, int value, DataOutputStream stream) throws IOException {
        // Name as modified UTF-8 with a 2-byte length, then only the low 8 bits of value; e.g. 200
        // or -56 both write 0xC8, which readByteUnsigned returns as 200.
        stream.writeUTF(name);
        stream.writeByte((byte) value);
    }
    
    /**
     * Reads a UTF encoded String.
     * 
     * @param stream Data to read from
     * @return Returns the String
     * @throws IOException 
     */
    public static String readString(DataInputStream stream) throws IOException {
        return stream.readUTF();
    }
    
    /**
     * Convenience method to read an unsigned byte from a <code>DataInputStream</code>.
     * 
     * @param stream The <code>DataInputStream</code> to read from
     * @return the unsigned byte that was read
     * @throws IOException 
     */
    public static int readByteUnsigned(DataInputStream stream) throws IOException {
        return stream.readUnsignedByte();
    }

    /**
     * Generic object writer.
     * 
     * @param value The object to encode.
     * @param stream Data to write to
     */
    public static void writeObject(Object value, DataOutputStream stream) throws IOException {
        // Booleans carry no payload: the type byte itself is the value, 0 for false and 1 for
        // true, matching BOOLEAN_FALSE_TYPE and BOOLEAN_TRUE_TYPE.
        if (value instanceof Boolean) {
            stream.writeByte(((Boolean) value).booleanValue() ? BOOLEAN_TRUE_TYPE : BOOLEAN_FALSE_TYPE);
        } else if (value instanceof Byte) {
            writeByteObject((Byte) value, stream);
        } else if (value instanceof Integer) {
            writeIntegerObject((Integer) value, stream);
        } else if (value instanceof Long) {
            writeLongObject((Long) value, stream);
        } else if (value instanceof Float) {
            // Float and double are written inline, 1+4 and 1+8 bytes.
            stream.writeByte(OBJECT_FLOAT_TYPE);
            stream.writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            stream.writeByte(OBJECT_DOUBLE_TYPE);
            stream.writeDouble(((Double) value).doubleValue());
        } else if (value instanceof Character) {
            stream.writeByte(OBJECT_CHARACTER_TYPE);
            // The char follows as 2 bytes, big-endian.
            stream.writeChar(((Character) value).charValue());
        } else if (value instanceof String) {
            writeStringObject((String) value, stream);
        } else if (value instanceof byte[]) {
            writeByteArray((byte[]) value, stream);
        } else if (value instanceof Vector) {
            writeVector((Vector) value, stream);
        } else if (value instanceof Hashtable) {
            writeHashtable((Hashtable) value, stream);
        } else {
            // Couldn't be serialized: a typed null, as writeHashtable writes for a null value,
            // keeps the stream in step with a count already written.
            Log.error("Unknown argument found:" + value);
            writeClassType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, stream);
        }
    }
 
    public static void writeByteObject(Byte value, DataOutputStream stream) throws IOException {
        stream.writeByte(OBJECT_BYTE_TYPE);
        stream.writeByte(value.byteValue());
    }
    
    public static void writeIntegerObject(Integer value, DataOutputStream stream) throws IOException {
        stream.writeByte(OBJECT_INTEGER_TYPE);
        stream.writeInt(value.intValue());
    }

    public static void writeLongObject(Long value, DataOutputStream stream) throws IOException {
        stream.writeByte(OBJECT_LONG_TYPE);
        stream.writeLong(value.longValue());
    }
    
    public static void writeStringObject(String value, DataOutputStream stream) throws IOException {
        stream.writeByte(OBJECT_STRING_TYPE);
        // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
        stream.writeUTF(value);
    }
    
    public static void writeByteArray(byte[] value, DataOutputStream stream) throws IOException {
        stream.writeByte(OBJECT_BYTE_ARRAY_TYPE);
        // A 4-byte signed length followed by the raw bytes; readObject rejects a negative length.
        stream.writeInt(value.length);
        stream.write(value, 0, value.length);
    }
    
    public static void writeLongAsInt(long value, DataOutputStream stream) throws IOException {
        stream.writeByte(OBJECT_BYTE_ARRAY_TYPE);
        stream.writeInt((int) value);
    }

    public static void writeVector(Vector vector, DataOutputStream stream) throws IOException {
        stream.writeByte(OBJECT_VECTOR_TYPE);
        // The count is written in 16 bits and read back unsigned, so only 0 to 65535 elements
        // round-trip.
        stream.writeShort((short) vector.size());
        for (int i = 0; i < vector.size(); ++i) {
            // Elements go through writeObject, so nested vectors and hashtables are written
            // recursively.
            writeObject(vector.elementAt(i), stream);
        }
    }

    public static void writeHashtable(Hashtable hashtable, DataOutputStream stream) throws IOException {
        stream.writeByte(OBJECT_HASHTABLE_TYPE);
        // Same 16-bit entry count; each entry is written as key then value.
        stream.writeShort((short) hashtable.size());
        Enumeration enumeration = hashtable.keys();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Object element = hashtable.get(key);
            writeObject(key, stream);
            if (element != null) {
                writeObject(element, stream);
            } else {
                writeClassType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, stream);
            }
        }
    }
    
    public static void writeClassType(Class writeClass, DataOutputStream stream) throws IOException {
        // Type codes are looked up by class name; an unregistered class logs an error and writes
        // no byte.
        Byte type = (Byte) typeCodes.get(writeClass.getName());
        
        if (type == null) {
            Log.error("Unknown type for null found:" + writeClass.getName());
        } else {
            // Write the type.
            stream.writeByte(type.byteValue());
        }
    }
    
    /**
     * Generic object reader.
     * 
     * @param stream Data to read from
     * @return The object read, or null for unknown types
     */
    public static Object readObject(DataInputStream stream) throws IOException {
        // Read unsigned then cast, so bytes 128 and 129 arrive as -128 and -127 and read back as
        // null.
        byte type = (byte) stream.readUnsignedByte();
        
        switch (type) {
            case -128:
            case -127:
                return null;
            case BOOLEAN_FALSE_TYPE:
                return new Boolean(false);
            case BOOLEAN_TRUE_TYPE:
                return new Boolean(true);
            case OBJECT_BYTE_TYPE:
                return new Byte(stream.readByte());
            case OBJECT_INTEGER_TYPE:
                return new Integer(stream.readInt());
            case OBJECT_LONG_TYPE:
                return new Long(stream.readLong());
            case OBJECT_FLOAT_TYPE:
                return new Float(stream.readFloat());
            case OBJECT_DOUBLE_TYPE:
                return new Double(stream.readDouble());
            case OBJECT_CHARACTER_TYPE:
                return new Character(stream.readChar());
            case OBJECT_STRING_TYPE:
                return new String(stream.readUTF());
            case OBJECT_BYTE_ARRAY_TYPE:
                int length = stream.readInt();
                // A negative length is rejected before any allocation.
                if (length < 0) {
                    throw new IOException("Invalid byte array length: " + length);
                }
                // The buffer starts at no more than 1 KB and doubles as data arrives, capped at
                // the declared length, so a large length is not allocated up front; e.g. 5000
                // grows 1024, 2048, 4096, 5000.
                byte[] array = new byte[Math.min(length, 1024)];
                int bytesRead, offset = 0;
                while (offset < length) {
                    if (offset == array.length) {
                        byte[] grown = new byte[(int) Math.min((long) length, 2L * array.length)];
                        System.arraycopy(array, 0, grown, 0, offset);
                        array = grown;
                    }
                    bytesRead = stream.read(array, offset, array.length - offset);
                    // On early end of stream, the array is returned at its current size with
                    // unread bytes left zero.
                    if (bytesRead == -1) {
                        Log.error("EOF reached when reading an byte array");
                        break;
                    }
                    offset += bytesRead;
                }
                return array;
            case OBJECT_VECTOR_TYPE:
                int vLength = stream.readUnsignedShort();
                Vector vector = new Vector();
                for (int i = 0; i < vLength; ++i) {
                    vector.addElement(readObject(stream));
                }
                return vector;
            case OBJECT_HASHTABLE_TYPE:
                int hLength = stream.readUnsignedShort();
                Hashtable hashtable = new Hashtable();
                for (int i = 0; i < hLength; ++i) {
                    // Java evaluates arguments left to right, so the key is read before its value,
                    // matching the write order.
                    hashtable.put(readObject(stream), readObject(stream));
                }
                return hashtable;
            default:
                // Unknown type bytes read as null without consuming any payload.
                return null;
        }
    }
    
    /**
     * Loads a class.
     * 
     * @param className Name of the class to load.
     * @return Class that was loaded.
     * @throws NoClassDefFoundError Thrown if the class wasn't found.
     */
    static Class loadClass(String className) {
        try {
            // A missing class is rethrown as an Error, so callers declare no checked exception.
            return Class.forName(className);
        } catch (ClassNotFoundException error) {
            // Not a defined object.
            throw new NoClassDefFoundError(error.getMessage());
        }
    }
    
    /** Cached class reference. */
    static Class booleanClass;
    
    /** Cached class reference. */
    static Class byteClass;
    
    /** Cached class reference. */
    static Class integerClass;
    
    /** Cached class reference. */
    static Class longClass;
    
    /** Cached class reference. */
    static Class floatClass;
    
    /** Cached class reference. */
    static Class doubleClass;
    
    /** Cached class reference. */
    static Class characterClass;
    
    /** Cached class reference. */
    static Class stringClass;
    
    /** Cached class reference. */
    static Class byteArrayClass;
    
    /** Cached class reference. */
    static Class vectorClass;
    
    /** Cached class reference. */
    static Class hashtableClass;
}
