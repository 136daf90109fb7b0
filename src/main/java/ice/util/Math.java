package ice.util;

/** Rounding helpers. */
public class Math {

    /** The value rounded to the given number of decimals. */
    public static double round(double value, int decimals) {
        double f = java.lang.Math.pow(10, decimals);
        // E.g. round(2.346, 2): 234.6 rounds to 235, and 235 / 100 gives 2.35.
        return java.lang.Math.round(value * f) / f;
    }
}
