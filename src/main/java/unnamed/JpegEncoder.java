/*
 * Writes an image as a JPEG stream. The constructor builds a Frame from the Image, then a Dct with
 * the quality setting, then a Huffman with the frame size. encode writes the start marker, a fixed
 * 18-byte header, a comment holding frame.name, two quantization tables, the frame header, four
 * Huffman tables and the scan header. writeScan then emits the coded blocks and encode adds the
 * end marker. Every I/O failure is rethrown as a RuntimeException carrying the IOException
 * message.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class JpegEncoder
{
    /**
     * Maps zigzag position k to a row-major index in an 8×8 block; for example k=2 gives 8, which
     * is row 1, column 0. It orders both the quantization-table bytes and the AC coefficients as
     * they are coded.
     */
    public static int[] zigzag = {0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};
    /**
     * Wraps the caller's stream; encode flushes it but never closes it.
     */
    private DataOutputStream out;
    private int quality;
    private int width;
    private int height;
    private Dct dct;
    private Huffman huffman;
    private Frame frame;


    /**
     * Frame must be built first because width and height are read from it, and Huffman is then
     * given those values.
     */
    public JpegEncoder(Image image, int quality, OutputStream outputStream)
    {
        this.quality = quality;
        this.frame = new Frame(this, image);
        this.width = this.frame.width;
        this.height = this.frame.height;
        this.out = new DataOutputStream(outputStream);
        this.dct = new Dct(this, this.quality);
        this.huffman = new Huffman(this, this.width, this.height);
    }

    /**
     * Segments go out in a fixed order, each through writeSegment, which takes its output length
     * from bytes 2 and 3 of the array rather than from the array size.
     */
    public final void encode()
    {
        writeMarker(new byte[]
                {(byte) 0xFF, (byte) 0xD8}, this.out);

        // Fixed 18-byte header segment: its length field is 16, so writeSegment emits 16 + 2 = 18
        // bytes, the whole array.
        byte[] segment = new byte[18];
        segment[0] = -1;
        segment[1] = -32;
        segment[2] = 0;
        segment[3] = 16;
        segment[4] = 74;
        segment[5] = 70;
        segment[6] = 73;
        segment[7] = 70;
        segment[8] = 0;
        segment[9] = 1;
        segment[10] = 0;
        segment[11] = 0;
        segment[12] = 0;
        segment[13] = 1;
        segment[14] = 0;
        segment[15] = 1;
        segment[16] = 0;
        segment[17] = 0;
        writeSegment(segment, this.out);
        int pos = 0;
        // The length field counts itself but not the 2 marker bytes, hence commentLength + 2; a
        // 5-character name gives length 7 and 9 bytes written.
        int commentLength = this.frame.name.length();
        segment = new byte[4 + commentLength];
        segment[pos++] = -1;
        segment[pos++] = -2;
        segment[pos++] = (byte) ((commentLength + 2) >> 8);
        segment[pos++] = (byte) (commentLength + 2);
        // Copies name.length() bytes from the encoded name, so the segment size follows the
        // character count.
        System.arraycopy(this.frame.name.getBytes(), 0, segment, 4, this.frame.name.length());
        writeSegment(segment, this.out);
        // 4 header bytes plus, for each of two tables, one id byte and 64 values: 4 + 2 × 65 =
        // 134; the byte −124 is 132 unsigned, the length without the marker.
        segment = new byte[134];
        pos = 0;
        segment[pos++] = -1;
        segment[pos++] = -37;
        segment[pos++] = 0;
        segment[pos++] = -124;

        for (int table = 0; table < 2; ++table)
        {
            int[] quantTable = (int[]) this.dct.quantTables[table];
            segment[pos++] = (byte) (table + 0);

            for (int k = 0; k < 64; ++k)
            {
                // Table entries are held row-major and written in zigzag order, each cast to a
                // single byte.
                segment[pos++] = (byte) quantTable[zigzag[k]];
            }
        }

        writeSegment(segment, this.out);
        // Frame header sized for three components: 10 fixed bytes plus 3 per component gives 19,
        // matching length 17 + 2.
        segment = new byte[19];
        segment[0] = -1;
        segment[1] = -64;
        segment[2] = 0;
        segment[3] = 17;
        segment[4] = (byte) this.frame.precision;
        // Height and width are written big-endian as two bytes each; a width of 300 becomes 1 and
        // 44.
        segment[5] = (byte) (this.frame.height >> 8);
        segment[6] = (byte) this.frame.height;
        segment[7] = (byte) (this.frame.width >> 8);
        segment[8] = (byte) this.frame.width;
        segment[9] = (byte) this.frame.componentCount;
        pos = 10;

        // The loop bound is read back from segment[9], the component count just stored as a byte.
        for (int component = 0; component < segment[9]; ++component)
        {
            segment[pos++] = (byte) this.frame.componentIds[component];
            // Horizontal factor in the high nibble, vertical in the low; factors 2 and 1 give 33.
            segment[pos++] = (byte) ((this.frame.horizontalSampling[component] << 4)
                    + this.frame.verticalSampling[component]);
            segment[pos++] = (byte) this.frame.quantTableIds[component];
        }

        writeSegment(segment, this.out);
        // pos starts past the 4-byte marker-and-length prefix and tracks the total segment size as
        // tables are appended.
        pos = 4;
        byte[] counts = new byte[17];
        segment = new byte[4];
        segment[0] = -1;
        segment[1] = -60;

        // append the four Huffman tables one after another
        for (int table = 0; table < 4; ++table)
        {
            int valueCount = 0;
            int start = pos;
            // counts holds 17 bytes per table: entry 0 of the lengths array is copied first, then
            // entries 1 to 16 are copied and summed into valueCount, the number of values that
            // follow. pos++ - start indexes counts from 0 while pos advances over the whole
            // segment.
            counts[pos++ - start] = (byte) ((int[]) this.huffman.lengths.elementAt(table))[0];

            for (int k = 1; k < 17; ++k)
            {
                counts[pos++ - start] = (byte) ((int[]) this.huffman.lengths.elementAt(table))[k];
                valueCount += ((int[]) this.huffman.lengths.elementAt(table))[k];
            }

            int valuesStart = pos;
            byte[] tableValues = new byte[valueCount];

            for (int k = 0; k < valueCount; ++k)
            {
                tableValues[pos++ - valuesStart] = (byte) ((int[]) this.huffman.values.elementAt(table))[k];
            }

            // The segment is regrown to pos bytes for each table, copying the prefix so far, then
            // the 17 count bytes, then the values; a first table with 12 values grows it from 4 to
            // 4 + 17 + 12 = 33 bytes.
            byte[] grown = new byte[pos];
            System.arraycopy(segment, 0, grown, 0, start);
            System.arraycopy(counts, 0, grown, start, 17);
            System.arraycopy(tableValues, 0, grown, start + 17, valueCount);
            segment = grown;
        }

        // The length is filled in only after all four tables are appended, as the final pos minus
        // the 2 marker bytes.
        segment[2] = (byte) (pos - 2 >> 8);
        segment[3] = (byte) (pos - 2);
        writeSegment(segment, this.out);
        // Scan header for three components: 5 leading bytes, 2 per component and 3 trailing bytes
        // make 14, matching length 12 + 2.
        segment = new byte[14];
        pos = 0;
        segment[pos++] = -1;
        segment[pos++] = -38;
        segment[pos++] = 0;
        segment[pos++] = 12;
        segment[pos++] = (byte) this.frame.componentCount;

        for (int component = 0; component < segment[4]; ++component)
        {
            segment[pos++] = (byte) this.frame.componentIds[component];
            // DC table id in the high nibble, AC table id in the low; writeScan uses the same ids
            // to pick from dcCodes and acCodes.
            segment[pos++] = (byte) ((this.frame.dcTableIds[component] << 4)
                    + this.frame.acTableIds[component]);
        }

        // Spectral selection runs from 0 to frame.spectralEnd; the last byte is written as 0.
        segment[pos++] = 0;
        segment[pos++] = (byte) this.frame.spectralEnd;
        segment[pos] = 0;
        writeSegment(segment, this.out);
        // Scan data follows the header directly, and the end marker is written only after
        // writeScan has drained the Huffman bit buffer.
        this.writeScan(this.out);
        writeMarker(new byte[]
                {(byte) 0xFF, (byte) 0xD9}, this.out);

        // Pushes buffered bytes through to the caller's stream; closing it is left to the caller.
        try
        {
            this.out.flush();
        }
        catch (IOException e)
        {
            throw new RuntimeException("IO Error: " + e.getMessage());
        }

    }

    /**
     * Walks the image in 8×8 blocks, one row of blocks at a time, and for each block position and
     * component codes verticalSampling × horizontalSampling blocks. lastDc holds the previous
     * quantized DC per component, starting at 0, so that each DC is coded as a difference.
     */
    private void writeScan(DataOutputStream outPut)
    {
        float[][] block = new float[8][8];
        int[] lastDc = new int[this.frame.componentCount];
        int paddedHeight = this.height;
        int paddedWidth = this.width;
        int blocks;
        int rounded;

        // A height not divisible by 8 is rounded up to the next multiple: 100 gives floor(12.5) +
        // 1 = 13 blocks, so 104.
        if (this.height % 8 != 0)
        {
            blocks = (int) (Math.floor(this.height / 8.0) + 1.0);
            rounded = blocks << 3;
            paddedHeight = rounded;
        }

        if (this.width % 8 != 0)
        {
            blocks = (int) (Math.floor(this.width / 8.0) + 1.0);
            rounded = blocks << 3;
            paddedWidth = rounded;
        }

        // Each bound is then reduced to the smallest of itself and every component's rowCounts or
        // colCounts entry; blockRow and blockCol count blocks, and each step moves 8 pixels.
        for (int component = 0; component < this.frame.componentCount; ++component)
        {
            paddedHeight = Math.min(paddedHeight, this.frame.rowCounts[component]);
            paddedWidth = Math.min(paddedWidth, this.frame.colCounts[component]);
        }

        // Frame keeps only rowsPerBatch pixel rows in its planes at a time, so the first batch
        // starting at row 0 is loaded before any block is read.
        int rowsPerBatch = this.frame.rowsPerBatch;
        int batchStart = 0;
        this.frame.loadRows(0);

        for (int blockRow = 0; blockRow < paddedHeight; ++blockRow)
        {
            int rowOffset = blockRow << 3;

            // load the next batch of rows once the current one is used up
            if (rowOffset >= batchStart + rowsPerBatch)
            {
                // With rowsPerBatch 16, blockRow 2 gives rowOffset 16, which reaches 0 + 16, so
                // rows from 16 are loaded and batchStart moves to 16.
                batchStart = rowOffset;
                this.frame.loadRows(rowOffset);
            }

            for (int blockCol = 0; blockCol < paddedWidth; ++blockCol)
            {
                int colOffset = blockCol << 3;

                for (int component = 0; component < this.frame.componentCount; ++component)
                {
                    float[][] plane = (float[][]) this.frame.planes[component];

                    for (int v = 0; v < this.frame.verticalSampling[component]; ++v)
                    {
                        for (int h = 0; h < this.frame.horizontalSampling[component]; ++h)
                        {
                            int hOffset = h << 3;
                            int vOffset = v << 3;

                            for (int y = 0; y < 8; ++y)
                            {
                                for (int x = 0; x < 8; ++x)
                                {
                                    // Rows are indexed relative to batchStart because the plane
                                    // holds only the current batch, so rowOffset − batchStart +
                                    // vOffset + 7 has to stay within the loaded rows.
                                    int sourceRow = rowOffset - batchStart + vOffset + y;
                                    int sourceCol = colOffset + hOffset + x;
                                    block[y][x] = plane[sourceRow][sourceCol];
                                }
                            }

                            // The array size comes from dct.blockSize, while the loops here are
                            // fixed at 8.
                            double[][] coeffs = new double[this.dct.blockSize][this.dct.blockSize];

                            for (int y = 0; y < 8; ++y)
                            {
                                for (int x = 0; x < 8; ++x)
                                {
                                    // Subtracting 128 centres 0–255 samples on zero, giving −128
                                    // to 127, before the transform.
                                    coeffs[y][x] = (double) block[y][x] - 128.0D;
                                }
                            }

                            // forward DCT, rows then columns
                            for (int y = 0; y < 8; ++y)
                            {
                                // An 8-point fast DCT runs in place on each row. Sums and
                                // differences of mirrored pairs feed an even part that yields
                                // indices 0, 4, 2, 6 and an odd part that yields 5, 3, 1, 7. No
                                // normalizing factor is applied here.
                                double tmp0 = coeffs[y][0] + coeffs[y][7];
                                double tmp7 = coeffs[y][0] - coeffs[y][7];
                                double tmp1 = coeffs[y][1] + coeffs[y][6];
                                double tmp6 = coeffs[y][1] - coeffs[y][6];
                                double tmp2 = coeffs[y][2] + coeffs[y][5];
                                double tmp5 = coeffs[y][2] - coeffs[y][5];
                                double tmp3 = coeffs[y][3] + coeffs[y][4];
                                double tmp4 = coeffs[y][3] - coeffs[y][4];
                                double tmp10 = tmp0 + tmp3;
                                double tmp13 = tmp0 - tmp3;
                                double tmp11 = tmp1 + tmp2;
                                double tmp12 = tmp1 - tmp2;
                                coeffs[y][0] = tmp10 + tmp11;
                                coeffs[y][4] = tmp10 - tmp11;
                                double z1 = (tmp12 + tmp13) * 0.707106781D;
                                coeffs[y][2] = tmp13 + z1;
                                coeffs[y][6] = tmp13 - z1;
                                double sum45 = tmp4 + tmp5;
                                double sum56 = tmp5 + tmp6;
                                double sum67 = tmp6 + tmp7;
                                double z5 = (sum45 - sum67) * 0.382683433D;
                                double z2 = sum45 * 0.5411961D + z5;
                                double z4 = sum67 * 1.306562965D + z5;
                                double z3 = sum56 * 0.707106781D;
                                double z11 = tmp7 + z3;
                                double z13 = tmp7 - z3;
                                coeffs[y][5] = z13 + z2;
                                coeffs[y][3] = z13 - z2;
                                coeffs[y][1] = z11 + z4;
                                coeffs[y][7] = z11 - z4;
                            }

                            // The same butterfly runs down each column on the row results,
                            // completing the two-dimensional transform.
                            for (int x = 0; x < 8; ++x)
                            {
                                double tmp0 = coeffs[0][x] + coeffs[7][x];
                                double tmp7 = coeffs[0][x] - coeffs[7][x];
                                double tmp1 = coeffs[1][x] + coeffs[6][x];
                                double tmp6 = coeffs[1][x] - coeffs[6][x];
                                double tmp2 = coeffs[2][x] + coeffs[5][x];
                                double tmp5 = coeffs[2][x] - coeffs[5][x];
                                double tmp3 = coeffs[3][x] + coeffs[4][x];
                                double tmp4 = coeffs[3][x] - coeffs[4][x];
                                double tmp10 = tmp0 + tmp3;
                                double tmp13 = tmp0 - tmp3;
                                double tmp11 = tmp1 + tmp2;
                                double tmp12 = tmp1 - tmp2;
                                coeffs[0][x] = tmp10 + tmp11;
                                coeffs[4][x] = tmp10 - tmp11;
                                double z1 = (tmp12 + tmp13) * 0.707106781D;
                                coeffs[2][x] = tmp13 + z1;
                                coeffs[6][x] = tmp13 - z1;
                                double sum45 = tmp4 + tmp5;
                                double sum56 = tmp5 + tmp6;
                                double sum67 = tmp6 + tmp7;
                                double z5 = (sum45 - sum67) * 0.382683433D;
                                double z2 = sum45 * 0.5411961D + z5;
                                double z4 = sum67 * 1.306562965D + z5;
                                double z3 = sum56 * 0.707106781D;
                                double z11 = tmp7 + z3;
                                double z13 = tmp7 - z3;
                                coeffs[5][x] = z13 + z2;
                                coeffs[3][x] = z13 - z2;
                                coeffs[1][x] = z11 + z4;
                                coeffs[7][x] = z11 - z4;
                            }

                            // The result is indexed row-major below: element 0 is taken as the DC
                            // value and the rest are read through zigzag.
                            int[] quantized = this.dct.quantize(coeffs, this.frame.quantTableIds[component]);

                            // Huffman-code the DC difference, then the AC coefficients as run/size pairs
                            Huffman encoder = this.huffman;
                            int dcTable = this.frame.dcTableIds[component];
                            int acTable = this.frame.acTableIds[component];
                            // For a negative difference the bits written are diff − 1, whose low
                            // bits form the ones' complement. For diff = −5, magnitude 5 shifts to
                            // 2, 1, 0, so size is 3, and −6 has low three bits 010.
                            int diff = quantized[0] - lastDc[component];
                            int diffBits = diff;
                            int magnitude = diff;

                            if (diff < 0)
                            {
                                magnitude = -magnitude;
                                --diffBits;
                            }

                            int size;
                            for (size = 0; magnitude != 0; ++size)
                            {
                                magnitude >>= 1;
                            }

                            // Each code-table row pairs the bits to write, entry 0, with their
                            // count, entry 1, matching the value-then-size order of the writeBits
                            // call after it.
                            encoder.writeBits(outPut, ((int[][]) encoder.dcCodes[dcTable])[size][0], ((int[][]) encoder.dcCodes[dcTable])[size][1]);

                            // A zero difference has size 0 and writes only its code, with no extra
                            // bits.
                            if (size != 0)
                            {
                                encoder.writeBits(outPut, diffBits, size);
                            }

                            // run counts zero coefficients since the last nonzero AC coefficient,
                            // in zigzag order.
                            int run = 0;

                            for (int k = 1; k < 64; ++k)
                            {
                                int value = quantized[JpegEncoder.zigzag[k]];

                                if (value == 0)
                                {
                                    ++run;
                                }
                                else
                                {
                                    // The run goes into a 4-bit nibble, so runs above 15 are cut
                                    // by emitting symbol 240 (run 15, size 0 in the formula below)
                                    // per 16 zeros; a run of 20 emits it once and leaves 4.
                                    for (; run > 15; run -= 16)
                                    {
                                        encoder.writeBits(outPut, ((int[][]) encoder.acCodes[acTable])[240][0], ((int[][]) encoder.acCodes[acTable])[240][1]);
                                    }

                                    int valueBits = value;

                                    if (value < 0)
                                    {
                                        value = -value;
                                        --valueBits;
                                    }

                                    // valueSize counts significant bits: value 5 shifts to 2, 1,
                                    // 0, giving 3; value is nonzero here, so the size is at least
                                    // 1.
                                    int valueSize = 1;
                                    while ((value >>= 1) != 0)
                                    {
                                        ++valueSize;
                                    }

                                    // The symbol packs the run into the high nibble and the size
                                    // into the low; run 4 with size 3 gives 67.
                                    int symbol = (run << 4) + valueSize;
                                    encoder.writeBits(outPut, ((int[][]) encoder.acCodes[acTable])[symbol][0], ((int[][]) encoder.acCodes[acTable])[symbol][1]);
                                    encoder.writeBits(outPut, valueBits, valueSize);
                                    run = 0;
                                }
                            }

                            // Trailing zeros are closed with symbol 0; a block whose last
                            // coefficient is nonzero ends without it.
                            if (run > 0)
                            {
                                encoder.writeBits(outPut, ((int[][]) encoder.acCodes[acTable])[0][0], ((int[][]) encoder.acCodes[acTable])[0][1]);
                            }

                            // Stored after the block so the next block of this component is coded
                            // relative to it.
                            lastDc[component] = quantized[0];
                        }
                    }
                }
            }
        }

        // write out the bits still buffered; a full 0xFF byte is followed by a zero byte
        Huffman remaining = this.huffman;
        // Drains what remains in Huffman's bit buffer: each full byte is taken from bits 16–23 and
        // the local copy is shifted left by 8. The Huffman fields themselves are read but not
        // updated.
        int buffer = remaining.bitBuffer;
        int pending;

        for (pending = remaining.bitCount; pending >= 8; pending -= 8)
        {
            int nextByte = buffer >> 16 & 0xFF;

            try
            {
                outPut.write(nextByte);
            }
            catch (IOException e)
            {
                throw new RuntimeException("IO Error: " + e.getMessage());
            }

            // A 255 byte is followed by a 0 byte so that it is not read as the start of a marker.
            if (nextByte == 255)
            {
                try
                {
                    outPut.write(0);
                }
                catch (IOException e)
                {
                    throw new RuntimeException("IO Error: " + e.getMessage());
                }
            }

            buffer <<= 8;
        }

        // Fewer than 8 leftover bits are still written as one byte from bits 16–23, with no zero
        // byte after it.
        if (pending > 0)
        {
            int nextByte = buffer >> 16 & 0xFF;

            try
            {
                outPut.write(nextByte);
            }
            catch (IOException e)
            {
                throw new RuntimeException("IO Error: " + e.getMessage());
            }
        }

    }

    /**
     * Writes exactly the first two bytes of buff.
     */
    private static void writeMarker(byte[] buff, DataOutputStream output)
    {
        try
        {
            output.write(buff, 0, 2);
        }
        catch (IOException e)
        {
            throw new RuntimeException("IO Error: " + e.getMessage());
        }

    }

    private static void writeSegment(byte[] data, DataOutputStream output)
    {
        try
        {
            // The count is the big-endian length in bytes 2 and 3 plus 2 for the marker, so the
            // array must hold at least that many bytes; any bytes beyond it are not written.
            output.write(data, 0, ((data[2] & 255) << 8) + (data[3] & 255) + 2);
        }
        catch (IOException e)
        {
            throw new RuntimeException("IO Error: " + e.getMessage());
        }

    }
}
