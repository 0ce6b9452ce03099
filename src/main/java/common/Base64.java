/*
 * Encodes bytes as standard Base64 text, optionally broken into 76-character lines ending in CRLF,
 * and decodes such text back. DECODE_TABLE, filled once in the static block, maps each alphabet
 * character to its 6-bit value and '=' to 0. In both directions a main loop handles full
 * three-byte groups, and a final group of one or two bytes is handled separately.
 */
package common;

import java.util.Arrays;

public class Base64
{
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Indexed by char code; characters outside the alphabet map to -1, and codes above 255 are
     * outside the table.
     */
    private static final int[] DECODE_TABLE = new int[256];
    static
    {
        Arrays.fill(DECODE_TABLE, -1);
        for (int i = 0, length = ALPHABET.length; i < length; i++)
            DECODE_TABLE[ALPHABET[i]] = i;
        DECODE_TABLE['='] = 0;
    }

    public static String encode(byte[] data, boolean chunked)
    {
        int dataLength = data != null ? data.length : 0;
        if (dataLength == 0) return new String();

        // Four characters per started group of three bytes, so 5 bytes give 8. Chunking adds a
        // CRLF after every full 76-character line except the last: 400 characters get 5 breaks,
        // which is 10 more bytes.
        int resultLength = (((dataLength - 1) / 3) + 1) << 2;
        if (chunked) resultLength += ((resultLength - 1) / 76) << 1;
        byte[] result = new byte[resultLength];

        int temp;
        int resultIndex = 0, leftover = 0, chunkCounter = 0;
        for (int i = 0, fencepost = (dataLength / 3) * 3; i < fencepost; )
        {
            temp = ((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF);
            result[resultIndex++] = (byte)ALPHABET[(temp >>> 18) & 0x3F];
            result[resultIndex++] = (byte)ALPHABET[(temp >>> 12) & 0x3F];
            result[resultIndex++] = (byte)ALPHABET[(temp >>> 6) & 0x3F];
            result[resultIndex++] = (byte)ALPHABET[(temp) & 0x3F];
            // Nineteen groups of four make one 76-character line; the index check stops a break
            // from being written after the final group.
            if (chunked && ++chunkCounter == 19 && resultIndex < resultLength - 2)
            {
                result[resultIndex++] = 0x0D; // carriage return
                result[resultIndex++] = 0x0A; // new line
                chunkCounter = 0;
            }
        }

        leftover = dataLength - ((dataLength / 3) * 3);
        if (leftover > 0)
        {
            // The remaining bytes are packed so they line up with the top 6-bit fields: a single
            // byte fills bits 10 to 17, giving two characters followed by two '='.
            temp = (leftover == 2 ? ((data[dataLength - 1] & 0xFF) << 2) : 0) | ((data[dataLength - leftover] & 0xFF) << 10);
            result[resultLength - 4] = (byte)ALPHABET[temp >> 12];
            result[resultLength - 3] = (byte)ALPHABET[(temp >>> 6) & 0x3F];
            result[resultLength - 2] = (leftover == 2 ? (byte)ALPHABET[temp & 0x3F] : (byte)'=');
            result[resultLength - 1] = (byte)'=';
        }
        return new String(result);
    }

    public static byte[] decode(String text)
    {
        int dataLength = text.length();
        if (dataLength == 0) return new byte[0];

        int temp, textIndex = 0, fencepost;
        // Counts one or two trailing '='; text that ends in '=' must be at least two characters
        // long.
        int paddingCount = (text.charAt(dataLength - 1) == '=' ? (text.charAt(dataLength - 2) == '=' ? 2 : 1) : 0);
        // Line breaks are detected only by a CR at position 76; when one is found, two characters
        // are discounted for each 78-character line.
        int chunkCount = dataLength > 76 ? ((text.charAt(76) == '\r' ? dataLength / 78 : 0) << 1) : 0;

        // Each character carries 6 bits: 8 characters with one '=' give (8 × 6) / 8 = 6 bytes,
        // minus 1, which is 5.
        int resultLength = (((dataLength - chunkCount) * 6) >> 3) - paddingCount;
        byte[] result = new byte[resultLength];
        int resultIndex = textIndex, chunkCounter = 0;
        for (fencepost = (resultLength / 3) * 3; resultIndex < fencepost; )
        {
            temp = (DECODE_TABLE[text.charAt(textIndex++)] << 18)
                 | (DECODE_TABLE[text.charAt(textIndex++)] << 12)
                 | (DECODE_TABLE[text.charAt(textIndex++)] << 6)
                 | (DECODE_TABLE[text.charAt(textIndex++)]);
            result[resultIndex++] = (byte)(temp >> 16);
            result[resultIndex++] = (byte)(temp >> 8);
            result[resultIndex++] = (byte)(temp);

            if (chunkCount > 0)
            {
                chunkCounter++;
                if (chunkCounter == 19)
                {
                    textIndex += 2;        // skip CR + NL
                    chunkCounter = 0;
                }
            }
        }

        // The last one or two bytes come from the final two or three non-padding characters, each
        // shifted into the 24-bit group starting from the top.
        if (resultIndex < resultLength)
        {
            temp = 0;
            for (int q = 0; textIndex <= dataLength - 1 - paddingCount;)
                temp |= DECODE_TABLE[text.charAt(textIndex++)] << (18 - q++ * 6);
            for (int q = 16; resultIndex < resultLength; q -= 8)
                result[resultIndex++] = (byte)(temp >> q);
        }
        return result;
    }
}
