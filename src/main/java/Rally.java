public class Rally {
    private static final int[][] returnPitchTable = {{163, 14}, {161, 18}, {158, 19}};
    public static int points;
    public static final int[][] serveTable = {{201, 2, 5000}, {198, 0, 5000}, {203, 2, 5500}};
    public static final int[] table = {0, 15, 15, 15, 14, 14, 14, 16, 16, 16, 11, 13, -1, 0, 7, 7, -1, 0, 15, 14, 16, -1, -1, -2, -2};
    public Unit[] players = null;
    public long tossLift;
    public long aimSweepStep;
    public long paddleReach;
    public long ballRadius;
    public long tableHalfWidth;
    public long netHeight;
    public long netHalfLength;
    public long maxDistance;
    public boolean tossInAir;
    public boolean serveInPlay;
    public long tossDecay;
    public long threshold;
    public long bounceZ;
    public long spinUnit;
    public boolean useOffset;
    public long[] paddleTargetX;
    private long[] shotSpin;
    public long[] flightSpin;
    public int shotSpeed;
    private int nextShotSpeed;
    private long[] savedState;
    public boolean active;
    public boolean forward;
    public int power;
    public int powerStep;
    public int maxPower;
    public int[][] hitMark;
    public int shotLevel;
    public int servesPerTurn;
    public int powerLevels;
    public long startX;
    public long startY;
    public long startZ;
    public boolean readyConfirmed;
    public boolean fullPowerReturn;
    public boolean playerZeroTurn;
    public int state;
    public byte flashFrames;
    public byte tutorialStep;
    private byte action;
    private int serveSwingFrame;
    public int yaw;
    public int pitch;
    public int serveCount;
    private int chargeLevel;

    public Rally() {
        this.tossLift = 1200L * FixedMath.one;
        this.savedState = null;
        this.serveSwingFrame = -1;
        this.aimSweepStep = 160L * FixedMath.one;
        this.paddleReach = 270L * FixedMath.one;
        this.ballRadius = 20L * FixedMath.one;
        this.tableHalfWidth = 762L * FixedMath.one;
        this.netHeight = 152L * FixedMath.one;
        this.netHalfLength = 915L * FixedMath.one;
        this.maxDistance = 3500L * FixedMath.one;
        // These are static. Constructing another controller resets them for everyone.
        GameData.halfTableLength = 1370L * FixedMath.one;
        GameData.floorY = -760L * FixedMath.one;
        GameData.playerBackOffset = 390L * FixedMath.one;
        this.players = new Unit[2];
        this.players[0] = new Unit();
        this.players[0].initialize(0);
        this.players[1] = new Unit();
        this.players[1].initialize(1);
        this.paddleTargetX = new long[2];
        this.flightSpin = new long[2];
        this.resetServesPerTurn();
        this.action = 30;
        this.spinUnit = Projector.gravity / 2;
        // Number of frameDelay periods that fit in 500, for example 25 with a delay of 20.
        this.powerLevels = 500 / (int)PingPongGame.engine.frameDelay;
    }

    public void chargePower() {
        if (this.state != 2) {
            return;
        }
        this.power += (this.forward ? this.powerStep : -this.powerStep);
        if (this.active) {
            // While active, the charge bounces between 0 and maxPower, flipping direction at each
            // end. Otherwise it only caps at maxPower.
            if ((this.power < this.maxPower && this.power > 0)) {
                return;
            }
            this.power = (this.power <= 0) ? 0 : this.maxPower;
            this.forward = !this.forward;
        }
        else {
            this.power = Math.min(this.power, this.maxPower);
        }
    }

    public void sweep() {
        if (this.state == 1) {
            GameData.aimPoint[0][0] += (this.forward ? this.aimSweepStep : (-this.aimSweepStep));
            // There is no clamp, so the sweep can overshoot three quarters of tableHalfWidth by up to
            // one aimSweepStep before it turns.
            if (Math.abs(GameData.aimPoint[0][0]) > this.tableHalfWidth * 3 / 4) {
                this.forward = !this.forward;
            }
        }
    }

    public void update(final int player) {
        this.updateServe(player);
        this.movePaddle(player);
        this.updateRally(player);
        this.players[player].tick();
    }

    private void updateServe(int player) {
        if (GameData.rallyPhase != 6) {
            return;
        }
        if (this.isOffTurn(player)) {
            return;
        }
        final Unit unit = this.players[player];
        final long[] ball = GameData.ballPos[0];
        if (GameScreen.unitStats[player][2] == 1 && !this.tossInAir && unit.frameSequence == null) {
            if (this.state == 1) {
                // A negative product means the sweep position and threshold lie on opposite sides
                // of zero. The serve starts only once the sweep has passed the threshold on its
                // own side; a zero threshold is passed at once.
                if (Math.abs(GameData.aimPoint[0][0]) < Math.abs(this.threshold) || GameData.aimPoint[0][0] * this.threshold < 0L) {
                    return;
                }
                this.action = (byte)PingPongGame.engine.randomRange(21L, 29L);
                if (Math.abs(this.threshold) > this.tableHalfWidth / 2 || PingPongGame.isTutorial()) {
                    this.action = 25;
                }
                this.beginServe(player);
                this.threshold = PingPongGame.engine.randomRange(0L, 100L);
            }
            else if (this.state == 2 && this.power >= this.threshold) {
                this.releaseServe(player);
            }
        }
        else if (unit.tickCounter == unit.frameDelay - 1) {
            if (this.tossInAir) {
                // The exchange completes once the ball drops below the height it was placed at.
                if (ball[1] < this.startY) {
                    this.strikeServe(player);
                }
            }
            else {
                this.tossBall(player);
            }
        }
    }

    private void beginServe(final int player) {
        if (this.action <= 20 || this.action >= 30) {
            return;
        }
        // 21, 24 and 27 map to mode 3, and 23, 26 and 29 map to mode 6. 22, 25 and 28 keep any
        // mode already chosen, or else pick one at random. startServeSwing resets the mode to -1.
        if (this.action % 3 == 0) {
            this.serveSwingFrame = 3;
        }
        else if (this.action == 23 || this.action == 26 || this.action == 29) {
            this.serveSwingFrame = 6;
        }
        if (this.serveSwingFrame == -1) {
            this.serveSwingFrame = ((PingPongGame.engine.randomRange(0L, 9L) % 2L == 0L) ? 3 : 6);
        }
        final Unit unit = this.players[player];
        final int tossOffset = (this.serveSwingFrame == 3) ? -250 : 200;
        final int sideSign = (player == 0) ? 1 : -1;
        this.startX = unit.position[0][0] + FixedMath.fromInt(tossOffset) * sideSign;
        this.startZ = (unit.position[0][2] - GameData.playerBackOffset / 3L * sideSign);
        this.yaw = (int)FixedMath.roundToInteger(Projector.radToDeg(FixedMath.atan2((long)(int)(GameData.aimPoint[0][0] - this.startX), (long)(int)(GameData.aimPoint[0][2] - this.startZ))));
        this.state = 2;
        this.shotSpin = new long[2];
        this.forward = true;
    }

    private void releaseServe(final int player) {
        final long spinAmount = this.spinUnit / 2;
        final long sideSpin = spinAmount * ((player == 0) ? 1 : -1);
        // Actions 21 to 29 form a three-by-three grid. 21, 22 and 23 set a positive vertical
        // offset, 27, 28 and 29 set a negative one, and 24 and 26 set none. 21, 24 and 27 take
        // -sideSpin, while 23, 26 and 29 take +sideSpin, which is mirrored for player 1. Action 25 and any other
        // code leave both offsets at zero.
        switch (this.action) {
            case 21: {
                this.shotSpin[0] = -sideSpin;
                this.shotSpin[1] = spinAmount;
                break;
            }
            case 22: {
                this.shotSpin[1] = spinAmount;
                break;
            }
            case 23: {
                this.shotSpin[0] = sideSpin;
                this.shotSpin[1] = spinAmount;
                break;
            }
            case 24: {
                this.shotSpin[0] = -sideSpin;
                break;
            }
            case 26: {
                this.shotSpin[0] = sideSpin;
                break;
            }
            case 27: {
                this.shotSpin[0] = -sideSpin;
                this.shotSpin[1] = -spinAmount;
                break;
            }
            case 28: {
                this.shotSpin[1] = -spinAmount;
                break;
            }
            case 29: {
                this.shotSpin[0] = sideSpin;
                this.shotSpin[1] = -spinAmount;
                break;
            }
        }
        // Picks the preset row from the vertical offset sign: 0 when it is zero, 1 when positive,
        // 2 when negative. servePitch and returnPitch use the same rule.
        int row = 0;
        if (this.shotSpin[1] != 0L) {
            row = ((this.shotSpin[1] > 0L) ? 1 : 2);
        }
        this.shotLevel = 1;
        // 100 * power / 100 equals the power, so shotSpeed is the preset base plus the
        // charge, for example 5000 + 40 = 5040 on the flat row.
        this.shotSpeed = Rally.serveTable[row][2] + 100 * this.power / 100;
        this.startServeSwing(this.players[player]);
        this.action = 30;
        this.power = 0;
        this.state = 3;
    }

    private void startServeSwing(final Unit unit) {
        unit.frameSequence = ((this.serveSwingFrame == 3) ? Unit.frames3to5 : Unit.frames6to8);
        unit.frame = this.serveSwingFrame;
        unit.tickCounter = 0;
        unit.computeDelay(unit);
        this.serveSwingFrame = -1;
    }

    private void tossBall(final int player) {
        final Unit unit = this.players[player];
        final long[] array = unit.position[0];
        if (unit.frame == 3 || unit.frame == 6) {
            // Frames 3 and 6 are the ones startServeSwing sets, so the ball is placed only after a
            // committed serve.
            this.startY = 200 * Projector.fixedOne;
            GameData.ballPos = new long[][] { { this.startX, this.startY, this.startZ } };
            GameData.trailDots = new int[4][3];
            this.tossDecay = FixedMath.fromInt(700L);
            this.tossInAir = true;
        }
    }

    private void strikeServe(final int player) {
        this.pitch = this.servePitch(player);
        // flightSpin has to be updated before prepareReceiver, which reads it through updatePaddleTarget.
        this.commitSpin();
        this.startFlight(this.startX, this.startY, this.startZ);
        this.resumeAnimation(this.players[player]);
        if (!PingPongGame.isServeReturnTraining()) {
            ++this.serveCount;
        }
        GameData.rallyPhase = 7;
        PingPongGame.phaseTicks = 0L;
        this.prepareReceiver(player);
        this.tossInAir = false;
        this.active = false;
        this.serveInPlay = true;
        this.playerZeroTurn = !this.playerZeroTurn;
        if (GameScreen.phase != 1 && player == 0) {
            Rally.points += 8;
        }
    }

    private int servePitch(final int player) {
        int row = 0;
        if (this.shotSpin[1] != 0L) {
            row = ((this.shotSpin[1] > 0L) ? 1 : 2);
        }
        // Row 0 with shotSpeed 5040 gives 201 + 2 - 40*2/100 = 203 - 0 = 203. Player 1 uses the mirror
        // 540 - 203 = 337.
        int pitch = Rally.serveTable[row][0] + Rally.serveTable[row][1] - (this.shotSpeed - Rally.serveTable[row][2]) * Rally.serveTable[row][1] / 100;
        if (player == 1) {
            pitch = 540 - pitch;
        }
        return pitch;
    }

    public void resetServesPerTurn() {
        if (GameScreen.mode == 3 || GameScreen.mode == 5 || GameScreen.mode == 2 || GameScreen.mode == 0) {
            this.servesPerTurn = (GameScreen.step == 21) ? 5 : 2;
        }
        else {
            this.servesPerTurn = 1;
        }
    }

    private void updateRally(final int player) {
        if (GameData.rallyPhase != 8 && GameData.rallyPhase != 7) {
            return;
        }
        if (this.isOffTurn(player)) {
            return;
        }
        final int nudge = (int)(this.paddleReach / 3L);
        final Unit unit = this.players[player];
        final long[] paddlePos = unit.position[0];
        final long[] ball = GameData.ballPos[0];
        final long[] prevBall = GameData.prevBallPos[0];
        final long targetX = this.paddleTargetX[player];
        boolean shotChosen = false;
        if (!PingPongGame.isServeReturnTraining() && !PingPongGame.isTutorial() && GameScreen.unitStats[player][2] == 1 && unit.frameSequence == null) {
            shotChosen = false;
            if (this.bounceZ != 0L) {
                this.clampBounceZ(player);
                // Both tests must hold: the ball's current depth is at least bounceZ, and its
                // previous depth is no further out than the paddle.
                if (this.isWithin(this.bounceZ, paddlePos[2], prevBall[2], ball[2])) {
                    final int sideOffset = this.sideBias(player);
                    if (Math.abs(targetX - paddlePos[0]) < this.paddleReach * 2L) {
                        this.useOffset = rollChance(randomPercent(), unit.hitRate + this.rallyBonus());
                        if (targetX < paddlePos[0] + sideOffset) {
                            this.chooseForehandShot(paddlePos, player, nudge);
                        }
                        else {
                            this.chooseBackhandShot(paddlePos, player, nudge);
                        }
                        this.useOffset = false;
                    }
                    shotChosen = true;
                }
            }
            if (!shotChosen) {
                this.cpuPickShot(player, nudge, paddlePos);
            }
            this.startSwingCharge();
        }
        final long ballDepth = Math.abs(ball[2]);
        final long prevBallDepth = Math.abs(prevBall[2]);
        final long paddleDepth = Math.abs(paddlePos[2]);
        if (unit.frameSequence != null) {
            // The paddle's depth lies inside both sampled ball points, so the swing ends here. The
            // segment is closed only if it is not already in state 3.
            if (GameData.rallyPhase == 8 || (ballDepth > paddleDepth && prevBallDepth > paddleDepth)) {
                if (this.state != 3) {
                    final Unit unit2 = unit;
                    ++unit2.sequenceIndex;
                    this.releaseSwing(player);
                }
                return;
            }
            if (GameScreen.unitStats[player][2] == 1 && this.bounceZ != 0L && ballDepth > paddleDepth && prevBallDepth <= paddleDepth) {
                this.releaseSwing(player);
            }
        }
        if (unit.frame != 10 && unit.frame != 13) {
            return;
        }
        if (this.bounceZ == 0L || ballDepth < paddleDepth - this.paddleReach) {
            return;
        }
        this.clampBounceZ(player);
        if (!this.isWithin(this.bounceZ, paddlePos[2], prevBall[2], ball[2])) {
            return;
        }
        // Copies the ball before strikeReturn replaces ballPos, so a miss can put the old
        // state back.
        final long[][] savedBall = { { ball[0], ball[1], ball[2] } };
        final long[] interpolateVector = PingPongGame.interpolateVector(paddlePos[2], 2, ball, prevBall);
        if (Math.abs(targetX - paddlePos[0]) < this.paddleReach) {
            final int n5 = nudge / 2;
            final boolean backhandFrame = unit.frame == 10;
            // The window is paddleReach/6 on either side. Which frame counts for which side swaps
            // when playerZeroTurn.
            if ((targetX > paddlePos[0] - n5 && (this.playerZeroTurn ? (!backhandFrame) : backhandFrame)) || (targetX < paddlePos[0] + n5 && (this.playerZeroTurn ? backhandFrame : (!backhandFrame)))) {
                this.checkDrillFullPower();
                // A nextShotSpeed of 9000 gives twice netHeight, and 6696 gives about 1.74 times
                // netHeight.
                interpolateVector[1] = this.netHeight + this.netHeight * this.nextShotSpeed / 9000L;
                this.strikeReturn(player);
                this.hitMark = (GameData.ballScreen = Projector.projectPoints(GameData.ballPos));
                if (this.shotLevel == this.powerLevels) {
                    GameCanvas.playMusic((byte)7, 1);
                }
                return;
            }
        }
        if (savedBall != null) {
            PingPongGame.copyBallState(savedBall);
        }
        this.action = 30;
    }

    private int rallyBonus() {
        // rallyCount 9 gives 3 * 2 = 6, and rallyCount 16 gives 5 * 3 = 15. Mode 7 never gets a
        // bonus.
        return (GameScreen.mode == 7) ? 0 : (PingPongGame.rallyCount / 3 * (PingPongGame.rallyCount / 8 + 1));
    }

    private void strikeReturn(final int player) {
        // This must come before the adjust calls, because returnPitch and startFlight read
        // shotSpeed.
        this.shotSpeed = this.nextShotSpeed;
        final int deviation = this.useOffset ? this.players[player].evadeRate : 0;
        switch (this.action) {
            case 21: {
                this.aimBackhandChop(player, deviation);
                break;
            }
            case 23: {
                this.aimForehandChop(player, deviation);
                break;
            }
            case 26: {
                this.aimForehandDrive(player, deviation);
                break;
            }
            case 24: {
                this.aimBackhandDrive(player, deviation);
                break;
            }
            case 25: {
                this.aimPush(player);
                break;
            }
        }
        // This must run after the adjust calls. Those calls reach passTurn, which copies the
        // new offsets into flightSpin, and updatePaddleTarget reads that snapshot.
        this.prepareReceiver(player);
        this.shotLevel = this.chargeLevel;
        if (player == 0 && this.shotLevel == this.powerLevels) {
            this.flashFrames = 3;
        }
        this.useOffset = false;
        this.action = 30;
        PingPongGame.fadeFrame = 0;
        if (this.serveInPlay) {
            this.serveInPlay = false;
        }
        if (player == 0) {
            ++PingPongGame.rallyCount;
            if (GameScreen.phase != 1) {
                // shotLevel 9 gives n3 = 4 and 5 + 12 + 8 = 25 points.
                final int n3 = this.shotLevel / 2;
                Rally.points += 5 + n3 * 3 + n3 / 2 * 4;
            }
        }
    }

    private void cpuPickShot(final int player, final int nudge, final long[] paddlePos) {
        final long targetX = this.paddleTargetX[player];
        // A switch is attempted only when the ball is within halfTableLength of the paddle, nearer
        // the centre than the paddle, and the target is within one paddleReach.
        if (Math.abs(paddlePos[2] - GameData.ballPos[0][2]) < GameData.halfTableLength && Math.abs(GameData.ballPos[0][2]) < Math.abs(paddlePos[2]) && Math.abs(targetX - paddlePos[0]) < this.paddleReach) {
            final int randomPercent = randomPercent();
            final int sideBias = this.sideBias(player);
            final long opponentX = this.players[1 - player].position[0][0];
            if (Math.abs(opponentX) < this.tableHalfWidth / 2L) {
                // The even or odd roll gives 3 or 1, plus one when paddle x and depth share a sign.
                // This selects one of the four pick methods at random, and is used only while the
                // other paddle is near the centre.
                int n5 = (randomPercent % 2 == 0) ? 3 : 1;
                if (paddlePos[0] * paddlePos[2] >= 0L) {
                    ++n5;
                }
                if (n5 == 1) {
                    this.pickHold(player, nudge, randomPercent, paddlePos);
                }
                else if (n5 == 2) {
                    this.pickAction(player, nudge, randomPercent, paddlePos);
                }
                else if (n5 == 3) {
                    this.pickEscape(player, nudge, randomPercent, paddlePos);
                }
                else if (n5 == 4) {
                    this.pickRecover(player, nudge, randomPercent, paddlePos);
                }
            }
            else if (opponentX > 0L) {
                if (targetX < paddlePos[0] + sideBias) {
                    this.pickAction(player, nudge, randomPercent, paddlePos);
                }
                else {
                    this.pickEscape(player, nudge, randomPercent, paddlePos);
                }
            }
            else if (targetX < paddlePos[0] + sideBias) {
                this.pickRecover(player, nudge, randomPercent, paddlePos);
            }
            else {
                this.pickHold(player, nudge, randomPercent, paddlePos);
            }
        }
        else {
            this.action = 30;
        }
    }

    private void pickAction(final int player, final int nudge, final int roll, final long[] paddlePos) {
        if (paddlePos[0] < -this.tableHalfWidth / 2L) {
            this.startPush(player, nudge);
        }
        else if (paddlePos[0] >= -this.tableHalfWidth / 2L && paddlePos[0] < 0L) {
            if (rollChance(roll, 30)) {
                this.startPush(player, nudge);
            }
            else {
                this.startForehandChop(player, nudge);
            }
        }
        else if (paddlePos[0] >= 0L && paddlePos[0] < this.tableHalfWidth / 2L) {
            if (rollChance(roll, 20)) {
                this.startPush(player, nudge);
            }
            else {
                this.startForehandChop(player, nudge);
            }
        }
        else {
            this.startForehandChop(player, nudge);
        }
    }

    private void pickEscape(final int player, final int nudge, final int roll, final long[] paddlePos) {
        if (paddlePos[0] < -this.tableHalfWidth / 2L) {
            this.startPush(player, nudge);
        }
        else if (paddlePos[0] >= -this.tableHalfWidth / 2L && paddlePos[0] < 0L) {
            if (rollChance(roll, 30)) {
                this.startBackhandChop(player, nudge);
            }
            else {
                this.startPush(player, nudge);
            }
        }
        else if (paddlePos[0] >= 0L && paddlePos[0] < this.tableHalfWidth / 2L) {
            if (rollChance(roll, 20)) {
                this.startPush(player, nudge);
            }
            else {
                this.startBackhandDrive(player, nudge);
            }
        }
        else {
            this.startBackhandDrive(player, nudge);
        }
    }

    private void pickRecover(final int player, final int nudge, final int roll, final long[] paddlePos) {
        if (paddlePos[0] < -this.tableHalfWidth / 2L) {
            this.startForehandDrive(player, nudge);
        }
        else if (paddlePos[0] >= -this.tableHalfWidth / 2L && paddlePos[0] < 0L) {
            if (rollChance(roll, 30)) {
                this.startPush(player, nudge);
            }
            else {
                this.startForehandDrive(player, nudge);
            }
        }
        else if (paddlePos[0] >= 0L && paddlePos[0] < this.tableHalfWidth / 2L) {
            if (rollChance(roll, 20)) {
                this.startForehandChop(player, nudge);
            }
            else {
                this.startPush(player, nudge);
            }
        }
        else {
            this.startPush(player, nudge);
        }
    }

    private void pickHold(final int player, final int nudge, final int roll, final long[] paddlePos) {
        if (paddlePos[0] < -this.tableHalfWidth / 2L) {
            this.startBackhandChop(player, nudge);
        }
        else if (paddlePos[0] >= -this.tableHalfWidth / 2L && paddlePos[0] < 0L) {
            if (rollChance(roll, 20)) {
                this.startPush(player, nudge);
            }
            else {
                this.startBackhandChop(player, nudge);
            }
        }
        else if (paddlePos[0] >= 0L && paddlePos[0] < this.tableHalfWidth / 2L) {
            if (rollChance(roll, 40)) {
                this.startPush(player, nudge);
            }
            else {
                this.startBackhandChop(player, nudge);
            }
        }
        else {
            this.startPush(player, nudge);
        }
    }

    private void startSwingCharge() {
        if (this.action == 30) {
            return;
        }
        this.shotSpin = new long[2];
        this.state = 2;
        this.forward = true;
    }

    private void releaseSwing(final int player) {
        final long spinAmount = this.spinUnit / 4L;
        switch (this.action) {
            case 21:
            case 23: {
                this.shotSpin[1] = -spinAmount;
                break;
            }
            case 24:
            case 26: {
                this.shotSpin[1] = spinAmount;
                break;
            }
        }
        // Quantises the power down to whole steps of maxPower / powerLevels. The chargeLevel
        // becomes shotLevel in strikeReturn.
        final int levelSize = this.maxPower / this.powerLevels;
        this.chargeLevel = this.power / levelSize;
        this.power = this.chargeLevel * levelSize;
        if (this.serveInPlay) {
            if (!this.isSpecialPhase()) {
                this.power /= 2;
                this.chargeLevel /= 2;
                this.useOffset = false;
            }
        }
        else if (!this.useOffset) {
            // Sets useOffset when the new step is more than one step below the previous one, for
            // example shotLevel 9 against chargeLevel 7.
            this.useOffset = (this.shotLevel - this.chargeLevel > 1);
        }
        // With maxPower 100 and powerLevels 25 the step is 4. An power of 37 gives chargeLevel
        // 9, the power snaps to 36, and nextShotSpeed is 5400 + 3600*36/100 = 6696.
        this.nextShotSpeed = 5400 + 3600 * this.power / 100;
        if (this.useOffset) {
            this.nextShotSpeed += this.shotSpeed / 10;
        }
        this.power = 0;
        this.state = 3;
        this.resumeAnimation(this.players[player]);
    }

    private boolean isAllowed(final int keyAction) {
        if (Rally.table[this.tutorialStep] == 7) {
            return keyAction == 15 || keyAction == 7 || keyAction == 14 || keyAction == 16 || keyAction == 11 || keyAction == 13;
        }
        if (Rally.table[this.tutorialStep] == 15) {
            return keyAction == 7 || keyAction == 15;
        }
        // Tier codes 7 and 15 widen the accepted inputs. Any other code must match exactly.
        return keyAction == Rally.table[this.tutorialStep];
    }

    private void checkDrillFullPower() {
        // fullPowerReturn is set only on the top step, where chargeLevel exceeds powerLevels - 2.
        if (this.isSpecialPhase()) {
            this.fullPowerReturn = (this.chargeLevel > this.powerLevels - 2);
        }
    }

    public boolean isSpecialPhase() {
        return PingPongGame.isTutorial() && Rally.table[this.tutorialStep] == 7;
    }

    private void launchFromBall(final int yaw, final int pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.startX = GameData.ballPos[0][0];
        this.startY = GameData.ballPos[0][1];
        this.startZ = GameData.ballPos[0][2];
        this.startFlight(this.startX, this.startY, this.startZ);
    }

    private void clampBounceZ(final int player) {
        final long[] paddlePos = this.players[player].position[0];
        if (Math.abs(paddlePos[2] - this.bounceZ) > this.paddleReach) {
            // Keeps bounceZ within one paddleReach of the paddle, on the side toward zero, for
            // example a paddle at 500 with paddleReach 270 and a positive target gives 230.
            this.bounceZ = paddlePos[2] + ((this.bounceZ > 0L) ? -1 : 1) * this.paddleReach;
        }
    }

    private boolean isOffTurn(final int player) {
        // Player 0 acts only when playerZeroTurn, and player 1 only when not. Every flip of playerZeroTurn hands
        // control to the other player.
        return (player == 1 && this.playerZeroTurn) || (player == 0 && !this.playerZeroTurn);
    }

    private boolean isWithin(final long bounceDepth, final long paddleDepth, final long prevBallDepth, final long ballDepth) {
        return Math.abs(ballDepth) >= Math.abs(bounceDepth) && Math.abs(paddleDepth) >= Math.abs(prevBallDepth);
    }

    public void updatePaddleTarget(final int player) {
        if (player == 1 && (PingPongGame.isServeReturnTraining() || PingPongGame.isTutorial())) {
            return;
        }
        // The projected x is shifted by the last snapshot x offset, scaled by 588 / (period/1000).
        this.paddleTargetX[player] = this.projectX(this.players[player].position[0][2]) + ((this.flightSpin[0] == 0L) ? 0L : (this.flightSpin[0] * 588L / (this.spinUnit / 1000L)));
        this.paddleTargetX[1 - player] = 0L;
    }

    private long projectX(final long depth) {
        // tan is unbounded at 90 and 270, so those angles return a fixed plus or minus maxDistance
        // instead.
        if (this.yaw == 90 || this.yaw == 270) {
            return (this.yaw == 90) ? this.maxDistance : (-this.maxDistance);
        }
        int angle = this.yaw;
        if (angle >= 90) {
            // Folds the angle onto its distance from the horizontal axis, for example 120 to 60,
            // 200 to 20 and 300 to 60. The result only chooses the 3 or 6 unit bias.
            angle = Math.abs((this.yaw / 270 + 1) * 180 - this.yaw);
        }
        final long fromInt = FixedMath.fromInt((angle <= 15) ? 3 : 6);
        // The sign of the slope and the bias follow the side of 180. At exactly 180 no bias is
        // added.
        return GameData.ballPos[0][0] + (((this.yaw > 180) ? -1 : 1) * Math.abs((depth - GameData.ballPos[0][2]) * FixedMath.tan(Projector.degToRad(FixedMath.fromInt(this.yaw)))) / Projector.fixedOne) + ((this.yaw > 180) ? fromInt : ((this.yaw < 180) ? (-fromInt) : 0L));
    }

    private void movePaddle(final int player) {
        final Unit unit = this.players[player];
        if (unit.frameSequence != null) {
            return;
        }
        final byte[] stats = GameScreen.unitStats[player];
        final boolean isCpu = stats[2] == 1;
        // Reach threshold for the other paddle's distance to the ball. stats[3] is multiplied by
        // zero and has no effect. With all three stats at zero this is 80 or 55 percent of halfTableLength.
        final long n2 = GameData.halfTableLength * (isCpu ? 80 : 55) / 100L - GameData.halfTableLength * (isCpu ? 50 : 25) * (stats[3] * 0 + stats[4] * 70 + stats[5] * 30) / 45L / 100L / 100L;
        // While the ball is still within reach of the other paddle, the acting paddle stays where it
        // is.
        if (Math.abs(this.players[1 - player].position[0][2] - GameData.ballPos[0][2]) < n2 && !this.isOffTurn(player)) {
            return;
        }
        final long paddleX = unit.position[0][0];
        final long targetX = this.paddleTargetX[player];
        // Moves toward the target by moveStep per tick and snaps onto it once closer than one
        // step. Frames 0, 1 and 2 stand for still, decreasing and increasing.
        if (Math.abs(paddleX - targetX) < unit.moveStep) {
            unit.frame = 0;
            unit.position[0][0] = targetX;
        }
        else if (paddleX > targetX) {
            unit.frame = 1;
            unit.position[0][0] -= this.players[player].moveStep;
        }
        else if (paddleX < targetX) {
            unit.frame = 2;
            unit.position[0][0] += this.players[player].moveStep;
        }
        unit.computeDelay(unit);
    }

    public void onTick(final int player) {
        if (GameScreen.unitStats[player][2] == 1) {
            return;
        }
        if (GameData.playState != 13) {
            return;
        }
        // This runs before the isOffTurn check, so both players note the event.
        this.checkReadyPrompt();
        if (this.isOffTurn(player)) {
            return;
        }
        this.handleKeyPress(player);
        this.handleKeyRelease(player);
        this.processPhase(player);
    }

    public void handleKeyPress(final int player) {
        final Unit unit = this.players[player];
        final int pressedAction = PingPongGame.engine.pressedAction;
        switch (GameData.rallyPhase) {
            case 6: {
                if (this.state == 1) {
                    if (PingPongGame.isTutorial() && !this.isAllowed(pressedAction)) {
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
                    this.beginServe(player);
                    break;
                }
                break;
            }
            case 7: {
                if (unit.frameSequence == null) {
                    if (PingPongGame.isTutorial() && !this.isAllowed(pressedAction)) {
                        return;
                    }
                    final int nudge = (int)this.paddleReach / 3;
                    switch (pressedAction) {
                        case 7:
                        case 15: {
                            this.startPush(player, nudge);
                            break;
                        }
                        case 11: {
                            this.startBackhandChop(player, nudge);
                            break;
                        }
                        case 13: {
                            this.startForehandChop(player, nudge);
                            break;
                        }
                        case 14: {
                            this.startBackhandDrive(player, nudge);
                            break;
                        }
                        case 16: {
                            this.startForehandDrive(player, nudge);
                            break;
                        }
                        default: {
                            this.action = 30;
                            break;
                        }
                    }
                    this.startSwingCharge();
                    break;
                }
                break;
            }
        }
    }

    private void confirmReady() {
        if (PingPongGame.engine.pressedAction == 15 || PingPongGame.engine.pressedAction == 7) {
            if (!this.readyConfirmed) {
                // rollLevel runs only on the first qualifying press. Nothing in this class clears
                // readyConfirmed.
                PingPongGame.rollLevel();
            }
            this.readyConfirmed = true;
        }
    }

    public void handleKeyRelease(final int player) {
        final Unit unit = this.players[player];
        final int releasedAction = PingPongGame.engine.releasedAction;
        if (GameData.rallyPhase == 6) {
            // Releasing a direction key or 7 ends the charge and applies the move.
            if (this.state == 2 && ((releasedAction > 10 && releasedAction <= 19) || releasedAction == 7)) {
                this.releaseServe(player);
            }
        }
        else if (GameData.rallyPhase == 7 && unit.frameSequence != null && unit.sequenceIndex == 0 && ((releasedAction > 10 && releasedAction < 17) || releasedAction == 7) && releasedAction != 12) {
            this.releaseSwing(player);
        }
    }

    public void processPhase(final int player) {
        switch (GameData.rallyPhase) {}
    }

    private void startPush(final int player, final int nudge) {
        final long paddleX = this.players[player].position[0][0];
        final int sideOffset = this.sideBias(player);
        final boolean b = this.paddleTargetX[player] < paddleX + sideOffset;
        // The swing sequence is chosen from the target side and is mirrored for player 1.
        this.queueShot(player, (byte)25, b ? nudge : (-nudge), (b && player != 1) || (!b && player == 1));
    }

    private void startBackhandDrive(final int player, final int nudge) {
        this.queueShot(player, (byte)24, ((player == 0) ? 2 : (-2)) * nudge, true);
    }

    private void startBackhandChop(final int player, final int nudge) {
        this.queueShot(player, (byte)21, ((player == 0) ? 2 : (-2)) * nudge, true);
    }

    private void startForehandDrive(final int player, final int nudge) {
        this.queueShot(player, (byte)26, ((player == 0) ? -2 : 2) * nudge, false);
    }

    private void startForehandChop(final int player, final int nudge) {
        this.queueShot(player, (byte)23, ((player == 0) ? -2 : 2) * nudge, false);
    }

    private void queueShot(final int player, final byte action, final int nudge, final boolean backhand) {
        this.action = action;
        this.stepPaddle(nudge, player);
        this.startReturnSwing(this.players[player], backhand);
    }

    private void startReturnSwing(final Unit unit, final boolean backhand) {
        unit.frameSequence = (backhand ? Unit.frames9to11 : Unit.frames12to14);
        unit.frame = (backhand ? 9 : 12);
        unit.tickCounter = 0;
        unit.computeDelay(unit);
    }

    private void aimPush(final int player) {
        final long[] ball = GameData.ballPos[0];
        ball[1] = this.netHeight * 2L;
        // The height is set before launchFromBall, so launchFromBall copies it into startY.
        this.launchFromBall(this.pickByDirection(180, 0), this.returnPitch(player));
        this.savedState = new long[ball.length];
        System.arraycopy(ball, 0, this.savedState, 0, this.savedState.length);
        this.chooseSideSpin(player, this.players[player].position[0][0] < this.players[1 - player].position[0][0]);
    }

    private void aimBackhandDrive(final int player, final int deviation) {
        this.aimShot(player, this.pickByDirection(162, 342) + deviation);
    }

    private void aimForehandDrive(final int player, final int deviation) {
        this.aimShot(player, this.pickByDirection(198, 18) - deviation);
    }

    private void aimForehandChop(final int player, final int deviation) {
        this.aimShot(player, this.pickByDirection(175, 355) + deviation / 3);
    }

    private void aimBackhandChop(final int player, final int deviation) {
        this.aimShot(player, this.pickByDirection(185, 5) - deviation / 3);
    }

    private void aimShot(final int player, final int yaw) {
        final long[] ball = GameData.ballPos[0];
        this.launchFromBall(yaw, this.returnPitch(player));
        // This snapshot is what trySpinCandidates rewinds to after each trial.
        this.savedState = new long[ball.length];
        System.arraycopy(ball, 0, this.savedState, 0, this.savedState.length);
        final int opponent = 1 - player;
        this.chooseSideSpin(player, this.projectX(this.players[opponent].position[0][2]) < this.players[opponent].position[0][0]);
    }

    // Tries the aim offset first, then the centre, then the opposite offset.
    private void chooseSideSpin(final int player, final boolean b) {
        // Shifting left by 10 multiplies by 1024. The second negation means useOffset aims at the
        // side opposite to b.
        long n2 = this.players[player].spinRange << 10;
        if (b) {
            n2 = -n2;
        }
        if (this.useOffset) {
            n2 = -n2;
        }
        this.trySpinCandidates(new long[][] { { this.shotSpin[0] + n2, this.shotSpin[1] }, { this.shotSpin[0], this.shotSpin[1] }, { this.shotSpin[0] - n2, this.shotSpin[1] } }, player, 0);
    }

    // Simulates the shot for the given candidate and falls back to the next one if it lands out.
    private void trySpinCandidates(final long[][] candidates, final int player, int index) {
        // Steps the flight until the height goes below zero. Each previous point is copied into
        // prevBallPos first, so the zero crossing lies between prevBallPos and ballPos.
        while (GameData.ballPos[0][1] >= 0L) {
            System.arraycopy(GameData.ballPos[0], 0, GameData.prevBallPos[0], 0, GameData.prevBallPos[0].length);
            GameData.ballPos = Trajectory.project(candidates[index]);
        }
        // Replaces the overshooting point with the point interpolated to height 0 between the last
        // two samples.
        GameData.ballPos[0] = PingPongGame.interpolateVector(0L, 1, GameData.ballPos[0], GameData.prevBallPos[0]);
        final boolean isOffTable = this.isOffTable();
        // Rewinds the ball to the snapshot taken by aimPush or aimShot, so every candidate
        // is tried from the same start. savedState therefore has to be set before chooseSideSpin runs,
        // and acceptSpin clears it afterwards.
        System.arraycopy(this.savedState, 0, GameData.ballPos[0], 0, this.savedState.length);
        Trajectory.elapsed = 0L;
        if (isOffTable) {
            // If all three candidates fail isOffTable, the unshifted middle candidate is used
            // anyway. The recursion is never deeper than the number of candidates.
            if (++index == candidates.length) {
                this.acceptSpin(candidates[1]);
            }
            else {
                this.trySpinCandidates(candidates, player, index);
            }
        }
        else {
            this.acceptSpin(candidates[index]);
        }
    }

    private void acceptSpin(final long[] spin) {
        System.arraycopy(spin, 0, this.shotSpin, 0, this.shotSpin.length);
        this.passTurn();
        this.savedState = null;
    }

    private int returnPitch(final int player) {
        int row = 0;
        if (this.shotSpin[1] != 0L) {
            row = ((this.shotSpin[1] > 0L) ? 1 : 2);
        }
        // shotSpeed comes from nextShotSpeed, 5400 + 3600*acc/100, so this adds returnPitchTable[row][1] *
        // acc / 100. With acc 50 on row 0 this gives 163 + 7 = 170. Player 1 mirrors it to 540 - 170
        // = 370, which wraps to 10.
        int pitch = Rally.returnPitchTable[row][0] + (this.shotSpeed - 5400) * Rally.returnPitchTable[row][1] / 3600;
        if (player == 1) {
            pitch = 540 - pitch;
        }
        if (pitch > 360) {
            pitch -= 360;
        }
        if (this.useOffset) {
            final int randomPercent = randomPercent();
            // Adds or subtracts critRate, mirrored per player, when the dodge roll passes. Otherwise
            // the shotSpeed is unchanged.
            pitch += (rollChance(randomPercent, this.players[player].dodgeRate + this.rallyBonus()) ? (rollChance(randomPercent, 40) ? (-1) : 1) : 0) * ((player == 0) ? -1 : 1) * this.players[player].critRate;
        }
        return pitch;
    }

    // Checks the last two digits of the roll against the chance, counting from either end at random.
    public static boolean rollChance(final int roll, final int chance) {
        final boolean b = GameCanvas.getState().randomRange(0L, 9L) % 2L == 0L;
        final int n3 = b ? chance : (99 - chance);
        final int n4 = roll / 100 * 100;
        if (roll < n4 || roll > n4 + 99 || (b ? (roll >= n4 + n3) : (roll <= n4 + n3))) {
            return false;
        }
        return true;
    }

    public boolean isOffTable() {
        return this.isPastSideline() || this.isPastEndline();
    }

    private boolean isPastSideline() {
        return Math.abs(GameData.ballPos[0][0]) > this.tableHalfWidth + this.ballRadius;
    }

    private boolean isPastEndline() {
        return Math.abs(GameData.ballPos[0][2]) > GameData.halfTableLength + this.ballRadius;
    }

    public void startFlight(final long x, final long y, final long z) {
        Trajectory.configure(this.shotSpeed, x, y, z, this.yaw, this.pitch, 0);
    }

    public static int randomPercent() {
        return (int)GameCanvas.getState().randomRange(0L, 999L);
    }

    private int pickByDirection(final int player0Value, final int player1Value) {
        return this.playerZeroTurn ? player0Value : player1Value;
    }

    private void passTurn() {
        // The snapshot is taken before playerZeroTurn flips, and bounceZ is cleared so the next player
        // starts without a lock.
        this.commitSpin();
        this.playerZeroTurn = !this.playerZeroTurn;
        this.bounceZ = 0L;
    }

    private void checkReadyPrompt() {
        if (GameData.rallyPhase == 5) {
            this.confirmReady();
        }
    }

    public void autoConfirmReady() {
        if (GameData.rallyPhase == 5) {
            this.readyConfirmed = true;
        }
    }

    private void stepPaddle(final int nudge, final int player) {
        final long n3 = this.paddleReach / 3L;
        final long paddleX = this.players[player].position[0][0];
        final long n5 = (this.action == 25) ? (this.paddleReach / 2L) : this.paddleReach;
        final long targetX = this.paddleTargetX[player];
        // Far from the target, the paddle jumps one paddleReach toward it, or half that for action 25.
        // Very close, it is nudged by nudge. Between paddleReach/3 and paddleReach it stays put. action must
        // be set before this runs, which is why queueShot assigns it first.
        if (Math.abs(targetX - paddleX) > this.paddleReach) {
            this.players[player].position[0][0] += ((targetX > paddleX) ? n5 : (-n5));
        }
        else if (Math.abs(targetX - paddleX) < n3) {
            this.players[player].position[0][0] += nudge;
        }
    }

    private void resumeAnimation(final Unit unit) {
        unit.finished = false;
        unit.nextFrame();
    }

    private int sideBias(final int player) {
        // Negative for player 0. A disabled player gets the opposite sign.
        int offset = Projector.fixedOne;
        if (player == 0) {
            offset = -offset;
        }
        if (!this.players[player].enabled) {
            return -offset;
        }
        return offset;
    }

    private void commitSpin() {
        System.arraycopy(this.shotSpin, 0, this.flightSpin, 0, this.shotSpin.length);
    }

    private void prepareReceiver(final int player) {
        this.updatePaddleTarget(1 - player);
        // A new array is created each time, so only player's flag is true.
        GameData.contactFlags = new boolean[5];
        GameData.contactFlags[player] = true;
        this.maxPower = this.players[1 - player].energy;
        // With opponent energy 100, own energy 70 and 25 segments, the powerStep is 4 + min(5,
        // 30/10 + 1) = 8. The charge speeds up when the player has less energy than its opponent, by
        // at most 5.
        final int energyGap = this.maxPower - this.players[player].energy;
        this.powerStep = this.maxPower / this.powerLevels + Math.min(5, (energyGap > 0) ? (energyGap / 10 + 1) : 0);
    }

    /**
     * Every rollChance check here reuses one roll. A later check is reached only after an earlier
     * one failed, so its real odds differ from its stated percentage.
     */
    private void chooseForehandShot(final long[] paddlePos, final int player, final int nudge) {
        final int randomPercent = randomPercent();
        if (paddlePos[0] < -this.tableHalfWidth / 2L) {
            if (this.useOffset && rollChance(randomPercent, 60)) {
                this.startForehandChop(player, nudge);
            }
            else if (rollChance(randomPercent, 40)) {
                this.startPush(player, nudge);
            }
            else {
                this.startForehandDrive(player, nudge);
            }
        }
        else if (paddlePos[0] >= -this.tableHalfWidth / 2L && paddlePos[0] < 0L) {
            if (rollChance(randomPercent, 30)) {
                this.startForehandDrive(player, nudge);
            }
            else if (rollChance(randomPercent, 20)) {
                this.startForehandChop(player, nudge);
            }
            else {
                this.startPush(player, nudge);
            }
        }
        else if (paddlePos[0] >= 0L && paddlePos[0] < this.tableHalfWidth / 2L) {
            if (this.useOffset) {
                this.startForehandDrive(player, nudge);
            }
            else if (rollChance(randomPercent, 40)) {
                this.startForehandChop(player, nudge);
            }
            else {
                this.startPush(player, nudge);
            }
        }
        else if (this.useOffset && rollChance(randomPercent, 60)) {
            this.startForehandDrive(player, nudge);
        }
        else if (rollChance(randomPercent, 40)) {
            this.startPush(player, nudge);
        }
        else {
            this.startForehandChop(player, nudge);
        }
    }

    private void chooseBackhandShot(final long[] paddlePos, final int player, final int nudge) {
        final int randomPercent = randomPercent();
        if (paddlePos[0] < -this.tableHalfWidth / 2L) {
            if (this.useOffset && rollChance(randomPercent, 60)) {
                this.startBackhandDrive(player, nudge);
            }
            else if (rollChance(randomPercent, 40)) {
                this.startPush(player, nudge);
            }
            else {
                this.startBackhandChop(player, nudge);
            }
        }
        else if (paddlePos[0] >= -this.tableHalfWidth / 2L && paddlePos[0] < 0L) {
            if (this.useOffset) {
                this.startBackhandDrive(player, nudge);
            }
            else if (rollChance(randomPercent, 60)) {
                this.startBackhandChop(player, nudge);
            }
            else {
                this.startPush(player, nudge);
            }
        }
        else if (paddlePos[0] >= 0L && paddlePos[0] < this.tableHalfWidth / 2L) {
            if (rollChance(randomPercent, 30)) {
                this.startBackhandDrive(player, nudge);
            }
            else if (rollChance(randomPercent, 20)) {
                this.startBackhandChop(player, nudge);
            }
            else {
                this.startPush(player, nudge);
            }
        }
        else if (this.useOffset && rollChance(randomPercent, 60)) {
            this.startBackhandChop(player, nudge);
        }
        else if (rollChance(randomPercent, 40)) {
            this.startPush(player, nudge);
        }
        else {
            this.startBackhandDrive(player, nudge);
        }
    }
}
