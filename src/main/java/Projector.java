/**
 * Projects fixed-point 3D points to screen coordinates using integer arithmetic with 10 fractional
 * bits. init stores the screen size and origin, sets FixedMath's precision and derived constants
 * and allocates the matrices, so it must run first. rotateView multiplies a caller's matrix by Z,
 * Y and X rotations built in the shared tmpMatrix and stores the product as viewMatrix.
 * projectPoints applies viewMatrix to each vector, then perspectiveDivide and applyPerspective
 * turn it into integer screen x and y.
 */
public class Projector {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Zero would make applyPerspective divide by zero.
     */
    public static int scale = 16; // divisor applied to projected coordinates
    /**
     * applyPerspective walks all three components, so origin[2] = height is added to z as well,
     * though projectPoints keeps only x and y.
     */
    public static int[] origin = null; // [x, y, z] offsets added after projection

    public static int fixedOne; // fixed-point 1.0
    public static int fixedHalf; // rounding bias for fixedOne terms
    public static int fixedHalfPi; // half of fixedPi
    public static int fixedPi;
    public static int fixedTwoPi; // 2*fixedPi
    public static int degrees90;
    public static int degrees180;
    public static long degrees270;
    public static long degrees360;
    public static long gravity;
    public static long[][] tmpMatrix = null; // scratch 4×4 for rotation
    public static long[][] viewMatrix = null; // composite rotation matrix set by rotateView()

    public static void init(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        origin = new int[] { width / 2, height / 2 - 5, height };
        initConstants();
        initMatrices();
    }

    public static void initConstants() {
        // The hard-coded >> 10 in multiply, transform and applyPerspective assumes this precision
        // of 10; changing it here alone would break them.
        FixedMath.setPrecision(10);
        fixedOne = (int) FixedMath.one;
        fixedHalf = fixedOne / 2;
        fixedPi = (int) FixedMath.pi;
        fixedTwoPi = (int) (FixedMath.pi * 2L);
        fixedHalfPi = fixedPi / 2;
        // Degree constants are whole degrees times 1024, e.g. 90 × 1024 = 92160, matching the
        // 10-bit precision.
        degrees90 = 92160;
        degrees180 = 184320;
        degrees270 = 276480L;
        degrees360 = 368640L;
        gravity = 10035200L;
    }

    public static void initMatrices() {
        tmpMatrix = new long[4][4];
        viewMatrix = new long[4][4];
        resetView();
    }

    /** Convert an integer matrix to fixed-point. */
    public static long[][] convertMatrix(int[][] matrix) {
        return toFixedMatrix(matrix);
    }

    public static void setScale(int depth) {
        scale = depth;
    }

    /** Applies the Z, Y and X rotations to vecs and stores the result as the view matrix. */
    public static void rotateView(int x, int y, int z, long[][] vecs) {
        // Z-rotation
        if (z != 0) {
            // Each step multiplies the running matrix by the rotation just written into tmpMatrix,
            // so Z applies first, then Y, then X; only the top-left 3 × 3 of tmpMatrix is written.
            long[] l = angleVector(z);
            tmpMatrix[0][0] = l[1];
            tmpMatrix[0][1] = -l[0];
            tmpMatrix[0][2] = 0L;
            tmpMatrix[1][0] = l[0];
            tmpMatrix[1][1] = l[1];
            tmpMatrix[1][2] = 0L;
            tmpMatrix[2][0] = 0L;
            tmpMatrix[2][1] = 0L;
            tmpMatrix[2][2] = fixedOne;
            vecs = multiply(vecs, tmpMatrix);
        }
        // Y-rotation
        if (y != 0) {
            long[] l = angleVector(y);
            tmpMatrix[0][0] = l[1];
            tmpMatrix[0][1] = 0L;
            tmpMatrix[0][2] = -l[0];
            tmpMatrix[1][0] = 0L;
            tmpMatrix[1][1] = fixedOne;
            tmpMatrix[1][2] = 0L;
            tmpMatrix[2][0] = l[0];
            tmpMatrix[2][1] = 0L;
            tmpMatrix[2][2] = l[1];
            vecs = multiply(vecs, tmpMatrix);
        }
        // X-rotation
        if (x != 0) {
            long[] l = angleVector(x);
            tmpMatrix[0][0] = fixedOne;
            tmpMatrix[0][1] = 0L;
            tmpMatrix[0][2] = 0L;
            tmpMatrix[1][0] = 0L;
            tmpMatrix[1][1] = l[1];
            tmpMatrix[1][2] = -l[0];
            tmpMatrix[2][0] = 0L;
            tmpMatrix[2][1] = l[0];
            tmpMatrix[2][2] = l[1];
            vecs = multiply(vecs, tmpMatrix);
        }
        // With all three angles 0, viewMatrix becomes the caller's array itself.
        viewMatrix = vecs;
    }

    private static long[] angleVector(int ticks) {
        // ticks are degrees, so a full turn is 360.
        while (ticks < 0) ticks += 360;
        // Returns {sin a, cos a}. Cosine comes from sin(a + fixedHalfPi), and fixedHalfPi is pi/2.
        long r = degToRad(FixedMath.fromInt(ticks));
        return new long[] { FixedMath.sin(degToRad(FixedMath.fromInt(ticks))), FixedMath.sin(FixedMath.add(r, fixedHalfPi)) };
    }

    public static void resetView() {
        setIdentity(viewMatrix);
    }

    /** 3D→screen projection: batch project via matrix rotation + depth transform + screen centring. */
    public static int[][] projectPoints(long[][] vectors) {
        int count = vectors.length;
        int[][] result = new int[count][2];
        for (int i = 0; i < count; i++) {
            // Each vector is rotated, scaled by depth, then rounded and placed on screen; only x
            // and y are kept.
            long[] v = transform(viewMatrix, vectors[i]);
            v = perspectiveDivide(v);
            applyPerspective(v);
            result[i][0] = (int) v[0];
            result[i][1] = (int) v[1];
        }
        return result;
    }

    /** Rounds, flips y, scales and offsets each component of the vector in place. */
    private static void applyPerspective(long[] v) {
        int len = v.length;
        for (int i = 0; i < len; i++) {
            // With scale 16 and width 240, x = 320 × 1024 rounds to 320, 320 / 16 = 20, and origin
            // 120 gives 140; y is negated so larger y moves up the screen.
            v[i] = (v[i] + fixedHalf) >> 10;
            if ((i == 1)) {
                v[i] = -v[i];
            }
            v[i] = v[i] / scale + (long) origin[i];
        }
    }

    public static long[] perspectiveDivide(long[] v) {
        // Only the whole part of z scales x and y, with a weaker factor for negative z: x 1000 at
        // z 350 gives 1000 + 350 × 1000 / 3500 = 1100, and at z -550 gives 1000 - 550 × 1000 /
        // 5500 = 900.
        int denom = v[2] < 0L ? 5500 : 3500;
        return new long[] {
                v[0] + (v[2] / fixedOne) * v[0] / denom,
                v[1] + (v[2] / fixedOne) * v[1] / denom,
                v[2] };
    }

    public static void setIdentity(long[][] m) {
        long one = fixedOne;
        m[0][0] = one;
        m[1][1] = one;
        m[2][2] = one;
        m[0][1] = m[0][2] = 0L;
        m[1][0] = m[1][2] = 0L;
        m[2][0] = m[2][1] = 0L;
        // Row 3 becomes ones in columns 0 to 2 and m[3][3] keeps its value; transform reads only
        // the top-left 3 × 3.
        m[3][0] = m[3][1] = m[3][2] = one;
        m[0][3] = m[1][3] = m[2][3] = 0L;
    }

    public static long[][] multiply(long[][] a, long[][] b) {
        int rows = a.length;
        int cols = a[0].length;
        long[][] r = new long[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // The result has a's shape, but each sum takes only the first three terms, so b
                // needs just three rows; each term adds fixedHalf before the shift to round.
                r[i][j] = (fixedHalf + a[i][0] * b[0][j])
                        + (fixedHalf + a[i][1] * b[1][j])
                        + (fixedHalf + a[i][2] * b[2][j]) >> 10;
            }
        }
        return r;
    }

    public static long[] transform(long[][] m, long[] v) {
        long[] r = new long[3];
        for (int i = 0; i < 3; i++) {
            // Computes m times v over the top-left 3 × 3, rounding each term the same way as
            // multiply.
            r[i] = (fixedHalf + v[0] * m[i][0])
                    + (fixedHalf + v[1] * m[i][1])
                    + (fixedHalf + v[2] * m[i][2]) >> 10;
        }
        return r;
    }

    private static long[][] toFixedMatrix(int[][] m) {
        int rows = m.length;
        int cols = m[0].length;
        long[][] r = new long[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                r[i][j] = FixedMath.fromInt(m[i][j]);
            }
        }
        return r;
    }

    /**
     * The input is reduced modulo degrees360, then scaled by fixedPi / degrees180. radToDeg
     * applies the inverse ratio.
     */
    public static long degToRad(long angle) {
        // Java's % keeps the sign, so a negative angle stays negative; angleVector passes only
        // non-negative ones.
        return FixedMath.divide(FixedMath.multiply(angle % degrees360, fixedPi), degrees180);
    }

    public static long radToDeg(long v) {
        // No modulo here, so results beyond a full turn are not wrapped.
        return FixedMath.divide(FixedMath.multiply(v, degrees180), fixedPi);
    }

    public static long square(long v) {
        return FixedMath.multiply(v, v);
    }
}
