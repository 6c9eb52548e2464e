/*
 * Extracts the embedded EXIF thumbnail from a JPEG stream. extract walks the JPEG segment markers
 * from SOI, skips each segment by its length, and stops at the first Exif APP1 segment, which it
 * reads whole. It then passes that segment to readThumbnail with the TIFF header at offset 6.
 * readThumbnail follows the IFD0 next-pointer to IFD1 and copies out the bytes named by the offset
 * and length tags. Every multi-byte TIFF field is read through read, which checks the bounds
 * against the segment and applies the byte order.
 */
package com.nokia.imageexchange.client;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF thumbnail of a JPEG file.
 */
final class ThumbnailExtractor {

    /**
     * Reads the JPEG markers up to SOS and returns the thumbnail of the EXIF
     * APP1 segment (IFD1 tags 0x0201 and 0x0202).
     *
     * @param in the JPEG file, read up to the EXIF segment at most.
     *
     * @return the thumbnail JPEG bytes, or null if the file has none.
     *
     * @throws ClientException if the data is not a well-formed JPEG header.
     */
    static byte[] extract(InputStream in) throws IOException, ClientException {
        // DataInputStream reads big-endian, which is the byte order of JPEG marker lengths. An EOF
        // anywhere in the loop is turned into a ClientException by the catch at the end.
        DataInputStream dis = new DataInputStream(in);
        try {
            if (dis.readUnsignedShort() != 0xFFD8) {
                throw new ClientException("Not a JPEG file");
            }
            while (true) {
                if (dis.readUnsignedByte() != 0xFF) {
                    throw new ClientException("JPEG marker expected");
                }
                int marker = dis.readUnsignedByte();
                // Extra 0xFF fill bytes before a marker code are skipped.
                while (marker == 0xFF) {
                    marker = dis.readUnsignedByte();
                }
                // If SOS or EOI comes before an Exif APP1 segment, the method returns null there,
                // so the compressed scan data is never read.
                if (marker == 0xDA || marker == 0xD9) {
                    return null;
                }
                // TEM and RST0 to RST7 are standalone markers with no length field.
                if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                    continue;
                }
                // The length field counts its own two bytes, so 0x0010 gives 14 payload bytes; a
                // field of 0 or 1 gives a negative length.
                int length = dis.readUnsignedShort() - 2;
                if (length < 0) {
                    throw new ClientException("Bad JPEG segment length");
                }
                // An APP1 segment is read whole so its header can be checked. If it is not Exif,
                // its payload has already been consumed and the loop goes on to the next marker.
                // An APP1 shorter than 6 bytes is skipped in the else branch.
                if (marker == 0xE1 && length >= 6) {
                    byte[] segment = new byte[length];
                    dis.readFully(segment);
                    if (segment[0] == 'E' && segment[1] == 'x' && segment[2] == 'i'
                            && segment[3] == 'f' && segment[4] == 0 && segment[5] == 0) {
                        return readThumbnail(segment, 6);
                    }
                } else {
                    while (length > 0) {
                        // skipBytes may skip fewer bytes than asked, even none. Reading one byte
                        // then forces progress or raises EOFException at the end of the stream, so
                        // the loop cannot spin forever.
                        length -= dis.skipBytes(length);
                        if (length > 0) {
                            dis.readUnsignedByte();
                            length--;
                        }
                    }
                }
            }
        } catch (EOFException e) {
            throw new ClientException("Truncated JPEG file");
        }
    }

    /**
     * Follows IFD0 to IFD1 in the TIFF data starting at base.
     */
    private static byte[] readThumbnail(byte[] data, int base)
            throws ClientException {
        if (data.length < base + 8) {
            throw new ClientException("Bad TIFF header");
        }
        boolean littleEndian;
        if (data[base] == 'I' && data[base + 1] == 'I') {
            littleEndian = true;
        } else if (data[base] == 'M' && data[base + 1] == 'M') {
            littleEndian = false;
        } else {
            throw new ClientException("Bad TIFF byte order");
        }
        if (read(data, base, 2, 2, littleEndian) != 42) {
            throw new ClientException("Bad TIFF header");
        }

        // All TIFF offsets are relative to base, the start of the TIFF header; read adds base
        // itself.
        int ifd0 = read(data, base, 4, 4, littleEndian);
        int entries = read(data, base, ifd0, 2, littleEndian);
        // Each IFD holds a 2-byte count, then 12-byte entries, then the 4-byte offset of the next
        // IFD. For example, ifd0 = 8 with 10 entries reads the IFD1 pointer at 8 + 2 + 120 = 130.
        int ifd1 = read(data, base, ifd0 + 2 + entries * 12, 4, littleEndian);
        if (ifd1 == 0) {
            return null;
        }

        int offset = -1;
        int length = -1;
        entries = read(data, base, ifd1, 2, littleEndian);
        for (int i = 0; i < entries; i++) {
            int entry = ifd1 + 2 + i * 12;
            int tag = read(data, base, entry, 2, littleEndian);
            if (tag == 0x0201) {
                // The 4-byte value field sits at entry + 8, after the tag, the type and the count.
                offset = read(data, base, entry + 8, 4, littleEndian);
            } else if (tag == 0x0202) {
                length = read(data, base, entry + 8, 4, littleEndian);
            }
        }
        // If either tag is missing, or read returned a negative value because the top bit of the
        // field was set, the result is null.
        if (offset < 0 || length <= 0) {
            return null;
        }
        // The check is written as a subtraction so that base + offset + length cannot overflow an
        // int.
        if (offset > data.length - base - length) {
            throw new ClientException("EXIF thumbnail outside APP1 segment");
        }

        byte[] thumbnail = new byte[length];
        System.arraycopy(data, base + offset, thumbnail, 0, length);
        return thumbnail;
    }

    /**
     * Reads an unsigned 2-byte or 4-byte TIFF value at base + pos.
     */
    private static int read(byte[] data, int base, int pos, int size,
            boolean littleEndian) throws ClientException {
        // pos can be negative when an earlier 4-byte field had its top bit set. The subtraction
        // form keeps the check clear of int overflow.
        if (pos < 0 || pos > data.length - base - size) {
            throw new ClientException("EXIF offset outside APP1 segment");
        }
        int value = 0;
        for (int i = 0; i < size; i++) {
            // In little-endian data the highest byte is taken first. The magic bytes II 2A 00 at
            // pos 2 read 0x00 and then 0x2A, and MM 00 2A read the same two bytes in the other
            // order; both give 42.
            int b = data[base + pos + (littleEndian ? size - 1 - i : i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
