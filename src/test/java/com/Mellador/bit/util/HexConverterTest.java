/*
 * Checks HexConverter's decimal-to-hex strings: upper case, padded on the left with zeros to the
 * given width, or unpadded when no width is given.
 */
package com.Mellador.bit.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexConverterTest {

    @Test
    public void widthFormPadsUpperCaseHex() {
        assertEquals("12", HexConverter.algorismToHEXString(18, 2));
        assertEquals("82", HexConverter.algorismToHEXString(130, 2));
        assertEquals("B4", HexConverter.algorismToHEXString(180, 2));
        assertEquals("05", HexConverter.algorismToHEXString(5, 2));
        assertEquals("00", HexConverter.algorismToHEXString(0, 2));
        // 500 is 1F4 in hex (256 + 240 + 4), padded to four digits.
        assertEquals("01F4", HexConverter.algorismToHEXString(500, 4));
    }

    @Test
    public void plainFormHasNoPadding() {
        assertEquals("5", HexConverter.algorismToHEXString(5));
        assertEquals("A", HexConverter.algorismToHEXString(10));
        assertEquals("FF", HexConverter.algorismToHEXString(255));
    }
}
