/**
 * Holds one player's animation state and the stats derived from its row in GameScreen.unitStats.
 * initialize must run first: it allocates position and bounds, derives move step, spin range,
 * energy and the four rates from stat entries 3 to 5, sets height above GameData.floorY, and calls
 * updatePosition, which puts type 0 on the positive z side of the table and other types on the
 * negative side. tick counts up to frameDelay, then either sets finished when the current frame is
 * one of hitFrames or calls nextFrame. nextFrame walks frameSequence, drops back to frame 0 when
 * it ends, and refreshes frameDelay from the sprite sheet; once finished, tick does nothing.
 */
public class Unit {

    public int frame;
    public static final int[] hitFrames = new int[]{3, 6, 9, 12};
    public static final int[] frames3to5 = new int[]{3, 4, 5};
    public static final int[] frames6to8 = new int[]{6, 7, 8};
    public static final int[] frames9to11 = new int[]{9, 10, 11};
    public static final int[] frames12to14 = new int[]{12, 13, 14};
    public int[] frameSequence;
    public int tickCounter;
    public int sequenceIndex;
    public boolean finished;
    public int frameDelay;
    public int typeIndex;
    public int gender;
    public boolean enabled;
    public long[][] position;
    public int[][] bounds;
    public long moveStep;
    public int spinRange;
    public int energy;
    public int hitRate;
    public int dodgeRate;
    public int critRate;
    public int evadeRate;

    public void initialize(int type) {
        frame = 0;
        position = new long[1][3];
        bounds = new int[1][2];
        typeIndex = type;
        gender = GameScreen.unitStats[type][1];
        // Example: stat 3 of 10 gives a fixed-point move step of 65.
        moveStep = FixedMath.fromInt(calcMoveStep());
        spinRange = calcSpinRange();
        energy = calcEnergy();
        position[0][1] = GameData.floorY + FixedMath.fromInt(300L);
        hitRate = calcHitRate(30, 40);
        dodgeRate = calcDodgeRate(35, 45);
        if (type == 1 && GameScreen.mode == 7) {
            hitRate = 0;
            dodgeRate = 0;
        }
        critRate = calcDodgeRate(7, 6);
        evadeRate = calcDodgeRate(3, 7);
        updatePosition(0L);
        enabled = PingPongGame.engine.randomRange(0L, 1L) == 0L;
    }

    public void updatePosition(long offset) {
        position[0][2] = (typeIndex == 0 ? 1 : -1) * (GameData.halfTableLength + GameData.playerBackOffset - offset);
    }

    private int calcMoveStep() {
        return 45 + GameScreen.unitStats[typeIndex][3] * 2;
    }

    private int calcSpinRange() {
        return 0 + GameScreen.unitStats[typeIndex][4] * 118;
    }

    private int calcEnergy() {
        return Math.min(10 + GameScreen.unitStats[typeIndex][5] * 2, 100);
    }

    private int calcHitRate(int base, int skill) {
        byte[] stats = GameScreen.unitStats[typeIndex];
        return base + (4500 - stats[3] * 30 - stats[4] * 50 - stats[5] * 20) * skill / 45 / 100;
    }

    private int calcDodgeRate(int base, int skill) {
        byte[] stats = GameScreen.unitStats[typeIndex];
        return base + (4500 - stats[3] * 0 - stats[4] * 50 - stats[5] * 50) * skill / 45 / 100;
    }

    public void tick() {
        if (finished) {
            return;
        }
        if (tickCounter == frameDelay - 1) {
            int length = hitFrames.length;
            for (int i = 0; i < length; i++) {
                if (frame == hitFrames[i]) {
                    finishAnimation();
                    return;
                }
            }
            nextFrame();
        } else {
            tickCounter++;
        }
    }

    public void nextFrame() {
        if (frameSequence != null) {
            sequenceIndex++;
            if (sequenceIndex >= frameSequence.length) {
                frameSequence = null;
                frame = 0;
                sequenceIndex = 0;
            } else {
                frame = frameSequence[sequenceIndex];
            }
        }
        tickCounter = 0;
        computeDelay(this);
    }

    public void computeDelay(Unit unit) {
        frameDelay = PingPongGame.spriteSheet.getPartCountFor(0, unit);
    }

    private void finishAnimation() {
        if (GameScreen.unitStats[typeIndex][2] == 0 && (frameSequence == frames12to14 || frameSequence == frames9to11)) {
            int heldAction = PingPongGame.engine.heldAction;
            if (heldAction > 10 && heldAction < 17 && heldAction != 12) {
                finished = true;
                return;
            }
        }
        finished = true;
    }
}
