package utils;

/**
 * A real number that the arithmetic changes in place. CLDC 1.1 has no Math.asin or Math.acos, so
 * they are built here from Math.sqrt and a power series.
 */
public class Real {
    public static final Real PI = new Real(Math.PI);

    private double value;

    public Real(long a) {
        value = a;
    }

    private Real(double a) {
        value = a;
    }

    public void div(Real a) {
        value /= a.value;
    }

    public void mul(int a) {
        value *= a;
    }

    /**
     * Arc sine in radians. Below 0.5 the series converges fast; above it
     * asin(x) = pi/2 - 2*asin(sqrt((1-x)/2)) brings the argument back under 0.5.
     */
    public void asin() {
        value = asin(value);
    }

    /**
     * Arc cosine in radians, acos(x) = pi/2 - asin(x).
     */
    public void acos() {
        value = Math.PI / 2 - asin(value);
    }

    /**
     * Rounds to the nearest int; NaN (outside [-1, 1] after asin or acos) gives 0.
     */
    public int toInteger() {
        return (int) Math.floor(value + 0.5);
    }

    private static double asin(double x) {
        if (x < 0) return -asin(-x);
        if (x > 1) return Double.NaN;
        if (x > 0.5) return Math.PI / 2 - 2 * asin(Math.sqrt((1 - x) / 2));
        // asin(x) = sum of (2n)!/(4^n (n!)^2 (2n+1)) x^(2n+1)
        double x2 = x * x;
        double term = x;
        double sum = x;
        for (int n = 1; n < 40; n++) {
            term *= x2 * (2 * n - 1) / (2 * n);
            sum += term / (2 * n + 1);
        }
        return sum;
    }
}
