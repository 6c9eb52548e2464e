/*
 * Maps fully qualified class names, as returned by Class.getName(), to one-byte type codes. For
 * example, "java.lang.Integer" gives -125 and byte[] is keyed as "[B".
 */
package com.nokia.imageexchange.client;

import java.util.Hashtable;

/** Table to contain Java data type codes */
final class TypeCodeTable extends Hashtable {

    /** The table is initialized for 11 types */
    TypeCodeTable() {
        // Each value is a boxed Byte, so a lookup returns an Object that must be cast back to
        // Byte.
        put(Boolean.class.getName(), new Byte( (byte) -128 ) );
        put(Byte.class.getName(), new Byte( (byte) -126 ) );
        put(Integer.class.getName(), new Byte( (byte) -125 ) );
        put(Long.class.getName(), new Byte( (byte) -124 ) );
        put(Float.class.getName(), new Byte( (byte) -123 ) );
        put(Double.class.getName(), new Byte( (byte) -122 ) );
        put(Character.class.getName(), new Byte( (byte) -121 ) );
        put(String.class.getName(), new Byte( (byte) -120 ) );
        put(byte[].class.getName(), new Byte( (byte) -119 ) );
        put(java.util.Vector.class.getName(), new Byte( (byte) -118 ) );
        put(Hashtable.class.getName(), new Byte( (byte) -117 ) );
    }
}
