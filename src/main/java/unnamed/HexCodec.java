package unnamed;

/**
    Converts bytes to hexadecimal text.
*/
public final class HexCodec
{
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
        Two lower-case ASCII hex digits per byte.

        @param data bytes to convert, may be null
        @return the ASCII digits, empty for null
    */
    public static byte[] encode(byte[] data)
    {
        if (data == null)
        {
            return new byte[0];
        }

        byte[] hex = new byte[data.length * 2];

        for (int i = 0; i < data.length; ++i)
        {
            hex[2 * i] = (byte) DIGITS[(data[i] >> 4) & 0x0F];
            hex[2 * i + 1] = (byte) DIGITS[data[i] & 0x0F];
        }

        return hex;
    }
}
