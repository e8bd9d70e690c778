/*
 * Supplies hand-written versions of atan, atan2, asin, acos, exp, ln and pow through a single
 * shared instance. atan is the base for the other trigonometric functions: atan2 and asin reduce
 * to it, and acos reduces to asin. pow uses repeated multiplication for whole exponents and
 * otherwise combines exp and ln, which are fixed-length series.
 */
package com.ixranix.khaledhabbachi.gpsstatus.astro;

public final class TrigMath {
    /**
     * sqrt3 feeds the pi/6 argument-reduction step in atan, and negLn2 is -ln 2, added once per
     * halving in lnSeries.
     */
    private static double sqrt3 = 1.7320508075688772d;
    private static double negLn2 = -0.6931471805599453d;
    /**
     * The constructor is private, so this shared instance is the only way to reach the methods.
     */
    public static final TrigMath instance = new TrigMath();

    private TrigMath() {
    }

    /**
     * Picks the quadrant from the signs of x and y; x = 0 gives ±pi/2 depending on the sign of y,
     * and the origin returns 0 rather than NaN.
     */
    public final double atan2(double y, double x) {
        if (y == 0.d && x == 0.d) {
            return 0.d;
        }
        if (x > 0.d) {
            return atan(y / x);
        }
        if (x < 0.d) {
            return y < 0.d ? -(Math.PI - atan(y / x)) : Math.PI - atan((-y) / x);
        }
        return y < 0.d ? -1.5707963267948966d : 1.5707963267948966d;
    }

    /**
     * Inputs outside [-1, 1] return NaN; ±1 are answered directly because sqrt(1 - x*x) would be
     * zero there.
     */
    public final double asin(double x) {
        if (x < -1 || x > 1) {
            return Double.NaN;
        }
        if (x == -1.d) {
            return -1.5707963267948966d;
        }
        if (x == 1.d) {
            return 1.5707963267948966d;
        }
        // Uses asin(x) = atan(x / sqrt(1 - x²)); for example x = 0.5 gives atan(0.5774), which is
        // about 0.5236 (pi/6).
        return atan(x / Math.sqrt(1 - x * x));
    }

    /**
     * Computed as pi/2 - asin(x), so acos(0.5) is about 1.0472.
     */
    public final double acos(double x) {
        double asin = asin(x);
        return asin != Double.NaN ? 1.5707963267948966d - asin : asin;
    }

    /**
     * y = 0 is checked first, so pow(0, 0) returns 1; after that, x = 0 returns 0 for every other
     * y, including negative ones.
     */
    public final double pow(double x, double y) {
        if (y == 0.d) {
            return 1.d;
        }
        if (y == 1.d) {
            return x;
        }
        if (x == 0.d) {
            return 0.d;
        }
        if (x == 1.d) {
            return 1.d;
        }
        // Whole exponents take the multiplication path: for pow(2, -3) the exponent becomes 3, the
        // result grows 2, 4, 8, and 1/8 = 0.125 is returned.
        long exponent = (long) Math.floor(y);
        if (y == ((double) exponent)) {
            boolean negative = y < 0.d;
            if (negative) {
                exponent = -exponent;
            }
            double result = x;
            long step = 1;
            // The loop runs exponent - 1 times, so its cost grows linearly with the exponent.
            while (step < exponent) {
                step++;
                result *= x;
            }
            if (negative) {
                return 1.d / result;
            }
            return result;
        }
        // A fractional exponent of a base that is not positive has no real result here and yields
        // NaN.
        return x > ((double) 0) ? exp(y * ln(x)) : Double.NaN;
    }

    /**
     * Folds x into [0, 1] by symmetry (odd function) and inversion (atan(x) = pi/2 - atan(1/x)),
     * then reduces it further before a rational approximation.
     */
    public final double atan(double x) {
        boolean negative;
        if (x < 0.d) {
            x = -x;
            negative = true;
        } else {
            negative = false;
        }
        boolean inverted;
        if (x > 1.d) {
            x = 1 / x;
            inverted = true;
        } else {
            inverted = false;
        }
        // Reduce the argument below pi/12, subtracting pi/6 at each step
        int steps = 0;
        while (x > 0.2617993877991494d) {
            steps++;
            // Applies tan(a - pi/6) = (x·sqrt3 - 1)/(sqrt3 + x); starting from x = 1 it gives
            // 0.268, then -0.268, so steps = 2.
            x = ((x * sqrt3) - 1.d) * (1.d / (sqrt3 + x));
        }
        double square = x * x;
        // Rational approximation that is valid only for small |x|, which the reduction loop above
        // guarantees.
        double result = ((0.55913709d / (1.4087812d + square)) + 0.60310579d - (square * 0.05160454d)) * x;
        // Adds back pi/6 once per reduction step: for x = 1, atan(-0.268) ≈ -0.2618 plus 2 ×
        // 0.5236 gives 0.7854, about pi/4.
        while (steps > 0) {
            steps--;
            result += 0.5235987755982988d;
        }
        if (inverted) {
            result = 1.5707963267948966d - result;
        }
        return negative ? -result : result;
    }

    /**
     * Negative arguments are computed as 1/exp(|x|), so the series only ever sums positive terms.
     */
    public final double exp(double x) {
        if (x == 0.d) {
            return 1.d;
        }
        boolean negative = x < 0.d;
        if (negative) {
            x = -x;
        }
        double sum = 1.d;
        double term = x;
        // The series is cut off at a fixed number of terms: on iteration n it adds x^(n-1)/(n-1)!,
        // the last term being the x^48/48! term.
        for (int n = 2; n <= 49; n++) {
            sum += term;
            term = (term * x) / n;
        }
        return negative ? 1 / sum : sum;
    }

    /**
     * Only arguments in (0, 1] reach here from ln; a value above 1 would leave the doubling loop
     * at once and the result would be off by one ln 2.
     */
    private final double lnSeries(double x) {
        if (x <= 0.d) {
            return Double.NaN;
        }
        // Scale x into (1, 2] by doubling, then use the atanh series on x / 2
        int doublings = 0;
        // Doubles until x exceeds 1; for example x = 0.25 goes 0.5, 1.0, 2.0, so doublings = 3.
        while (x > 0.d && x <= 1.d) {
            x *= 2;
            doublings++;
        }
        double half = x / 2;
        // Dividing by 2 above cancels one doubling, so half = original x × 2^(doublings - 1) lies
        // in (0.5, 1].
        doublings--;
        // ln(half) = 2·atanh(t) with t = (half - 1)/(half + 1); the sum uses odd powers of t up to
        // t^49/49. For 0.25, half = 1 and t = 0, so the result is 2 × -ln 2 = ln 0.25.
        double term = (half - 1.d) / (half + 1.d);
        double termSquared = term * term;
        double sum = 0.d;
        long n = 1;
        while (n < 50) {
            sum += term / n;
            term *= termSquared;
            n += 2;
        }
        double result = 2 * sum;
        for (int k = 0; k < doublings; k++) {
            result += negLn2;
        }
        return result;
    }

    /**
     * Inputs above 1 use ln(x) = -ln(1/x), so lnSeries is only ever called with values in (0, 1).
     */
    public final double ln(double x) {
        if (x <= 0.d) {
            return Double.NaN;
        }
        if (x != 1.d) {
            return x > 1.d ? -lnSeries(1.d / x) : lnSeries(x);
        }
        return 0.d;
    }
}
