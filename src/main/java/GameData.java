/**
 * Shared static state for the table scene: table half-length, floor height and player back offset
 * (which Unit reads to place players), three fixed table-side points with their screen
 * projections, world (long) and screen (int) ball, trail, shadow and aim coordinates, and rally
 * and play state; the arrays start null.
 */
public class GameData {

    public static long halfTableLength;
    public static long floorY;
    public static long playerBackOffset;
    public static final int[][] tableSidePoints = new int[][]{
        {762, 0, -1370},
        {762, 0, 1370},
        {762, 0, 0}
    };
    public static int[][] tableSideScreen = null;
    public static long[][] ballPos = null;
    public static long[][] prevBallPos = null;
    public static int[][] ballScreen = null;
    public static int[][] trailDots = null;
    public static int[][] shadowScreen = null;
    public static long[][] aimPoint = null;
    public static int[][] aimScreen = null;
    public static int rallyPhase;
    public static int playState;
    public static boolean[] contactFlags = null;
}
