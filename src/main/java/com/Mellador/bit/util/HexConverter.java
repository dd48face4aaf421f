package com.Mellador.bit.util;

/**
 * Decimal to upper-case hexadecimal text for the frames.
 */
public class HexConverter {

    /**
     * Hex of algorism, zero-padded on the left to width digits (18 with width 2 gives "12").
     * Longer values are not cut.
     */
    public static String algorismToHEXString(int algorism, int width) {
        StringBuilder result = new StringBuilder(algorismToHEXString(algorism));
        while (result.length() < width) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    /**
     * Hex of algorism with no padding (10 gives "A").
     */
    public static String algorismToHEXString(int algorism) {
        return Integer.toHexString(algorism).toUpperCase();
    }
}
