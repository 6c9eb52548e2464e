package unnamed;

/**
    Quantization tables and quantization for JpegEncoder.

    JpegEncoder runs the unscaled AAN forward DCT itself, so quantize also
    divides out the AAN scale factors.
*/
final class Dct
{
    int blockSize = 8;
    /** int[64] luminance and chrominance tables, natural order */
    Object[] quantTables = new Object[2];

    private static final int[] LUMINANCE = {
        16, 11, 10, 16, 24, 40, 51, 61,
        12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56,
        14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77,
        24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101,
        72, 92, 95, 98, 112, 100, 103, 99};

    private static final int[] CHROMINANCE = {
        17, 18, 24, 47, 99, 99, 99, 99,
        18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99,
        47, 66, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99};

    private static final double[] AAN_SCALE = {
        1.0, 1.387039845, 1.306562965, 1.175875602,
        1.0, 0.785694958, 0.541196100, 0.275899379};

    private double[][] divisors = new double[2][64];

    /**
        Scales the standard tables (ITU-T T.81 Annex K) to the quality, as IJG does.

        @param quality 1..100
    */
    Dct(JpegEncoder encoder, int quality)
    {
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;

        for (int table = 0; table < 2; ++table)
        {
            int[] standard = table == 0 ? LUMINANCE : CHROMINANCE;
            int[] scaled = new int[64];

            for (int i = 0; i < 64; ++i)
            {
                int q = (standard[i] * scale + 50) / 100;
                scaled[i] = q < 1 ? 1 : (q > 255 ? 255 : q);
                this.divisors[table][i] = scaled[i] * AAN_SCALE[i >> 3] * AAN_SCALE[i & 7] * 8.0;
            }

            this.quantTables[table] = scaled;
        }
    }

    /**
        @param coeffs unscaled AAN DCT output, [vertical][horizontal]
        @param table quantization table id
        @return 64 quantized coefficients, natural order
    */
    int[] quantize(double[][] coeffs, int table)
    {
        int[] result = new int[64];
        double[] divisor = this.divisors[table];

        for (int i = 0; i < 64; ++i)
        {
            result[i] = (int) Math.floor(coeffs[i >> 3][i & 7] / divisor[i] + 0.5);
        }

        return result;
    }
}
