package com.Mellador.bit.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItonAdecimalConverTest {

    @Test
    public void widthFormPadsUpperCaseHex() {
        assertEquals("12", ItonAdecimalConver.algorismToHEXString(18, 2));
        assertEquals("82", ItonAdecimalConver.algorismToHEXString(130, 2));
        assertEquals("B4", ItonAdecimalConver.algorismToHEXString(180, 2));
        assertEquals("05", ItonAdecimalConver.algorismToHEXString(5, 2));
        assertEquals("00", ItonAdecimalConver.algorismToHEXString(0, 2));
        assertEquals("01F4", ItonAdecimalConver.algorismToHEXString(500, 4));
    }

    @Test
    public void plainFormHasNoPadding() {
        assertEquals("5", ItonAdecimalConver.algorismToHEXString(5));
        assertEquals("A", ItonAdecimalConver.algorismToHEXString(10));
        assertEquals("FF", ItonAdecimalConver.algorismToHEXString(255));
    }
}
