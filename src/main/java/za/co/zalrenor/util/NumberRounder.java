package za.co.zalrenor.util;

import java.math.BigDecimal;

public class NumberRounder {

    /**
     * Rounds half up to the given number of decimal places.
     */
    public static double round(double value, int places) {
        return new BigDecimal(String.valueOf(value)).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
