public class VehicleController {
    private static final int[][] stepTable = {{163, 14}, {161, 18}, {158, 19}};
    public static int points;
    public static final int[][] presets = {{201, 2, 5000}, {198, 0, 5000}, {203, 2, 5500}};
    public static final int[] table = {0, 15, 15, 15, 14, 14, 14, 16, 16, 16, 11, 13, -1, 0, 7, 7, -1, 0, 15, 14, 16, -1, -1, -2, -2};
    public Unit[] lanes = null;
    public long ticks;
    public long quantum;
    public long stepSize;
    public long tolerance;
    public long trackWidth;
    public long baseSpeed;
    public long maxSpan;
    public long maxDistance;
    public boolean pending;
    public boolean justReset;
    public long cooldown;
    public long threshold;
    public long lockTarget;
    public long period;
    public boolean useOffset;
    public long[] targetPositions;
    private long[] pendingOffsets;
    public long[] pendingSnapshot;
    public int heading;
    private int nextHeading;
    private long[] savedState;
    public boolean active;
    public boolean forward;
    public int accumulator;
    public int increment;
    public int maxSpeed;
    public int[][] history;
    public int lastStep;
    public int variant;
    public int segmentCount;
    public long startX;
    public long limitY;
    public long targetZ;
    public boolean flagged;
    public boolean wrapped;
    public boolean mirrored;
    public int state;
    public byte stage;
    public byte tier;
    private byte action;
    private int pendingMode;
    public int angle;
    public int speed;
    public int failures;
    private int quotient;

    public VehicleController() {
        this.ticks = 1200L * FixedMath.one;
        this.savedState = null;
        this.pendingMode = -1;
        this.quantum = 160L * FixedMath.one;
        this.stepSize = 270L * FixedMath.one;
        this.tolerance = 20L * FixedMath.one;
        this.trackWidth = 762L * FixedMath.one;
        this.baseSpeed = 152L * FixedMath.one;
        this.maxSpan = 915L * FixedMath.one;
        this.maxDistance = 3500L * FixedMath.one;
        // These are static. Constructing another controller resets them for everyone.
        GameData.baseX = 1370L * FixedMath.one;
        GameData.baseZ = -760L * FixedMath.one;
        GameData.baseY = 390L * FixedMath.one;
        this.lanes = new Unit[2];
        this.lanes[0] = new Unit();
        this.lanes[0].initialize(0);
        this.lanes[1] = new Unit();
        this.lanes[1].initialize(1);
        this.targetPositions = new long[2];
        this.pendingSnapshot = new long[2];
        this.updateMode();
        this.action = 30;
        this.period = Projector.maxDepth / 2;
        // Number of frameDelay periods that fit in 500, for example 25 with a delay of 20.
        this.segmentCount = 500 / (int)PingPongGame.engine.frameDelay;
    }

    public void advance() {
        if (this.state != 2) {
            return;
        }
        this.accumulator += (this.forward ? this.increment : -this.increment);
        if (this.active) {
            // While active, the charge bounces between 0 and maxSpeed, flipping direction at each
            // end. Otherwise it only caps at maxSpeed.
            if ((this.accumulator < this.maxSpeed && this.accumulator > 0)) {
                return;
            }
            this.accumulator = (this.accumulator <= 0) ? 0 : this.maxSpeed;
            this.forward = !this.forward;
        }
        else {
            this.accumulator = Math.min(this.accumulator, this.maxSpeed);
        }
    }

    public void sweep() {
        if (this.state == 1) {
            final long[] array = GameData.longGridC[0];
            final int n = 0;
            array[n] += (this.forward ? this.quantum : (-this.quantum));
            // There is no clamp, so the sweep can overshoot three quarters of trackWidth by up to
            // one quantum before it turns.
            if (Math.abs(GameData.longGridC[0][0]) > this.trackWidth * 3 / 4) {
                this.forward = !this.forward;
            }
        }
    }

    public void update(final int n) {
        this.evaluateLane(n);
        this.adjustLane(n);
        this.steer(n);
        this.lanes[n].tick();
    }

    private void evaluateLane(int n) {
        if (GameData.countB != 6) {
            return;
        }
        if (this.isReversed(n)) {
            return;
        }
        final Unit unit = this.lanes[n];
        final long[] array = GameData.longGridA[0];
        if (GameScreen.unitStats[n][2] == 1 && !this.pending && unit.frameSequence == null) {
            if (this.state == 1) {
                // A negative product means the sweep position and threshold lie on opposite sides
                // of zero. The maneuver starts only once the sweep has passed the threshold on its
                // own side; a zero threshold is passed at once.
                if (Math.abs(GameData.longGridC[0][0]) < Math.abs(this.threshold) || GameData.longGridC[0][0] * this.threshold < 0L) {
                    return;
                }
                this.action = (byte)PingPongGame.engine.randomRange(21L, 29L);
                if (Math.abs(this.threshold) > this.trackWidth / 2 || PingPongGame.isTwoPlayer()) {
                    this.action = 25;
                }
                this.beginManeuver(n);
                this.threshold = PingPongGame.engine.randomRange(0L, 100L);
            }
            else if (this.state == 2 && this.accumulator >= this.threshold) {
                this.applyMove(n);
            }
        }
        else if (unit.tickCounter == unit.frameDelay - 1) {
            if (this.pending) {
                // The exchange completes once the ball drops below the height it was placed at.
                if (array[1] < this.limitY) {
                    this.complete(n);
                }
            }
            else {
                this.arm(n);
            }
        }
    }

    private void beginManeuver(final int n) {
        if (this.action <= 20 || this.action >= 30) {
            return;
        }
        // 21, 24 and 27 map to mode 3, and 23, 26 and 29 map to mode 6. 22, 25 and 28 keep any
        // mode already chosen, or else pick one at random. commitLane resets the mode to -1.
        if (this.action % 3 == 0) {
            this.pendingMode = 3;
        }
        else if (this.action == 23 || this.action == 26 || this.action == 29) {
            this.pendingMode = 6;
        }
        if (this.pendingMode == -1) {
            this.pendingMode = ((PingPongGame.engine.randomRange(0L, 9L) % 2L == 0L) ? 3 : 6);
        }
        final Unit unit = this.lanes[n];
        final int n2 = (this.pendingMode == 3) ? -250 : 200;
        final int n3 = (n == 0) ? 1 : -1;
        this.startX = unit.position[0][0] + FixedMath.fromInt(n2) * n3;
        this.targetZ = (unit.position[0][2] - GameData.baseY / 3L * n3);
        this.angle = (int)FixedMath.roundToInteger(Projector.scaleToFixed(FixedMath.atan2((long)(int)(GameData.longGridC[0][0] - this.startX), (long)(int)(GameData.longGridC[0][2] - this.targetZ))));
        this.state = 2;
        this.pendingOffsets = new long[2];
        this.forward = true;
    }

    private void applyMove(final int n) {
        final long n2 = this.period / 2;
        final long n3 = n2 * ((n == 0) ? 1 : -1);
        // Actions 21 to 29 form a three-by-three grid. 21, 22 and 23 set a positive vertical
        // offset, 27, 28 and 29 set a negative one, and 24 and 26 set none. 21, 24 and 27 take
        // -n3, while 23, 26 and 29 take +n3, which is mirrored for lane 1. Action 25 and any other
        // code leave both offsets at zero.
        switch (this.action) {
            case 21: {
                this.pendingOffsets[0] = -n3;
                this.pendingOffsets[1] = n2;
                break;
            }
            case 22: {
                this.pendingOffsets[1] = n2;
                break;
            }
            case 23: {
                this.pendingOffsets[0] = n3;
                this.pendingOffsets[1] = n2;
                break;
            }
            case 24: {
                this.pendingOffsets[0] = -n3;
                break;
            }
            case 26: {
                this.pendingOffsets[0] = n3;
                break;
            }
            case 27: {
                this.pendingOffsets[0] = -n3;
                this.pendingOffsets[1] = -n2;
                break;
            }
            case 28: {
                this.pendingOffsets[1] = -n2;
                break;
            }
            case 29: {
                this.pendingOffsets[0] = n3;
                this.pendingOffsets[1] = -n2;
                break;
            }
        }
        // Picks the preset row from the vertical offset sign: 0 when it is zero, 1 when positive,
        // 2 when negative. computeSlot and computeHeading use the same rule.
        int n4 = 0;
        if (this.pendingOffsets[1] != 0L) {
            n4 = ((this.pendingOffsets[1] > 0L) ? 1 : 2);
        }
        this.lastStep = 1;
        // 100 * accumulator / 100 equals the accumulator, so heading is the preset base plus the
        // charge, for example 5000 + 40 = 5040 on the flat row.
        this.heading = VehicleController.presets[n4][2] + 100 * this.accumulator / 100;
        this.commitLane(this.lanes[n]);
        this.action = 30;
        this.accumulator = 0;
        this.state = 3;
    }

    private void commitLane(final Unit unit) {
        unit.frameSequence = ((this.pendingMode == 3) ? Unit.frames3to5 : Unit.frames6to8);
        unit.frame = this.pendingMode;
        unit.tickCounter = 0;
        unit.computeDelay(unit);
        this.pendingMode = -1;
    }

    private void arm(final int n) {
        final Unit unit = this.lanes[n];
        final long[] array = unit.position[0];
        if (unit.frame == 3 || unit.frame == 6) {
            // Frames 3 and 6 are the ones commitLane sets, so the ball is placed only after a
            // committed maneuver.
            this.limitY = 200 * Projector.focal;
            GameData.longGridA = new long[][] { { this.startX, this.limitY, this.targetZ } };
            GameData.intGridC = new int[4][3];
            this.cooldown = FixedMath.fromInt(700L);
            this.pending = true;
        }
    }

    private void complete(final int n) {
        this.speed = this.computeSlot(n);
        // pendingSnapshot has to be updated before syncLanes, which reads it through updateBounds.
        this.backup();
        this.logState(this.startX, this.limitY, this.targetZ);
        this.resetLane(this.lanes[n]);
        if (!PingPongGame.isSinglePlayer()) {
            ++this.failures;
        }
        GameData.countB = 7;
        PingPongGame.phaseTicks = 0L;
        this.syncLanes(n);
        this.pending = false;
        this.active = false;
        this.justReset = true;
        this.mirrored = !this.mirrored;
        if (GameScreen.phase != 1 && n == 0) {
            VehicleController.points += 8;
        }
    }

    private int computeSlot(final int n) {
        int n2 = 0;
        n2 = VehicleController.presets[0][0];
        int n3 = 0;
        if (this.pendingOffsets[1] != 0L) {
            n3 = ((this.pendingOffsets[1] > 0L) ? 1 : 2);
        }
        // Row 0 with heading 5040 gives 201 + 2 - 40*2/100 = 203 - 0 = 203. Lane 1 uses the mirror
        // 540 - 203 = 337.
        int n4 = VehicleController.presets[n3][0] + VehicleController.presets[n3][1] - (this.heading - VehicleController.presets[n3][2]) * VehicleController.presets[n3][1] / 100;
        if (n == 1) {
            n4 = 540 - n4;
        }
        return n4;
    }

    public void updateMode() {
        if (GameScreen.mode == 3 || GameScreen.mode == 5 || GameScreen.mode == 2 || GameScreen.mode == 0) {
            this.variant = (GameScreen.step == 21) ? 5 : 2;
        }
        else {
            this.variant = 1;
        }
    }

    private void steer(final int n) {
        if (GameData.countB != 8 && GameData.countB != 7) {
            return;
        }
        if (this.isReversed(n)) {
            return;
        }
        final int n2 = (int)(this.stepSize / 3L);
        final Unit unit = this.lanes[n];
        final long[] array = unit.position[0];
        final long[] array2 = GameData.longGridA[0];
        final long[] array3 = GameData.longGridB[0];
        final long n3 = this.targetPositions[n];
        boolean lockTarget = false;
        if (!PingPongGame.isSinglePlayer() && !PingPongGame.isTwoPlayer() && GameScreen.unitStats[n][2] == 1 && unit.frameSequence == null) {
            lockTarget = false;
            if (this.lockTarget != 0L) {
                this.clampTarget(n);
                // Both tests must hold: the ball's current depth is at least lockTarget, and its
                // previous depth is no further out than the lane.
                if (this.isWithin(this.lockTarget, array[2], array3[2], array2[2])) {
                    final int n4 = this.laneOffset(n);
                    if (Math.abs(n3 - array[0]) < this.stepSize * 2L) {
                        this.useOffset = rollChance(randomPercent(), unit.hitRate + this.rallyBonus());
                        if (n3 < array[0] + n4) {
                            this.chooseMove(array, n, n2);
                        }
                        else {
                            this.chooseAlternate(array, n, n2);
                        }
                        this.useOffset = false;
                    }
                    lockTarget = true;
                }
            }
            if (!lockTarget) {
                this.trySwitch(n, n2, array);
            }
            this.reset();
        }
        final long abs = Math.abs(array2[2]);
        final long abs2 = Math.abs(array3[2]);
        final long abs3 = Math.abs(array[2]);
        if (unit.frameSequence != null) {
            // The lane's depth lies inside both sampled ball points, so the swing ends here. The
            // segment is closed only if it is not already in state 3.
            if (GameData.countB == 8 || (abs > abs3 && abs2 > abs3)) {
                if (this.state != 3) {
                    final Unit unit2 = unit;
                    ++unit2.sequenceIndex;
                    this.finishSegment(n);
                }
                return;
            }
            if (GameScreen.unitStats[n][2] == 1 && this.lockTarget != 0L && abs > abs3 && abs2 <= abs3) {
                this.finishSegment(n);
            }
        }
        if (unit.frame != 10 && unit.frame != 13) {
            return;
        }
        if (this.lockTarget == 0L || abs < abs3 - this.stepSize) {
            return;
        }
        this.clampTarget(n);
        if (!this.isWithin(this.lockTarget, array[2], array3[2], array2[2])) {
            return;
        }
        // Copies the ball before finishManeuver replaces longGridA, so a miss can put the old
        // state back.
        final long[][] array4 = { { array2[0], array2[1], array2[2] } };
        final long[] interpolateVector = PingPongGame.interpolateVector(array[2], 2, array2, array3);
        if (Math.abs(n3 - array[0]) < this.stepSize) {
            final int n5 = n2 / 2;
            final boolean b = unit.frame == 10;
            // The window is stepSize/6 on either side. Which frame counts for which side swaps
            // when mirrored.
            if ((n3 > array[0] - n5 && (this.mirrored ? (!b) : b)) || (n3 < array[0] + n5 && (this.mirrored ? b : (!b)))) {
                final long[][] array5 = null;
                this.updateCounter();
                // A nextHeading of 9000 gives twice baseSpeed, and 6696 gives about 1.74 times
                // baseSpeed.
                interpolateVector[1] = this.baseSpeed + this.baseSpeed * this.nextHeading / 9000L;
                this.finishManeuver(n);
                this.history = (GameData.intGridB = Projector.projectPoints(GameData.longGridA));
                if (this.lastStep == this.segmentCount) {
                    GameCanvas.playMusic((byte)7, 1);
                }
                return;
            }
        }
        if (array4 != null) {
            PingPongGame.copyBallState(array4);
        }
        this.action = 30;
    }

    private int rallyBonus() {
        // rallyCount 9 gives 3 * 2 = 6, and rallyCount 16 gives 5 * 3 = 15. Mode 7 never gets a
        // bonus.
        return (GameScreen.mode == 7) ? 0 : (PingPongGame.rallyCount / 3 * (PingPongGame.rallyCount / 8 + 1));
    }

    private void finishManeuver(final int n) {
        // This must come before the adjust calls, because computeHeading and logState read
        // heading.
        this.heading = this.nextHeading;
        final int n2 = this.useOffset ? this.lanes[n].evadeRate : 0;
        switch (this.action) {
            case 21: {
                this.adjustTurnLeft(n, n2);
                break;
            }
            case 23: {
                this.adjustTurnRight(n, n2);
                break;
            }
            case 26: {
                this.adjustHeadingDown(n, n2);
                break;
            }
            case 24: {
                this.adjustHeadingUp(n, n2);
                break;
            }
            case 25: {
                this.beginPhase(n);
                break;
            }
        }
        // This must run after the adjust calls. Those calls reach flipDirection, which copies the
        // new offsets into pendingSnapshot, and updateBounds reads that snapshot.
        this.syncLanes(n);
        this.lastStep = this.quotient;
        if (n == 0 && this.lastStep == this.segmentCount) {
            this.stage = 3;
        }
        this.useOffset = false;
        this.action = 30;
        PingPongGame.fadeFrame = 0;
        if (this.justReset) {
            this.justReset = false;
        }
        if (n == 0) {
            ++PingPongGame.rallyCount;
            if (GameScreen.phase != 1) {
                // lastStep 9 gives n3 = 4 and 5 + 12 + 8 = 25 points.
                final int n3 = this.lastStep / 2;
                VehicleController.points += 5 + n3 * 3 + n3 / 2 * 4;
            }
        }
    }

    private void trySwitch(final int n, final int n2, final long[] array) {
        final long n3 = this.targetPositions[n];
        // A switch is attempted only when the ball is within baseX of the lane, nearer the centre
        // than the lane, and the target is within one stepSize.
        if (Math.abs(array[2] - GameData.longGridA[0][2]) < GameData.baseX && Math.abs(GameData.longGridA[0][2]) < Math.abs(array[2]) && Math.abs(n3 - array[0]) < this.stepSize) {
            final int randomPercent = randomPercent();
            final int laneOffset = this.laneOffset(n);
            final long n4 = this.lanes[1 - n].position[0][0];
            if (Math.abs(n4) < this.trackWidth / 2L) {
                // The even or odd roll gives 3 or 1, plus one when lane x and depth share a sign.
                // This selects one of the four pick methods at random, and is used only while the
                // other lane is near the centre.
                int n5 = (randomPercent % 2 == 0) ? 3 : 1;
                if (array[0] * array[2] >= 0L) {
                    ++n5;
                }
                if (n5 == 1) {
                    this.pickHold(n, n2, randomPercent, array);
                }
                else if (n5 == 2) {
                    this.pickAction(n, n2, randomPercent, array);
                }
                else if (n5 == 3) {
                    this.pickEscape(n, n2, randomPercent, array);
                }
                else if (n5 == 4) {
                    this.pickRecover(n, n2, randomPercent, array);
                }
            }
            else if (n4 > 0L) {
                if (n3 < array[0] + laneOffset) {
                    this.pickAction(n, n2, randomPercent, array);
                }
                else {
                    this.pickEscape(n, n2, randomPercent, array);
                }
            }
            else if (n3 < array[0] + laneOffset) {
                this.pickRecover(n, n2, randomPercent, array);
            }
            else {
                this.pickHold(n, n2, randomPercent, array);
            }
        }
        else {
            this.action = 30;
        }
    }

    private void pickAction(final int n, final int n2, final int n3, final long[] array) {
        if (array[0] < -this.trackWidth / 2L) {
            this.startCorrection(n, n2);
        }
        else if (array[0] >= -this.trackWidth / 2L && array[0] < 0L) {
            if (rollChance(n3, 30)) {
                this.startCorrection(n, n2);
            }
            else {
                this.startSwerveLeft(n, n2);
            }
        }
        else if (array[0] >= 0L && array[0] < this.trackWidth / 2L) {
            if (rollChance(n3, 20)) {
                this.startCorrection(n, n2);
            }
            else {
                this.startSwerveLeft(n, n2);
            }
        }
        else {
            this.startSwerveLeft(n, n2);
        }
    }

    private void pickEscape(final int n, final int n2, final int n3, final long[] array) {
        if (array[0] < -this.trackWidth / 2L) {
            this.startCorrection(n, n2);
        }
        else if (array[0] >= -this.trackWidth / 2L && array[0] < 0L) {
            if (rollChance(n3, 30)) {
                this.startBrake(n, n2);
            }
            else {
                this.startCorrection(n, n2);
            }
        }
        else if (array[0] >= 0L && array[0] < this.trackWidth / 2L) {
            if (rollChance(n3, 20)) {
                this.startCorrection(n, n2);
            }
            else {
                this.startBoost(n, n2);
            }
        }
        else {
            this.startBoost(n, n2);
        }
    }

    private void pickRecover(final int n, final int n2, final int n3, final long[] array) {
        if (array[0] < -this.trackWidth / 2L) {
            this.startSwerveRight(n, n2);
        }
        else if (array[0] >= -this.trackWidth / 2L && array[0] < 0L) {
            if (rollChance(n3, 30)) {
                this.startCorrection(n, n2);
            }
            else {
                this.startSwerveRight(n, n2);
            }
        }
        else if (array[0] >= 0L && array[0] < this.trackWidth / 2L) {
            if (rollChance(n3, 20)) {
                this.startSwerveLeft(n, n2);
            }
            else {
                this.startCorrection(n, n2);
            }
        }
        else {
            this.startCorrection(n, n2);
        }
    }

    private void pickHold(final int n, final int n2, final int n3, final long[] array) {
        if (array[0] < -this.trackWidth / 2L) {
            this.startBrake(n, n2);
        }
        else if (array[0] >= -this.trackWidth / 2L && array[0] < 0L) {
            if (rollChance(n3, 20)) {
                this.startCorrection(n, n2);
            }
            else {
                this.startBrake(n, n2);
            }
        }
        else if (array[0] >= 0L && array[0] < this.trackWidth / 2L) {
            if (rollChance(n3, 40)) {
                this.startCorrection(n, n2);
            }
            else {
                this.startBrake(n, n2);
            }
        }
        else {
            this.startCorrection(n, n2);
        }
    }

    private void reset() {
        if (this.action == 30) {
            return;
        }
        this.pendingOffsets = new long[2];
        this.state = 2;
        this.forward = true;
    }

    private void finishSegment(final int n) {
        final long n2 = this.period / 4L;
        switch (this.action) {
            case 21:
            case 23: {
                this.pendingOffsets[1] = -n2;
                break;
            }
            case 24:
            case 26: {
                this.pendingOffsets[1] = n2;
                break;
            }
        }
        // Quantises the accumulator down to whole steps of maxSpeed / segmentCount. The quotient
        // becomes lastStep in finishManeuver.
        final int n3 = this.maxSpeed / this.segmentCount;
        this.quotient = this.accumulator / n3;
        this.accumulator = this.quotient * n3;
        if (this.justReset) {
            if (!this.isSpecialPhase()) {
                this.accumulator /= 2;
                this.quotient /= 2;
                this.useOffset = false;
            }
        }
        else if (!this.useOffset) {
            // Sets useOffset when the new step is more than one step below the previous one, for
            // example lastStep 9 against quotient 7.
            this.useOffset = (this.lastStep - this.quotient > 1);
        }
        // With maxSpeed 100 and segmentCount 25 the step is 4. An accumulator of 37 gives quotient
        // 9, the accumulator snaps to 36, and nextHeading is 5400 + 3600*36/100 = 6696.
        this.nextHeading = 5400 + 3600 * this.accumulator / 100;
        if (this.useOffset) {
            this.nextHeading += this.heading / 10;
        }
        this.accumulator = 0;
        this.state = 3;
        this.resetLane(this.lanes[n]);
    }

    private boolean isAllowed(final int n) {
        if (VehicleController.table[this.tier] == 7) {
            return n == 15 || n == 7 || n == 14 || n == 16 || n == 11 || n == 13;
        }
        if (VehicleController.table[this.tier] == 15) {
            return n == 7 || n == 15;
        }
        // Tier codes 7 and 15 widen the accepted inputs. Any other code must match exactly.
        return n == VehicleController.table[this.tier];
    }

    private void updateCounter() {
        // wrapped is set only on the top step, where quotient exceeds segmentCount - 2.
        if (this.isSpecialPhase()) {
            this.wrapped = (this.quotient > this.segmentCount - 2);
        }
    }

    public boolean isSpecialPhase() {
        return PingPongGame.isTwoPlayer() && VehicleController.table[this.tier] == 7;
    }

    private void restore(final int n, final int n2) {
        this.angle = n;
        this.speed = n2;
        this.startX = GameData.longGridA[0][0];
        this.limitY = GameData.longGridA[0][1];
        this.targetZ = GameData.longGridA[0][2];
        this.logState(this.startX, this.limitY, this.targetZ);
    }

    private void clampTarget(final int n) {
        final long[] array = this.lanes[n].position[0];
        if (Math.abs(array[2] - this.lockTarget) > this.stepSize) {
            // Keeps lockTarget within one stepSize of the lane, on the side toward zero, for
            // example a lane at 500 with stepSize 270 and a positive target gives 230.
            this.lockTarget = array[2] + ((this.lockTarget > 0L) ? -1 : 1) * this.stepSize;
        }
    }

    private boolean isReversed(final int n) {
        // Lane 0 acts only when mirrored, and lane 1 only when not. Every flip of mirrored hands
        // control to the other lane.
        return (n == 1 && this.mirrored) || (n == 0 && !this.mirrored);
    }

    private boolean isWithin(final long n, final long n2, final long n3, final long n4) {
        return Math.abs(n4) >= Math.abs(n) && Math.abs(n2) >= Math.abs(n3);
    }

    public void updateBounds(final int n) {
        if (n == 1 && (PingPongGame.isSinglePlayer() || PingPongGame.isTwoPlayer())) {
            return;
        }
        // The projected x is shifted by the last snapshot x offset, scaled by 588 / (period/1000).
        this.targetPositions[n] = this.projectX(this.lanes[n].position[0][2]) + ((this.pendingSnapshot[0] == 0L) ? 0L : (this.pendingSnapshot[0] * 588L / (this.period / 1000L)));
        this.targetPositions[1 - n] = 0L;
    }

    private long projectX(final long n) {
        // tan is unbounded at 90 and 270, so those angles return a fixed plus or minus maxDistance
        // instead.
        if (this.angle == 90 || this.angle == 270) {
            return (this.angle == 90) ? this.maxDistance : (-this.maxDistance);
        }
        int angle = this.angle;
        if (angle >= 90) {
            // Folds the angle onto its distance from the horizontal axis, for example 120 to 60,
            // 200 to 20 and 300 to 60. The result only chooses the 3 or 6 unit bias.
            angle = Math.abs((this.angle / 270 + 1) * 180 - this.angle);
        }
        final long fromInt = FixedMath.fromInt((angle <= 15) ? 3 : 6);
        // The sign of the slope and the bias follow the side of 180. At exactly 180 no bias is
        // added.
        return GameData.longGridA[0][0] + (((this.angle > 180) ? -1 : 1) * Math.abs((n - GameData.longGridA[0][2]) * FixedMath.tan(Projector.scaleAngle(FixedMath.fromInt(this.angle)))) / Projector.focal) + ((this.angle > 180) ? fromInt : ((this.angle < 180) ? (-fromInt) : 0L));
    }

    private void adjustLane(final int n) {
        final Unit unit = this.lanes[n];
        if (unit.frameSequence != null) {
            return;
        }
        final byte[] array = GameScreen.unitStats[n];
        final boolean b = array[2] == 1;
        // Reach threshold for the other lane's distance to the ball. array[3] is multiplied by
        // zero and has no effect. With all three stats at zero this is 80 or 55 percent of baseX.
        final long n2 = GameData.baseX * (b ? 80 : 55) / 100L - GameData.baseX * (b ? 50 : 25) * (array[3] * 0 + array[4] * 70 + array[5] * 30) / 45L / 100L / 100L;
        // While the ball is still within reach of the other lane, the acting lane stays where it
        // is.
        if (Math.abs(this.lanes[1 - n].position[0][2] - GameData.longGridA[0][2]) < n2 && !this.isReversed(n)) {
            return;
        }
        final long n3 = unit.position[0][0];
        final long n4 = this.targetPositions[n];
        // Moves toward the target by maxHealth per tick and snaps onto it once closer than one
        // step. Frames 0, 1 and 2 stand for still, decreasing and increasing.
        if (Math.abs(n3 - n4) < unit.maxHealth) {
            unit.frame = 0;
            unit.position[0][0] = n4;
        }
        else if (n3 > n4) {
            unit.frame = 1;
            final long[] array2 = unit.position[0];
            final int n5 = 0;
            array2[n5] -= this.lanes[n].maxHealth;
        }
        else if (n3 < n4) {
            unit.frame = 2;
            final long[] array3 = unit.position[0];
            final int n6 = 0;
            array3[n6] += this.lanes[n].maxHealth;
        }
        unit.computeDelay(unit);
    }

    public void onTick(final int n) {
        if (GameScreen.unitStats[n][2] == 1) {
            return;
        }
        if (GameData.countA != 13) {
            return;
        }
        // This runs before the isReversed check, so both lanes note the event.
        this.checkCountdown();
        if (this.isReversed(n)) {
            return;
        }
        this.handleLane(n);
        this.checkTrigger(n);
        this.processPhase(n);
    }

    public void handleLane(final int n) {
        final Unit unit = this.lanes[n];
        final int pressedAction = PingPongGame.engine.pressedAction;
        switch (GameData.countB) {
            case 6: {
                if (this.state == 1) {
                    if (PingPongGame.isTwoPlayer() && !this.isAllowed(pressedAction)) {
                        return;
                    }
                    switch (pressedAction) {
                        case 7:
                        case 15: {
                            this.action = 25;
                            break;
                        }
                        case 12: {
                            this.action = 22;
                            break;
                        }
                        case 11: {
                            this.action = 21;
                            break;
                        }
                        case 13: {
                            this.action = 23;
                            break;
                        }
                        case 14: {
                            this.action = 24;
                            break;
                        }
                        case 16: {
                            this.action = 26;
                            break;
                        }
                        case 17: {
                            this.action = 27;
                            break;
                        }
                        case 18: {
                            this.action = 28;
                            break;
                        }
                        case 19: {
                            this.action = 29;
                            break;
                        }
                        default: {
                            this.action = 30;
                            break;
                        }
                    }
                    this.beginManeuver(n);
                    break;
                }
                break;
            }
            case 7: {
                if (unit.frameSequence == null) {
                    if (PingPongGame.isTwoPlayer() && !this.isAllowed(pressedAction)) {
                        return;
                    }
                    final int n2 = (int)this.stepSize / 3;
                    switch (pressedAction) {
                        case 7:
                        case 15: {
                            this.startCorrection(n, n2);
                            break;
                        }
                        case 11: {
                            this.startBrake(n, n2);
                            break;
                        }
                        case 13: {
                            this.startSwerveLeft(n, n2);
                            break;
                        }
                        case 14: {
                            this.startBoost(n, n2);
                            break;
                        }
                        case 16: {
                            this.startSwerveRight(n, n2);
                            break;
                        }
                        default: {
                            this.action = 30;
                            break;
                        }
                    }
                    this.reset();
                    break;
                }
                break;
            }
        }
    }

    private void noteEvent() {
        if (PingPongGame.engine.pressedAction == 15 || PingPongGame.engine.pressedAction == 7) {
            if (!this.flagged) {
                // rollLevel runs only on the first qualifying press. Nothing in this class clears
                // flagged.
                PingPongGame.rollLevel();
            }
            this.flagged = true;
        }
    }

    public void checkTrigger(final int n) {
        final Unit unit = this.lanes[n];
        final int releasedAction = PingPongGame.engine.releasedAction;
        if (GameData.countB == 6) {
            // Releasing a direction key or 7 ends the charge and applies the move.
            if (this.state == 2 && ((releasedAction > 10 && releasedAction <= 19) || releasedAction == 7)) {
                this.applyMove(n);
            }
        }
        else if (GameData.countB == 7 && unit.frameSequence != null && unit.sequenceIndex == 0 && ((releasedAction > 10 && releasedAction < 17) || releasedAction == 7) && releasedAction != 12) {
            this.finishSegment(n);
        }
    }

    public void processPhase(final int n) {
        switch (GameData.countB) {}
    }

    private void startCorrection(final int n, final int n2) {
        final long n3 = this.lanes[n].position[0][0];
        final int n4 = this.laneOffset(n);
        final boolean b = this.targetPositions[n] < n3 + n4;
        // The swing sequence is chosen from the target side and is mirrored for lane 1.
        this.queueAction(n, (byte)25, b ? n2 : (-n2), (b && n != 1) || (!b && n == 1));
    }

    private void startBoost(final int n, final int n2) {
        this.queueAction(n, (byte)24, ((n == 0) ? 2 : (-2)) * n2, true);
    }

    private void startBrake(final int n, final int n2) {
        this.queueAction(n, (byte)21, ((n == 0) ? 2 : (-2)) * n2, true);
    }

    private void startSwerveRight(final int n, final int n2) {
        this.queueAction(n, (byte)26, ((n == 0) ? -2 : 2) * n2, false);
    }

    private void startSwerveLeft(final int n, final int n2) {
        this.queueAction(n, (byte)23, ((n == 0) ? -2 : 2) * n2, false);
    }

    private void queueAction(final int n, final byte action, final int n2, final boolean b) {
        this.action = action;
        this.adjustPosition(n2, n);
        this.setLaneState(this.lanes[n], b);
    }

    private void setLaneState(final Unit unit, final boolean b) {
        unit.frameSequence = (b ? Unit.frames9to11 : Unit.frames12to14);
        unit.frame = (b ? 9 : 12);
        unit.tickCounter = 0;
        unit.computeDelay(unit);
    }

    private void beginPhase(final int n) {
        final long[] array = GameData.longGridA[0];
        array[1] = this.baseSpeed * 2L;
        // The height is set before restore, so restore copies it into limitY.
        this.restore(this.pickByDirection(180, 0), this.computeHeading(n));
        this.savedState = new long[array.length];
        System.arraycopy(array, 0, this.savedState, 0, this.savedState.length);
        this.queueSteer(n, this.lanes[n].position[0][0] < this.lanes[1 - n].position[0][0]);
    }

    private void adjustHeadingUp(final int n, final int n2) {
        this.setHeading(n, this.pickByDirection(162, 342) + n2);
    }

    private void adjustHeadingDown(final int n, final int n2) {
        this.setHeading(n, this.pickByDirection(198, 18) - n2);
    }

    private void adjustTurnRight(final int n, final int n2) {
        this.setHeading(n, this.pickByDirection(175, 355) + n2 / 3);
    }

    private void adjustTurnLeft(final int n, final int n2) {
        this.setHeading(n, this.pickByDirection(185, 5) - n2 / 3);
    }

    private void setHeading(final int n, final int n2) {
        final long[] array = GameData.longGridA[0];
        this.restore(n2, this.computeHeading(n));
        // This snapshot is what runSequence rewinds to after each trial.
        this.savedState = new long[array.length];
        System.arraycopy(array, 0, this.savedState, 0, this.savedState.length);
        final int n3 = 1 - n;
        this.queueSteer(n, this.projectX(this.lanes[n3].position[0][2]) < this.lanes[n3].position[0][0]);
    }

    // Tries the aim offset first, then the centre, then the opposite offset.
    private void queueSteer(final int n, final boolean b) {
        // Shifting left by 10 multiplies by 1024. The second negation means useOffset aims at the
        // side opposite to b.
        long n2 = this.lanes[n].spriteOffset << 10;
        if (b) {
            n2 = -n2;
        }
        if (this.useOffset) {
            n2 = -n2;
        }
        this.runSequence(new long[][] { { this.pendingOffsets[0] + n2, this.pendingOffsets[1] }, { this.pendingOffsets[0], this.pendingOffsets[1] }, { this.pendingOffsets[0] - n2, this.pendingOffsets[1] } }, n, 0);
    }

    // Simulates the shot for the given candidate and falls back to the next one if it lands out.
    private void runSequence(final long[][] array, final int n, int n2) {
        // Steps the flight until the height goes below zero. Each previous point is copied into
        // longGridB first, so the zero crossing lies between longGridB and longGridA.
        while (GameData.longGridA[0][1] >= 0L) {
            System.arraycopy(GameData.longGridA[0], 0, GameData.longGridB[0], 0, GameData.longGridB[0].length);
            GameData.longGridA = Projector2.project(array[n2]);
        }
        // Replaces the overshooting point with the point interpolated to height 0 between the last
        // two samples.
        GameData.longGridA[0] = PingPongGame.interpolateVector(0L, 1, GameData.longGridA[0], GameData.longGridB[0]);
        final boolean needsRecovery = this.needsRecovery();
        // Rewinds the ball to the snapshot taken by beginPhase or setHeading, so every candidate
        // is tried from the same start. savedState therefore has to be set before queueSteer runs,
        // and applyOffsets clears it afterwards.
        System.arraycopy(this.savedState, 0, GameData.longGridA[0], 0, this.savedState.length);
        Projector2.time = 0L;
        if (needsRecovery) {
            // If all three candidates fail needsRecovery, the unshifted middle candidate is used
            // anyway. The recursion is never deeper than the number of candidates.
            if (++n2 == array.length) {
                this.applyOffsets(array[1]);
            }
            else {
                this.runSequence(array, n, n2);
            }
        }
        else {
            this.applyOffsets(array[n2]);
        }
    }

    private void applyOffsets(final long[] array) {
        System.arraycopy(array, 0, this.pendingOffsets, 0, this.pendingOffsets.length);
        this.flipDirection();
        this.savedState = null;
    }

    private int computeHeading(final int n) {
        int n2 = 0;
        if (this.pendingOffsets[1] != 0L) {
            n2 = ((this.pendingOffsets[1] > 0L) ? 1 : 2);
        }
        // heading comes from nextHeading, 5400 + 3600*acc/100, so this adds stepTable[row][1] *
        // acc / 100. With acc 50 on row 0 this gives 163 + 7 = 170. Lane 1 mirrors it to 540 - 170
        // = 370, which wraps to 10.
        int n3 = VehicleController.stepTable[n2][0] + (this.heading - 5400) * VehicleController.stepTable[n2][1] / 3600;
        if (n == 1) {
            n3 = 540 - n3;
        }
        if (n3 > 360) {
            n3 -= 360;
        }
        if (this.useOffset) {
            final int randomPercent = randomPercent();
            // Adds or subtracts critRate, mirrored per lane, when the dodge roll passes. Otherwise
            // the heading is unchanged.
            n3 += (rollChance(randomPercent, this.lanes[n].dodgeRate + this.rallyBonus()) ? (rollChance(randomPercent, 40) ? (-1) : 1) : 0) * ((n == 0) ? -1 : 1) * this.lanes[n].critRate;
        }
        return n3;
    }

    // Checks the last two digits of the roll against the chance, counting from either end at random.
    public static boolean rollChance(final int n, final int n2) {
        final boolean b = GameCanvas.getState().randomRange(0L, 9L) % 2L == 0L;
        final int n3 = b ? n2 : (99 - n2);
        final int n4 = n / 100 * 100;
        if (n < n4 || n > n4 + 99 || (b ? (n >= n4 + n3) : (n <= n4 + n3))) {
            return false;
        }
        return true;
    }

    public boolean needsRecovery() {
        return this.isOffTrack() || this.isOutOfLaneY();
    }

    private boolean isOffTrack() {
        return Math.abs(GameData.longGridA[0][0]) > this.trackWidth + this.tolerance;
    }

    private boolean isOutOfLaneY() {
        return Math.abs(GameData.longGridA[0][2]) > GameData.baseX + this.tolerance;
    }

    public void logState(final long n, final long n2, final long n3) {
        Projector2.configure(this.heading, n, n2, n3, this.angle, this.speed, 0);
    }

    public static int randomPercent() {
        return (int)GameCanvas.getState().randomRange(0L, 999L);
    }

    private int pickByDirection(final int n, final int n2) {
        return this.mirrored ? n : n2;
    }

    private void flipDirection() {
        // The snapshot is taken before mirrored flips, and lockTarget is cleared so the next lane
        // starts without a lock.
        this.backup();
        this.mirrored = !this.mirrored;
        this.lockTarget = 0L;
    }

    private void checkCountdown() {
        if (GameData.countB == 5) {
            this.noteEvent();
        }
    }

    public void markFinished() {
        if (GameData.countB == 5) {
            this.flagged = true;
        }
    }

    private void adjustPosition(final int n, final int n2) {
        final long n3 = this.stepSize / 3L;
        final long n4 = this.lanes[n2].position[0][0];
        final long n5 = (this.action == 25) ? (this.stepSize / 2L) : this.stepSize;
        final long n6 = this.targetPositions[n2];
        // Far from the target, the lane jumps one stepSize toward it, or half that for action 25.
        // Very close, it is nudged by n. Between stepSize/3 and stepSize it stays put. action must
        // be set before this runs, which is why queueAction assigns it first.
        if (Math.abs(n6 - n4) > this.stepSize) {
            final long[] array = this.lanes[n2].position[0];
            final int n7 = 0;
            array[n7] += ((n6 > n4) ? n5 : (-n5));
        }
        else if (Math.abs(n6 - n4) < n3) {
            final long[] array2 = this.lanes[n2].position[0];
            final int n8 = 0;
            array2[n8] += n;
        }
    }

    private void resetLane(final Unit unit) {
        unit.finished = false;
        unit.nextFrame();
    }

    private int laneOffset(final int n) {
        // Negative for lane 0. A disabled lane gets the opposite sign.
        int n2 = Projector.focal;
        if (n == 0) {
            n2 = -n2;
        }
        if (!this.lanes[n].enabled) {
            return -n2;
        }
        return n2;
    }

    private void backup() {
        System.arraycopy(this.pendingOffsets, 0, this.pendingSnapshot, 0, this.pendingOffsets.length);
    }

    private void syncLanes(final int n) {
        this.updateBounds(1 - n);
        // A new array is created each time, so only lane n's flag is true.
        GameData.flags = new boolean[5];
        GameData.flags[n] = true;
        this.maxSpeed = this.lanes[1 - n].energy;
        // With opponent energy 100, own energy 70 and 25 segments, the increment is 4 + min(5,
        // 30/10 + 1) = 8. The charge speeds up when the lane has less energy than its opponent, by
        // at most 5.
        final int n2 = this.maxSpeed - this.lanes[n].energy;
        this.increment = this.maxSpeed / this.segmentCount + Math.min(5, (n2 > 0) ? (n2 / 10 + 1) : 0);
    }

    /**
     * Every rollChance check here reuses one roll. A later check is reached only after an earlier
     * one failed, so its real odds differ from its stated percentage.
     */
    private void chooseMove(final long[] array, final int n, final int n2) {
        final int randomPercent = randomPercent();
        if (array[0] < -this.trackWidth / 2L) {
            if (this.useOffset && rollChance(randomPercent, 60)) {
                this.startSwerveLeft(n, n2);
            }
            else if (rollChance(randomPercent, 40)) {
                this.startCorrection(n, n2);
            }
            else {
                this.startSwerveRight(n, n2);
            }
        }
        else if (array[0] >= -this.trackWidth / 2L && array[0] < 0L) {
            if (rollChance(randomPercent, 30)) {
                this.startSwerveRight(n, n2);
            }
            else if (rollChance(randomPercent, 20)) {
                this.startSwerveLeft(n, n2);
            }
            else {
                this.startCorrection(n, n2);
            }
        }
        else if (array[0] >= 0L && array[0] < this.trackWidth / 2L) {
            if (this.useOffset) {
                this.startSwerveRight(n, n2);
            }
            else if (rollChance(randomPercent, 40)) {
                this.startSwerveLeft(n, n2);
            }
            else {
                this.startCorrection(n, n2);
            }
        }
        else if (this.useOffset && rollChance(randomPercent, 60)) {
            this.startSwerveRight(n, n2);
        }
        else if (rollChance(randomPercent, 40)) {
            this.startCorrection(n, n2);
        }
        else {
            this.startSwerveLeft(n, n2);
        }
    }

    private void chooseAlternate(final long[] array, final int n, final int n2) {
        final int randomPercent = randomPercent();
        if (array[0] < -this.trackWidth / 2L) {
            if (this.useOffset && rollChance(randomPercent, 60)) {
                this.startBoost(n, n2);
            }
            else if (rollChance(randomPercent, 40)) {
                this.startCorrection(n, n2);
            }
            else {
                this.startBrake(n, n2);
            }
        }
        else if (array[0] >= -this.trackWidth / 2L && array[0] < 0L) {
            if (this.useOffset) {
                this.startBoost(n, n2);
            }
            else if (rollChance(randomPercent, 60)) {
                this.startBrake(n, n2);
            }
            else {
                this.startCorrection(n, n2);
            }
        }
        else if (array[0] >= 0L && array[0] < this.trackWidth / 2L) {
            if (rollChance(randomPercent, 30)) {
                this.startBoost(n, n2);
            }
            else if (rollChance(randomPercent, 20)) {
                this.startBrake(n, n2);
            }
            else {
                this.startCorrection(n, n2);
            }
        }
        else if (this.useOffset && rollChance(randomPercent, 60)) {
            this.startBrake(n, n2);
        }
        else if (rollChance(randomPercent, 40)) {
            this.startCorrection(n, n2);
        }
        else {
            this.startBoost(n, n2);
        }
    }
}
