package com.clj.fastble.utils;

/**
 * Small replacement written for this project, not the FastBle library: bytes as hex digits for
 * the logs.
 */
public class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lower-case digits per byte, e.g. {0x02, (byte) 0xA1} gives "02a1".
     */
    public static char[] encodeHex(byte[] data) {
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            hex[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            hex[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return hex;
    }
}
