/*
 * Turns each byte into two hexadecimal digits, the high four bits first, using the lower-case or
 * upper-case digit table.
 */
package com.bridato.http;

/**
 * Hexadecimal text of byte arrays.
 */
public class Hex {
    private static final char[] LOWER = "0123456789abcdef".toCharArray();
    private static final char[] UPPER = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] bytes, boolean upperCase) {
        char[] digits = upperCase ? UPPER : LOWER;
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends a negative byte, so the mask keeps only the four bits wanted:
            // byte -1 (0xFF) gives index 15 for both digits, so the output is "ff".
            out[2 * i] = digits[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = digits[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
