/*
 * Builds small JPEGs with ImageIO, inserts hand-made Exif APP1 segments holding TIFF structures in
 * either byte order, and feeds them to ThumbnailExtractor.extract through byte streams. The
 * thumbnail stored in IFD1 must come back byte for byte, a file without IFD1 or without Exif gives
 * null, and malformed input must raise ClientException. jpeg, withExif and tiff are
 * package-visible so other tests can build photos with them.
 */
package com.nokia.imageexchange.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ThumbnailExtractorTest {

    /**
     * An 8 by 6 thumbnail inside a 64 by 48 image.
     */
    private static final byte[] THUMBNAIL = jpeg(8, 6);
    private static final byte[] IMAGE = jpeg(64, 48);

    @Test
    public void findsThumbnailInBothByteOrders() throws Exception {
        assertArrayEquals(THUMBNAIL, extract(withExif(tiff(true, true))));
        assertArrayEquals(THUMBNAIL, extract(withExif(tiff(false, true))));
    }

    @Test
    public void returnsNullWithoutThumbnailAndStopsAtScan() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(IMAGE);
        assertNull(ThumbnailExtractor.extract(in));
        // Bytes remain unread, so extract returned before reaching the end of the stream.
        assertTrue("image data was read", in.available() > 0);
        assertNull(extract(withExif(tiff(true, false))));
    }

    @Test
    public void rejectsMalformedData() throws Exception {
        byte[] badOrder = tiff(false, true);
        badOrder[0] = 'X';
        byte[] badMagic = tiff(false, true);
        // In big-endian order the magic 42 sits in bytes 2 and 3 with the low byte last, so this
        // makes it 43.
        badMagic[3] = 43;
        byte[] exif = withExif(tiff(true, true));
        byte[][] malformed = {
            "GIF89a not a JPEG".getBytes("US-ASCII"),
            withExif(badOrder),
            withExif(badMagic),
            copy(exif, 40),
            copy(IMAGE, 10),
        };
        for (int i = 0; i < malformed.length; i++) {
            try {
                extract(malformed[i]);
                fail("case " + i + " accepted");
            } catch (ClientException expected) {
            }
        }
    }

    private static byte[] extract(byte[] file) throws Exception {
        return ThumbnailExtractor.extract(new ByteArrayInputStream(file));
    }

    /**
     * A black image with one coloured centre pixel. Checked exceptions are wrapped so the helper
     * can initialise the static fields above.
     */
    static byte[] jpeg(int width, int height) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            image.setRGB(width / 2, height / 2, 0xFF8040);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpeg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** IMAGE with an APP1 "Exif" segment holding tiff, placed after the JFIF APP0 segment. */
    private static byte[] withExif(byte[] tiff) {
        return withExif(IMAGE, tiff);
    }

    static byte[] withExif(byte[] image, byte[] tiff) {
        // Shadows the field, so the image used below is the argument.
        final byte[] IMAGE = image;
        // Skips SOI and the APP0 marker, 4 bytes, then adds the big-endian APP0 length, which
        // counts its own two bytes: a length of 16 gives app0End 20.
        int app0End = 4 + ((IMAGE[4] & 0xFF) << 8 | IMAGE[5] & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(IMAGE, 0, app0End);
        out.write(0xFF);
        out.write(0xE1);
        // The APP1 length covers its two length bytes and the six Exif header bytes plus the TIFF;
        // write(int) keeps only the low byte.
        out.write((tiff.length + 8) >> 8);
        out.write(tiff.length + 8);
        out.write(new byte[] {'E', 'x', 'i', 'f', 0, 0}, 0, 6);
        out.write(tiff, 0, tiff.length);
        out.write(IMAGE, app0End, IMAGE.length - app0End);
        return out.toByteArray();
    }

    /**
     * TIFF header, IFD0 with one entry and, if wanted, IFD1 with the
     * thumbnail offset and length, followed by THUMBNAIL.
     */
    private static byte[] tiff(boolean littleEndian, boolean withIfd1) {
        return tiff(littleEndian, withIfd1, THUMBNAIL);
    }

    static byte[] tiff(boolean littleEndian, boolean withIfd1, byte[] THUMBNAIL) {
        Tiff t = new Tiff(littleEndian);
        t.write(littleEndian ? 'I' : 'M', 1);
        t.write(littleEndian ? 'I' : 'M', 1);
        t.write(42, 2);
        t.write(8, 4);
        // IFD0 at 8: Orientation = 1
        t.write(1, 2);
        t.write(0x0112, 2);
        t.write(3, 2);
        t.write(1, 4);
        t.write(1, 4);
        // IFD0 holds a 2-byte count, one 12-byte entry and this 4-byte link, so IFD1 starts at 8 +
        // 2 + 12 + 4 = 26; 0 ends the chain.
        t.write(withIfd1 ? 26 : 0, 4);
        if (withIfd1) {
            // IFD1 at 26, thumbnail at 26 + 2 + 24 + 4 = 56
            t.write(2, 2);
            // JPEG interchange format offset and length tags, both LONG, pointing at the thumbnail
            // appended below.
            t.write(0x0201, 2);
            t.write(4, 2);
            t.write(1, 4);
            t.write(56, 4);
            t.write(0x0202, 2);
            t.write(4, 2);
            t.write(1, 4);
            t.write(THUMBNAIL.length, 4);
            t.write(0, 4);
            t.out.write(THUMBNAIL, 0, THUMBNAIL.length);
        }
        return t.out.toByteArray();
    }

    private static byte[] copy(byte[] data, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, 0, part, 0, length);
        return part;
    }

    private static final class Tiff {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final boolean littleEndian;

        Tiff(boolean littleEndian) {
            this.littleEndian = littleEndian;
        }

        /**
         * Writes the lowest size bytes of value in the chosen order: 42 with size 2 gives 2A 00
         * little-endian and 00 2A big-endian.
         */
        void write(int value, int size) {
            for (int i = 0; i < size; i++) {
                int shift = 8 * (littleEndian ? i : size - 1 - i);
                out.write(value >> shift);
            }
        }
    }
}
