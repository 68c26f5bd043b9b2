/*
 * Formats bytes as upper-case hex through two 256-entry digit tables that the static block fills
 * once at class load. toHex looks each byte up by its unsigned value, and the three isSame helpers
 * compare their arguments directly.
 */
package com.renvatec.tagged.stream;

public final class HexUtil {
    /**
     * Indexed by unsigned byte value 0..255; hexHigh holds the digit for the top four bits and
     * hexLow the digit for the bottom four.
     */
    private static final byte[] hexHigh;
    private static final byte[] hexLow;

    public static boolean isSameInt(int first, int second) {
        return first == second;
    }

    public static boolean isSameObject(Object first, Object second) {
        return first.equals(second);
    }

    public static boolean isSameShort(short first, short second) {
        return first == second;
    }

    /**
     * Upper-case hex, one space between bytes: {1, -85} gives "01 AB".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // The mask turns the signed byte into a table index, so -85 becomes 171, which maps to
            // 'A' and 'B'.
            sb.append((char) hexHigh[b & 0xff]).append((char) hexLow[b & 0xff]);
        }
        return sb.toString();
    }

    static {
        byte[] digits = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        byte[] high = new byte[256];
        byte[] low = new byte[256];

        for(int i = 0; i < 256; ++i) {
            // For i = 171, i >>> 4 is 10 ('A') and i & 15 is 11 ('B').
            high[i] = digits[i >>> 4];
            low[i] = digits[i & 15];
        }

        hexHigh = high;
        hexLow = low;
    }
}
