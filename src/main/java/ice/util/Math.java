package ice.util;

/**
 * Numeric helpers beside java.lang.Math.
 */
public class Math {

    /** Rounds x to the given number of decimals. */
    public static double round(double x, int decimals) {
        double scale = java.lang.Math.pow(10, decimals);
        return java.lang.Math.round(x * scale) / scale;
    }
}
