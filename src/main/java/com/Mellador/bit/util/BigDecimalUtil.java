package com.Mellador.bit.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic on doubles without binary rounding errors (0.8 + 0.9 gives 1.7).
 */
public class BigDecimalUtil {

    /**
     * v1 / v2 rounded half-up to scale decimal places. BLEManager's caller catches
     * IllegalAccessException, so the method declares it.
     */
    public static double div(double v1, double v2, int scale) throws IllegalAccessException {
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static double add(double v1, double v2) {
        return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
    }
}
