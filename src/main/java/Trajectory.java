/**
 * Models a launched object's flight in fixed-point numbers, with all of its state kept in static
 * fields. configure turns the speed, start point, start time and yaw and pitch in degrees into a
 * fixed-point speed and a direction vector. It takes the time step from
 * PingPongGame.engine.frameDelay. project reads that shared state, so configure must run first. A
 * Throwable inside configure is swallowed, and any fields assigned before it keep their new
 * values.
 */
public class Trajectory {

    public static long launchSpeed;
    private static long yaw;
    private static long pitch;
    public static long startX;
    public static long startY;
    public static long startZ;
    public static long elapsed;
    public static int timeStep;
    public static long dirX;
    public static long dirY;
    public static long dirZ;

    public static void configure(int speed, long x, long y, long z, int yawDegrees, int pitchDegrees, int timeStart) {
        try {
            // Java's % keeps the sign, so 450 becomes 90 and -450 becomes -90 before the
            // conversion to radians.
            yaw = Projector.degToRad(FixedMath.fromInt(yawDegrees % 360));
            pitch = Projector.degToRad(FixedMath.fromInt(pitchDegrees % 360));
            launchSpeed = FixedMath.fromInt(speed);
            startX = x;
            startY = y;
            startZ = z;
            elapsed = FixedMath.fromInt(timeStart);
            // Example: a frameDelay of 30 gives a timeStep of 20.
            timeStep = (int) PingPongGame.engine.frameDelay * 2 / 3;
            int halfPi = Projector.fixedHalfPi;
            int twoPi = Projector.fixedTwoPi;
            // Both angles being multiples of 180 degrees leaves only a Z component. For example,
            // yaw 180 and pitch 0 give dirZ = cos(0).
            if (yawDegrees % 180 == 0 && pitchDegrees % 180 == 0) {
                dirX = 0L;
                dirY = 0L;
                dirZ = FixedMath.cos(pitch);
            } else if (yawDegrees % 180 == 0) {
                dirX = 0L;
                // cos(2π − pitch + π/2) reduces to sin(pitch), so a yaw of 0 or 180 keeps the
                // direction in the Y-Z plane.
                dirY = FixedMath.cos(twoPi - pitch + halfPi);
                dirZ = FixedMath.cos(pitch);
            } else if (pitchDegrees % 180 == 0) {
                // This is sin(yaw), so a pitch that is a multiple of 180 keeps the direction in
                // the X-Z plane.
                dirX = FixedMath.cos(twoPi - yaw + halfPi);
                dirY = 0L;
                dirZ = FixedMath.cos(yaw);
            } else {
                // Here neither angle is a multiple of 180. Each component is the cosine of an
                // angle built with atan2, and the sign of Z is set afterwards.
                dirX = FixedMath.cos(FixedMath.atan2(FixedMath.fromInt(1L), FixedMath.multiply(FixedMath.tan(yaw), FixedMath.cos(pitch))));
                dirY = FixedMath.cos(FixedMath.atan2(FixedMath.fromInt(1L), FixedMath.multiply(FixedMath.tan(pitch), FixedMath.cos(yaw))));
                dirZ = FixedMath.cos(FixedMath.atan2(FixedMath.tan(pitch), FixedMath.sin(FixedMath.atan2(FixedMath.tan(pitch), FixedMath.tan(yaw)))));
                // dirZ's sign is forced: non-negative when pitch / halfPi is a multiple of 3,
                // non-positive otherwise.
                if (pitch / halfPi % 3L == 0L) {
                    if (dirZ < 0L) {
                        dirZ = -dirZ;
                    }
                } else if (dirZ > 0L) {
                    dirZ = -dirZ;
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Advances elapsed by one timeStep first, so each call returns the next sample in a new 1-by-3 array.
     * accel[1] is offset by Projector.gravity before the squared-elapsed term is halved.
     */
    public static long[][] project(long[] accel) {
        elapsed += timeStep;
        return new long[][]{
            {
                startX + displacement(dirX) + FixedMath.multiply(accel[0], Projector.square(elapsed)) / 2L,
                startY + displacement(dirY) + FixedMath.multiply(accel[1] - Projector.gravity, Projector.square(elapsed)) / 2L,
                startZ + displacement(dirZ)
            }
        };
    }

    /**
     * Computes launchSpeed * direction * elapsed in fixed point.
     */
    public static long displacement(long direction) {
        return FixedMath.multiply(FixedMath.multiply(launchSpeed, direction), elapsed);
    }
}
