/**
 * Fixed-point arithmetic with a configurable number of fraction bits (24 by default).
 */
public abstract class FixedMath {

    /**
     * A value v stands for v / 2^fractionBits, so at 24 bits 1.5 is stored as 25165824.
     */
    private static int fractionBits = 24;
    private static int decimalDigits = 8;
    public static long one = 1 << fractionBits;
    private static long fractionMask = one - 1;
    private static long decimalScale = 100000000;
    /**
     * Constants below are written for 24 fraction bits; shifting them right by this amount
     * rescales them to the current precision, and it is 0 by default.
     */
    private static long shiftRemainder = 24 - fractionBits;

    private static long piRaw = 52707178L;
    private static long[] constantTable = new long[]{
        1 << fractionBits, 
        45605201L, 
        123967790L, 
        336979391L, 
        916004956L
    };
    public static long pi = piRaw >> shiftRemainder;
    public static long euler = constantTable[1] >> shiftRemainder;

    /**
     * Out-of-range bits leave every field as it was and return the current digit count. Otherwise
     * the loop counts the decimal digits of one: at 24 bits, one = 16777216 shrinks to 0 after 8
     * divisions, giving 8 digits and a scale of 10^8; at 0 bits, one = 1 gives 1 digit.
     */
    public static int setPrecision(int bits) {
        if (bits > 24 || bits < 0) {
            return decimalDigits;
        }
        fractionBits = bits;
        one = 1 << fractionBits;
        shiftRemainder = 24 - fractionBits;
        decimalDigits = 0;
        decimalScale = 1;
        fractionMask = one - 1;
        pi = piRaw >> shiftRemainder;
        euler = constantTable[1] >> shiftRemainder;
        long temp = one;
        while (temp != 0) {
            temp /= 10;
            decimalDigits++;
            decimalScale *= 10;
        }
        return decimalDigits;
    }

    /**
     * Adds half away from zero, then drops the fraction with an arithmetic shift. That shift
     * floors, so a negative value is rounded as its magnitude: -1.2 gives -1.
     */
    public static long roundToInteger(long value) {
        return value < 0 ? -roundToInteger(-value) : roundToDecimals(value, 0) >> fractionBits;
    }

    public static long fromInt(long value) {
        // The integer part must fit in 63 - fractionBits bits or the sign bit is overwritten.
        return value << fractionBits;
    }

    public static long max(long a, long b) {
        return a >= b ? a : b;
    }

    public static long roundToDecimals(long value, int places) {
        // Starting at 10 makes places = 0 yield half = 5/10 = 0.5 and places = 2 yield 5/1000 =
        // 0.005; the sum is not truncated here, the caller drops the digits.
        long factor = 10;
        for (int i = 0; i < places; i++) {
            factor *= 10;
        }
        long half = divide(fromInt(5), fromInt(factor));
        if (value < 0) {
            half = -half;
        }
        return value + half;
    }

    public static long multiply(long a, long b) {
        boolean negative = false;
        int shift = fractionBits;
        long mask = fractionMask;
        // An operand with no fraction bits is a plain integer in disguise, so scaling it down and
        // multiplying skips the split: 2.0 times b is (2 << 24 >> 24) * b = 2b.
        if ((a & mask) == 0) {
            return (a >> shift) * b;
        }
        if ((b & mask) == 0) {
            return a * (b >> shift);
        }
        if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
            negative = true;
        }
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        // Drop precision until the partial products can no longer overflow
        while (max(a, b) >= 1L << 63 - shift) {
            a >>= 1;
            b >>= 1;
            mask >>= 1;
            shift--;
        }
        // Each operand splits into an integer part (x & ~mask) and a fraction part (x & mask); the
        // four cross products are summed, each brought back to shift fraction bits.
        long result = (a >> shift) * (b >> shift) << shift;
        result += (a & mask) * (b & mask) >> shift;
        result += (a & ~mask) * (b & mask) >> shift;
        result += (a & mask) * (b & ~mask) >> shift;
        // Restores the precision the loop removed; the low bits shifted out there stay lost.
        result <<= fractionBits - shift;
        // After working on magnitudes, a negative sum can only mean the total wrapped past
        // Long.MAX_VALUE.
        if (result < 0) {
            throw new ArithmeticException("Overflow");
        }
        return negative ? -result : result;
    }

     public static long divide(long a, long b) {
        boolean negative = false;
        int shift = fractionBits;
        if (b == one) {
            return a;
        }
        if ((b & fractionMask) == 0) {
            // An integer divisor, including zero, takes this path; zero makes the long division
            // throw ArithmeticException.
            return a / (b >> shift);
        }
        if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
            negative = true;
        }
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        while (max(a, b) >= 1L << 63 - shift) {
            a >>= 1;
            b >>= 1;
            shift--;
        }
        // Example at 24 bits, 1.0 / 0.5: (2^24 << 24) / 2^23 = 2^25, which is 2.0.
        long result = (a << shift) / b << (fractionBits - shift);
        return negative ? -result : result;
    }

    public static long add(long a, long b) {
        return a + b;
    }

    public static long abs(long value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static long sqrt(long a, int maxIterations) {
        if (a < 0) {
            throw new ArithmeticException("Bad Input");
        }
        if (a == 0) {
            return 0;
        }
        // Newton iteration starting from (a + 1) / 2
        long x = a + one >> 1;
        for (int i = 0; i < maxIterations; i++) {
            x = x + divide(a, x) >> 1;
        }
        if (x < 0) {
            throw new ArithmeticException("Overflow");
        }
        return x;
    }
    
     public static long squareRoot(long value) {
        return sqrt(value, 24);
    }

    public static long sin(long angle) {
        long wrapped = multiply(angle, divide(fromInt(180), pi));
        // Both sides share the same scale, so % works directly; Java keeps the dividend's sign,
        // hence the fix-up below, e.g. -30 becomes 330.
        wrapped %= fromInt(360);
        if (wrapped < 0) {
            wrapped = add(fromInt(360), wrapped);
        }
        long adjusted = wrapped;
        // Folds into [-90, 90] degrees: 120 becomes 60, and 330 becomes -30.
        if (wrapped >= fromInt(90) && wrapped < fromInt(270)) {
            adjusted = add(fromInt(180), -wrapped);
        } else if (wrapped >= fromInt(270) && wrapped < fromInt(360)) {
            adjusted = -add(fromInt(360), -wrapped);
        }
        // Odd polynomial approximation on the angle folded into [-90, 90] degrees
        long normalized = adjusted / 90;
        long sq = multiply(normalized, normalized);
        long result = -73190L >> shiftRemainder;
        result = multiply(result, sq);
        result += 1333581L >> shiftRemainder;
        result = multiply(result, sq);
        result -= 10836755L >> shiftRemainder;
        result = multiply(result, sq);
        result += 26353564 >> shiftRemainder;
        result = multiply(result, normalized);
        return result;
    }

    public static long asin(long arg) {
        if (abs(arg) > one) {
            throw new ArithmeticException("Bad Input");
        }
        boolean negative = false;
        if (arg < 0) {
            negative = true;
        }
        arg = abs(arg);
        long poly = 145103 >> shiftRemainder;
        poly = multiply(poly, arg);
        poly -= 599880 >> shiftRemainder;
        poly = multiply(poly, arg);
        poly += 1420468 >> shiftRemainder;
        poly = multiply(poly, arg);
        poly -= 3592413 >> shiftRemainder;
        poly = multiply(poly, arg);
        poly += 26353447 >> shiftRemainder;
        // The magnitude is evaluated as pi/2 - sqrt(1 - x) * poly(x) in Horner form, and the sign
        // is restored after.
        long result = pi / 2 - multiply(squareRoot(one - arg), poly);
        return negative ? -result : result;
    }

    public static long cos(long angle) {
        return sin(pi / 2 - angle);
    }

    public static long tan(long angle) {
        return divide(sin(angle), cos(angle));
    }

    public static long atan(long arg) {
        // Uses atan(x) = asin(x / sqrt(1 + x^2)).
        return asin(divide(arg, squareRoot(one + multiply(arg, arg))));
    }

    public static long atan2(long y, long x) {
        // A zero x throws even when y is nonzero.
        if (x == 0) {
            throw new ArithmeticException("Bad Input");
        }
        if (y == 0) {
            if (x < 0) {
                return pi;
            }
            return 0;
        }
        long base = atan(abs(divide(y, x)));
        return adjustQuadrant(base, y, x);
    }

    private static long adjustQuadrant(long angle, long y, long x) {
        if (y < 0 && x > 0) {
            // Results lie in [0, 2pi): y = -1, x = 1 gives 2pi - atan(1) instead of a negative
            // angle.
            return 2 * pi - angle;
        }
        if (y < 0 && x < 0) {
            return pi + angle;
        }
        if (y > 0 && x < 0) {
            return pi - angle;
        }
        return angle;
    }
}
