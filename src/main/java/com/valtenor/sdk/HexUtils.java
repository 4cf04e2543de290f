package com.valtenor.sdk;

/**
 * Hex String utilities
 */
class HexUtils {
    private static final char[] _hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Converts a byte array into a hexadecimal String.
     * The String does not contain leading/trailing spaces, or separators.
     *
     * @param source An byte array
     * @param ascending
     * If {@code false}, the {@code source} byte array is read in ascending index order;
     * otherwise it is read in descending index order
     * @return A hexadecimal String
     */
    public static String toHexString(byte[] source, boolean ascending) {
        return toHexStringSpaced(source, ascending, 0);
    }

    /**
     * Converts a byte array into a hexadecimal String.
     * The value of '{@code seperator}' determines how much space is between every byte.
     *
     * @param source An byte array
     * @param ascending
     * If {@code false}, the {@code source} byte array is read in ascending index order;
     * otherwise it is read in descending index order
     * @param seperator Amount of spaces between every byte.
     * @return A hexadecimal String
     */
    public static String toHexStringSpaced(byte[] source, boolean ascending, int seperator) {
        if (source == null) return null;

        // Negative separators are treated as 0.
        if (seperator < 0) seperator = 0;

        int index = source.length;
        // Each byte takes two digits plus the separator spaces, including after the last byte: 3
        // bytes with separator 1 give 9 chars.
        char[] result = new char[source.length * (2 + seperator)];
        if (!ascending) {
            for (int i = 0; i < source.length; i++) {
                // Masking with 0xFF makes the byte unsigned, so -1 becomes "FF" instead of a
                // negative index.
                int octet = source[i] & 0xFF;

                index = i * (2 + seperator);
                result[index] = _hexDigits[octet >>> 4];
                result[index + 1] = _hexDigits[octet & 0x0F];
                for (int j = 0; j < seperator; j++) {
                    result[index + 2 + j] = ' ';
                }
            }
        } else {
            for (int i = index - 1; i >= 0; i--) {
                int octet = source[i] & 0xFF;

                index = (source.length - 1 - i) * (2 + seperator);
                result[index] = _hexDigits[octet >>> 4];
                result[index + 1] = _hexDigits[octet & 0x0F];
                for (int j = 0; j < seperator; j++) {
                    result[index + 2 + j] = ' ';
                }
            }
        }

        return new String(result);
    }

    /**
     * Converts a byte array into a hexadecimal String, with a whitespace separating each byte.
     *
     * @param source An byte array
     * @return A hexadecimal String, with a whitespace separating each byte.
     */
    public static String toSpacedHexString(byte[] source) {
        return toHexStringSpaced(source, false, 1);
    }

    /**
     * Spaces are skipped and each following pair of characters forms one byte. Sized for len / 2
     * bytes and trimmed afterwards: "0A 1B 2C" has length 8 and gives 3 bytes, so an array of 4 is
     * trimmed to 3.
     */
    public static byte[] fromHexString(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        int index = 0;
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == ' ') continue;
            // An odd number of digits reads past the end and throws
            // StringIndexOutOfBoundsException.
            data[index] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(++i), 16));
            index++;
        }

        if (index != data.length) {
            byte[] newData = new byte[index];
            System.arraycopy(
                    data,
                    0,
                    newData,
                    0,
                    index
            );
            data = newData;
        }

        return data;
    }
}
