public class GameData {

    public static long baseX;
    public static long baseZ;
    public static long baseY;
    /**
     * Three rows of three values that differ only in the last entry: negative, positive, zero.
     */
    public static final int[][] offsetTable = new int[][]{
        {762, 0, -1370},
        {762, 0, 1370},
        {762, 0, 0}
    };
    /**
     * These grids start null and must be allocated before any read.
     */
    public static int[][] intGridA = null;
    public static long[][] longGridA = null;
    public static long[][] longGridB = null;
    public static int[][] intGridB = null;
    public static int[][] intGridC = null;
    public static int[][] intGridD = null;
    public static long[][] longGridC = null;
    public static int[][] intGridE = null;
    public static int countB;
    public static int countA;
    public static boolean[] flags = null;
}
