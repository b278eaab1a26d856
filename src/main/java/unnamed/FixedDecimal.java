package unnamed;

/**
 * Signed fixed-point decimal number, stored as a {@code long} scaled by a power of ten.
 */
public final class FixedDecimal {
    /**
     * This is a shared instance that is neither final nor immutable; addTo, set or scaleBy on it
     * changes it for every user.
     */
    public static FixedDecimal ZERO = new FixedDecimal(0);
    public long scaledValue;
    /** Number of digits to scale fields by. */
    private int decimals;
    private long scale;

    /**
     * Instantiates a new {@code FixedDecimal} object from a {@link String} representation.
     *
     * @param string the {@link String} containing the value to represent
     */
    public FixedDecimal(String string) {
        this();
        scaledValue = parseScaled(string, decimals);
    }

    /**
     * Instantiates a new {@code FixedDecimal} object from an integer.
     *
     * @param n the integer to represent in this decimal number.
     */
    public FixedDecimal(int n) {
        this();
        scaledValue = scale * n;
    }

    /**
     * Instantiates a new {@code FixedDecimal} object from an integer.
     *
     * @param integer the integer to represent in this decimal number.
     * @param decimals the number of decimal places to represent.
     */
    private FixedDecimal(int integer, int decimals) {
        setDecimals(decimals);
        scaledValue = scale * integer;
    }

    /**
     * Instantiates a new {@code FixedDecimal} object with value of zero.
     */
    public FixedDecimal() {
        scaledValue = 0;
        setDecimals(3);
    }

    /**
     * Sets the scale of this fixed-point number.
     */
    private void setDecimals(int decimals) {
        this.decimals = decimals;
        this.scale = Trig.power(10, decimals);
    }

    /**
     * Sets the integral part of this fixed-point number to the specified value.
     */
    public final void setWhole(int n) {
        scaledValue = scale * n;
    }

    /**
     * Sets this value to equal the specified value.
     */
    public final void set(FixedDecimal value) {
        scaledValue = value.scaledValue;
    }

    /**
     * Returns an {@code integer} representation of this fixed-point number.
     *
     * <p>This is achieved by dividing the scaled value by the scale. The result may be truncated.</p>
     *
     * @return an {@code integer} representation of this fixed-point number.
     */
    public final int toInt() {
        // Long division truncates toward zero, so -1500 gives -1.
        return (int) (scaledValue / scale);
    }

    /**
     * Returns a {@link String} representation of this fixed-point number as a decimal number.
     *
     * @return {@code String} representation of this fixed-point number as a decimal number.
     */
    public final String toString() {
        // Zero prints as "0.0", unlike other values, which always show all decimals.
        if (scaledValue == 0)
            return "0.0";

        StringBuffer string = new StringBuffer(Long.toString(scaledValue * (scaledValue < 0 ? -1 : 1)));

        // Padding makes sure at least one digit stays before the point. For -50: "50" becomes
        // "0050", then "0.050", then "-0.050".
        while (string.length() <= decimals)
            string.insert(0, "0");

        string.insert(string.length() - decimals, ".");

        if (scaledValue < 0)
            string.insert(0, "-");

        return string.toString();
    }

    /** Adds an integer to the specified fixed-point number and returns the result. */
    public static FixedDecimal addInt(FixedDecimal fixed, int n) {
        FixedDecimal result = new FixedDecimal(0, fixed.decimals);
        // The result keeps fixed's decimals, and b is added without rescaling, so both operands
        // must share the same scale.
        result.scaledValue = fixed.scaledValue + (n * fixed.scale);
        return result;
    }

    /** Adds the second specified value to the first value and returns the result. */
    public static FixedDecimal add(FixedDecimal a, FixedDecimal b) {
        FixedDecimal result = new FixedDecimal(0, a.decimals);
        result.scaledValue = a.scaledValue + b.scaledValue;
        return result;
    }

    /** Adds the specified value to this fixed-point number and returns this. */
    public final FixedDecimal addTo(FixedDecimal n) {
        scaledValue = add(this, n).scaledValue;
        return this;
    }

    /** Subtracts an integer from the specified fixed-point number and returns the result. */
    public static FixedDecimal subtractInt(FixedDecimal fixed, int n) {
        FixedDecimal result = new FixedDecimal(0, fixed.decimals);
        result.scaledValue = fixed.scaledValue - (n * fixed.scale);
        return result;
    }

    /** Subtracts the second specified value from the first value and returns the result. */
    public static FixedDecimal subtract(FixedDecimal a, FixedDecimal b) {
        FixedDecimal result = new FixedDecimal(0, a.decimals);
        result.scaledValue = a.scaledValue - b.scaledValue;
        return result;
    }

    /** Subtracts a specified fixed number from an integer and returns the result. */
    public static FixedDecimal subtractFromInt(int n, FixedDecimal fixed) {
        FixedDecimal result = new FixedDecimal(0, fixed.decimals);
        result.scaledValue = (fixed.scale * n) - fixed.scaledValue;
        return result;
    }

    /** Subtracts the value from this fixed-point numeric value and returns the result. */
    public final FixedDecimal subtractBy(FixedDecimal n) {
        scaledValue = subtract(this, n).scaledValue;
        return this;
    }

    /** Divides the specified numerator by the specified value and returns the result. */
    public static FixedDecimal divideIntBy(int numerator, FixedDecimal fixed) {
        // A zero divisor gives zero instead of throwing.
        if (fixed.scaledValue == 0)
            return new FixedDecimal(0);

        FixedDecimal result = new FixedDecimal(0, fixed.decimals);
        // Both scales are multiplied in so the quotient stays scaled. For 3 / 1.5:
        // 3*1000*1000/1500 = 2000, which is 2.000.
        result.scaledValue = (numerator * fixed.scale * result.scale) / fixed.scaledValue;
        return result;
    }

    /** Divides the specified numerator by the specified denominator and returns the result. */
    public static FixedDecimal ofRatio(int numerator, int denominator) {
        FixedDecimal result = new FixedDecimal();
        // The result is truncated, so 1/3 gives 333. A zero denominator throws
        // ArithmeticException.
        result.scaledValue = (numerator *result.scale) / denominator;
        return result;
    }

    /** Multiplies an integer by the specified fixed-point numeric value and returns the result. */
    public static FixedDecimal multiplyInt(FixedDecimal fixed, int n) {
        // The result always has the default three decimals, whatever fixed uses.
        FixedDecimal result = new FixedDecimal();
        result.scaledValue = (fixed.scaledValue * n);
        return result;
    }

    /**
     * Multiplies the specified fixed-point numeric value by the specified value and returns the
     * result.
     */
    public static FixedDecimal multiply(FixedDecimal a, FixedDecimal b) {
        // The value the constructor sets is overwritten. For 1.5 * 2.0: 1500*2000/1000 = 3000. The
        // raw product must fit in a long.
        FixedDecimal result = new FixedDecimal(a.decimals);
        result.scaledValue = a.scaledValue * b.scaledValue;
        result.scaledValue /= a.scale;
        return result;
    }

    /** Multiplies this by the specified value and returns the result. */
    public final FixedDecimal multiplyBy(FixedDecimal n) {
        scaledValue = multiply(this, n).scaledValue;
        return this;
    }

    /** Scales this value by the specified integer and returns the result. */
    public final FixedDecimal scaleBy(int n) {
        scaledValue = multiplyInt(this, n).scaledValue;
        return this;
    }

    /**
     * Returns a scaled integer representation of the specified value.
     */
    private static long parseScaled(String string, int decimals) {
        // The input must be non-empty. A leading minus is stripped here and applied at the end.
        int sign = 1;

        try {
            if (string.charAt(0) == '-') {
                StringBuffer string_buffer = new StringBuffer(string);
                sign = -1;
                string_buffer.deleteCharAt(0);
                string = string_buffer.toString();
            }

            String int_part;
            String dec_part;
            int i;

            if ((i = string.indexOf(".")) == -1) {
                int_part = string;
                // A whole number gets exactly three zero digits, which matches only the default
                // scale.
                dec_part = "000";
            } else {
                int_part = string.substring(0, i);
                dec_part = string.substring(i + 1);

                // The fraction is padded or cut to the scale: "2.5" gives 2500, and "1.23456"
                // gives 1234.
                if (dec_part.length() < decimals) {
                    int diff = decimals - dec_part.length();

                    for (int j = 0; j < diff; j++) dec_part += "0";
                }
                dec_part = dec_part.substring(0, decimals);
            }

            return Long.parseLong(int_part + dec_part) * sign;
        } catch (NumberFormatException e) { e.printStackTrace(); }
        return 0L;
    }
}
