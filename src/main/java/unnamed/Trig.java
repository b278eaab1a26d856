/*
 * Integer trigonometry and geometry helpers built on FixedDecimal, with no mutable state. sin and
 * cos reduce an angle in whole degrees into 0..359 and read values in thousandths from two
 * 91-entry quarter-wave tables (indices 0..90), mirroring and negating by quadrant. distance sums
 * the squared offsets and takes an integer Newton root. segmentsIntersect solves both segment
 * parameters as ratios and accepts only when each lies between 0 and 1000.
 */
package unnamed;

public final class Trig {
    public static int abs (int x) {
        if (x < 0) return -x;
        else return x;
    }
    public static int power (int a, int p) {
        int res = a;
        // For p below 2 the loop does not run, so a itself is returned.
        for (int i = 1; i < p; i++) {
            res *= a;
        }
        return res;
    }
    // Integer square root by Newton's method, on the scaled value
    private static FixedDecimal sqrt(FixedDecimal x) {
        FixedDecimal res;
        long a = x.scaledValue * 1000;
        long b = a;
        long c = 0;
        // Integer Newton steps can swing between two values, so the 100-step cap ends the loop.
        // For a = 15 the steps are 8, 4, 3, 4, 3… and stop only at the cap, while a = 16 goes 8,
        // 5, 4, 4 and breaks early. A zero input would divide by zero, which is why distance
        // returns before calling this.
        for (int i = 0; i < 100; i++) {
            b = (b + (a / b)) / 2;
            if (b == c) break;
            else c = b;
        }
        res = new FixedDecimal();
        res.scaledValue = b;
        return res;
    }
    public static FixedDecimal sin (int x) {
        // b carries the sign so that sin(-x) = -sin(x). For -150 the angle folds to 150 and reads
        // sinTable[30] = 500, giving -500.
        int b = x >= 0 ? 1 : -1;
        x = abs(normalizeAngle(x));
        try {
            FixedDecimal res = new FixedDecimal(0);
            if (x >= 0 && x < 90) res.scaledValue = b * sinTable[x];
            if (x >= 90 && x < 180) res.scaledValue = b * sinTable[90 - (x - 90)];
            if (x >= 180 && x < 270) res.scaledValue = -b * sinTable[x - 180];
            if (x >= 270 && x < 360) res.scaledValue = -b * sinTable[90 - (x - 270)];
            return res;
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return new FixedDecimal(0);
        }
    }
    public static FixedDecimal cos (int x) {
        // Cosine is even, so the sign of x is dropped and no sign factor is needed.
        int b = 1;
        x = abs(normalizeAngle(x));
        try {
            FixedDecimal res = new FixedDecimal(0);
            if (x >= 0 && x < 90) res.scaledValue = b * cosTable[x];
            if (x >= 90 && x < 180) res.scaledValue = -b * cosTable[90 - (x - 90)];
            if (x >= 180 && x < 270) res.scaledValue = -b * cosTable[x - 180];
            if (x >= 270 && x < 360) res.scaledValue = b * cosTable[90 - (x - 270)];
            return res;
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return new FixedDecimal(0);
        }
    }
    private static int normalizeAngle (int angle) {
        int a = 1;
        if (angle < 0) a = -1;
        // The remainder keeps the sign of the input, so -725 gives -5 and 725 gives 5, the same as
        // Java's %.
        return a * (abs(angle) - 360 * (abs(angle) / 360));
    }
    public static int distance (int x1, int y1, int x2, int y2) {
        int a = power(abs(x1 - x2), 2);
        int b = power(abs(y1 - y2), 2);
        // Equal points return 0 here, before sqrt can divide by zero.
        if (a == 0 && b == 0) return 0;
        else return sqrt(new FixedDecimal(a + b)).toInt();
    }
    public static boolean segmentsIntersect (int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int dx1 = x2 - x1;
        int dy1 = y2 - y1;
        int dx2 = x4 - x3;
        int dy2 = y4 - y3;
        int denominator = dy2 * dx1 - dx2 * dy1;
        // A zero denominator means the segments are parallel or collinear, and these count as not
        // crossing.
        if (denominator == 0) return false;
        FixedDecimal ua = FixedDecimal.ofRatio(dx1 * (y1 - y3) + dy1 * (x3 - x1), denominator);
        FixedDecimal ub = FixedDecimal.ofRatio(dx2 * (y1 - y3) + dy2 * (x3 - x1), denominator);
        // The range 0..1000 places both parameters within their segments. For (0,0)-(2,2) and
        // (0,2)-(2,0), the denominator is -8 and both numerators are -4, so each ratio is one half
        // and the result is true.
        if ((ua.scaledValue >= 0 && ua.scaledValue <= 1000) && (ub.scaledValue >= 0 && ub.scaledValue <= 1000)) return true;
        else return false;
    }

    private static final FixedDecimal PI = new FixedDecimal("3.141");
    private static final FixedDecimal HALFPI = new FixedDecimal("1.572");
    private static final FixedDecimal PI3HALVES = new FixedDecimal("4.712");
    private static final FixedDecimal TWOPI = new FixedDecimal("6.284");

    private static int[] sinTable = {
            0,17,35,52,70,87,105,122,139,156,174,
            191,208,225,242,259,276,292,309,326,342,358,
            375,391,407,423,438,454,469,485,500,515,530,
            545,559,574,588,602,616,629,643,656,669,682,
            695,707,719,731,743,755,766,777,788,799,809,
            819,829,839,848,857,866,875,883,891,899,906,
            914,921,927,934,940,946,951,956,961,966,970,
            974,978,982,985,988,990,993,995,996,998,999,
            999,1000,1000};

    private static int[] cosTable = {
            1000,1000,999,999,998,996,995,
            993,990,988,985,982,978,974,970,
            966,961,956,951,946,940,934,927,
            921,914,906,899,891,883,875,866,
            857,848,839,829,819,809,799,788,
            777,766,755,743,731,719,707,695,
            682,669,656,643,629,616,602,588,
            574,559,545,530,515,500,485,469,
            454,438,423,407,391,375,358,342,
            326,309,292,276,259,242,225,208,
            191,174,156,139,122,105,87,70,
            52,35,17,0};

    private static int[] indexes = {
            785398, 463648, 244979, 124355, 62419,
            31240, 15624, 7812, 3906, 1953,977,
            488, 244, 122, 61
    }; // radians * 1_000_000

    private static int[] powers = {
            1000000, 500000, 250000, 125000, 62500,
            31250, 15625, 7812, 3906, 1953, 977, 488,
            244, 122, 61
    };

}
