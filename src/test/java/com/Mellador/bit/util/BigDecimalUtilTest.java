/*
 * Checks that BigDecimalUtil adds and divides as exact decimals, with no double rounding error,
 * and rounds its quotient half up at the given scale.
 */
package com.Mellador.bit.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BigDecimalUtilTest {

    /** BLEManager's 0A decoding: version = rest / 10 + 0.9, e.g. arg 85 (Qtruck) leaves rest 5. */
    @Test
    public void firmwareVersionIsExactDecimal() throws IllegalAccessException {
        assertEquals(0.5, BigDecimalUtil.div(5.0, 10, 1), 0);
        assertEquals(1.4, BigDecimalUtil.add(BigDecimalUtil.div(5.0, 10, 1), 0.9), 0);
        // 0.8 + 0.9 is 1.7000000000000002 in double arithmetic.
        assertEquals(1.7, BigDecimalUtil.add(BigDecimalUtil.div(8.0, 10, 1), 0.9), 0);
    }

    @Test
    public void divRoundsHalfUp() throws IllegalAccessException {
        // Scale 1 rounds at the second decimal: 0.25 goes up to 0.3, 0.24 goes down to 0.2, and
        // 0.95 carries over to 1.0.
        assertEquals(0.3, BigDecimalUtil.div(5, 20, 1), 0);   // 0.25
        assertEquals(0.2, BigDecimalUtil.div(2.4, 10, 1), 0);  // 0.24
        assertEquals(1.0, BigDecimalUtil.div(19, 20, 1), 0);   // 0.95
    }
}
