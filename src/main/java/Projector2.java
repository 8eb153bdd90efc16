public class Projector2 {

    public static long scale;
    private static long angleX;
    private static long angleY;
    public static long baseX;
    public static long baseY;
    public static long baseZ;
    public static long time;
    public static int step;
    public static long xTerm;
    public static long yTerm;
    public static long zTerm;

    /**
     * Angles are in degrees, reduced mod 360 before conversion. Any exception is swallowed,
     * leaving the fields set so far and older values in the rest.
     */
    public static void configure(int scaleInt, long argA, long argB, long argC, int angleXInt, int angleYInt, int timeStart) {
        try {
            angleX = Projector.scaleAngle(FixedMath.fromInt(angleXInt % 360));
            angleY = Projector.scaleAngle(FixedMath.fromInt(angleYInt % 360));
            scale = FixedMath.fromInt(scaleInt);
            baseX = argA;
            baseY = argB;
            baseZ = argC;
            time = FixedMath.fromInt(timeStart);
            // Example: a frameDelay of 30 gives a step of 20.
            step = (int) PingPongGame.engine.frameDelay * 2 / 3;
            int quarter = Projector.halfWidth;
            int eighth = Projector.doubleFocal;
            // Angles that are multiples of 180 take branches that avoid tan and atan2 on them.
            if (angleXInt % 180 == 0 && angleYInt % 180 == 0) {
                xTerm = 0L;
                yTerm = 0L;
                zTerm = FixedMath.cos(angleY);
            } else if (angleXInt % 180 == 0) {
                xTerm = 0L;
                yTerm = FixedMath.cos(eighth - angleY + quarter);
                zTerm = FixedMath.cos(angleY);
            } else if (angleYInt % 180 == 0) {
                xTerm = FixedMath.cos(eighth - angleX + quarter);
                yTerm = 0L;
                zTerm = FixedMath.cos(angleX);
            } else {
                int half = Projector.unitsPerPixel + quarter;
                xTerm = FixedMath.cos(FixedMath.atan2(FixedMath.fromInt(1L), FixedMath.multiply(FixedMath.tan(angleX), FixedMath.cos(angleY))));
                yTerm = FixedMath.cos(FixedMath.atan2(FixedMath.fromInt(1L), FixedMath.multiply(FixedMath.tan(angleY), FixedMath.cos(angleX))));
                zTerm = FixedMath.cos(FixedMath.atan2(FixedMath.tan(angleY), FixedMath.sin(FixedMath.atan2(FixedMath.tan(angleY), FixedMath.tan(angleX)))));
                // zTerm's sign is forced: non-negative when angleY / quarter is a multiple of 3,
                // non-positive otherwise.
                if (angleY / quarter % 3L == 0L) {
                    if (zTerm < 0L) {
                        zTerm = -zTerm;
                    }
                } else if (zTerm > 0L) {
                    zTerm = -zTerm;
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Advances time by one step first, so each call returns the next sample in a new 1-by-3 array.
     * coords[1] is offset by Projector.maxDepth before the squared-time term is halved.
     */
    public static long[][] project(long[] coords) {
        time += step;
        return new long[][]{
            {
                baseX + scaleValue(xTerm) + FixedMath.multiply(coords[0], Projector.square(time)) / 2L,
                baseY + scaleValue(yTerm) + FixedMath.multiply(coords[1] - Projector.maxDepth, Projector.square(time)) / 2L,
                baseZ + scaleValue(zTerm)
            }
        };
    }

    /**
     * Computes scale * value * time in fixed point.
     */
    public static long scaleValue(long value) {
        return FixedMath.multiply(FixedMath.multiply(scale, value), time);
    }
}
