/*
 * Runs one table-tennis match on a javax.microedition.lcdui screen. run() builds the match once:
 * it sets up the projection, the round state, the ball arrays, and the images and sprites. After
 * that, updateFrame advances the logic each tick, checkInput turns key actions into phase changes,
 * and paint draws the frame. GameData.rallyPhase drives a state machine: 5 waits for ready, 6 to 8
 * move the ball, 9 reports the point, 10 ends a game, 11 ends the match, and 13 shows a dialog.
 * GameData.playState is 13 during play and 14 in the pause menu. State is shared through static
 * fields of GameData, GameScreen, Projector and Rally, and progress is stored in numbered slots of
 * engine.world.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() does the loading; updateFrame, checkInput and paint all need the fields it fills, so they
 * must not be called before playOneGame has finished.
 */
public class PingPongGame implements Runnable {
	private byte targetScore;// 规定总分
	/**
	 * drawBonusFlash advances this until it reaches the frame count of sprite 30, animation 0.
	 */
	public static int fadeFrame;// 击球计数图标的动画帧
	public static boolean frameDone;// 本帧逻辑已更新
	/**
	 * Shared tick counter: every phase that waits on it resets it to 0 when it moves on. The menu
	 * save also uses it (more than 3 ticks), and so do the blinking effects, through its parity.
	 */
	public static long phaseTicks;// 每阶段的计时，用来控制每局游戏阶段的时间流逝
	private int screenWidth, screenHeight;// 屏幕的宽、高
	public static byte aiLevel;// 球场场景的编号
	/**
	 * Values: 1 and 2 are end lines, 3 to 6 are side lines, 7 to 10 are table quadrants where the
	 * ball landed, and 11 is the net. drawCourt reads the value and clears it again; 11 is cleared
	 * only after its blink finishes.
	 */
	private byte highlightZone;// 高亮的区域。桌子分成了几块，球落在哪块高亮
	private int blinkFrame;// 球网闪动的帧计数
	/**
	 * Reset to 0 here. drawBackground starts its darkening effect at 5, and drawBonusFlash shows
	 * the count above 2.
	 */
	public static int rallyCount;// 回合数
	public boolean serveFirst;// 是否是先发球
	private boolean serveStartedFirst;// 是否是最初先发球的玩家
	private String[] messages = null;// 游戏消息
	/**
	 * Points in the current game, with index 0 for player 1. setRulesForMode seeds it from byte 6
	 * of each unit's stats, and saveMatchState writes it back there.
	 */
	public static byte[] gameScores;// 玩家双方的得分
	public static int bonusScore;// 奖励得分
	/**
	 * Games won by each side. Case 9 of updatePhase compares them with pointsToWin.
	 */
	public byte[] playerPoints;// 双方已赢的局数
	private byte pointsToWin;// 赢得比赛所需的局数
	/**
	 * Counts from 0 to 51 while the board animates. drawScoreBoard sets it back to -1 when it
	 * finishes.
	 */
	private int introFrame = -1;// 记分牌的动画帧，-1 表示不显示
	private static final int[][] hudLayout = { { 3, 3 }, { 3, 16 } };// 记分牌中双方图标的位置
	private int menuIndex;// 菜单选择项
	private String[] menuItems = null;// 菜单选项
	private Image[] images = null;// 图片的组合
	private Image backBuffer = null;// 缓存背景。减少绘制次数，提高效率
	private int animFrame;// 背景动画帧
	private long startTime;
	private byte winnerIndex;// 本局胜者
	/**
	 * Indexed by aiLevel. Only entry 3 has the extra fields: a count of 2 and the coordinate pairs
	 * (20, 30) and (154, 30). At each pair, drawBackground draws sprite 28.
	 */
	private static final int[][] courtLayouts = { { 3, 6 }, { 5, 8 }, { 2, 6 },
			{ 4, 7, 28, 2, 20, 30, 154, 30 } };// 各场景的图片编号：[背景图, 桌子图, 动画编号, 动画数量, 动画坐标…]
	public static SpriteSet spriteSheet = null;
	public static GameScreen engine = null;
	public Rally rally = null;
	/**
	 * Holds the x coordinates of the three projected table-side points, reflected across the
	 * projection origin, so drawCourt can draw the opposite edge lines.
	 */
	private int[] courtX = null;// 桌子边线镜像后的X坐标
	private String[] dialogTexts = null;// 游戏消息，对话
	private int flashFrame;// 亮动效
	/**
	 * One row per side. drawPowerMeter uses entries 0 and 1 as the x and y offset from the
	 * player's screen point, and entry 2 as the width used to place the bar on the front side.
	 */
	private static final int[][] paddleOffsets = { { -19, -66, 40, 66 },
			{ -17, -49, 32, 49 } };
	/**
	 * Set by the menu's save item. updateFrame performs the save a few ticks later, and checkInput
	 * ignores menu keys until it is done.
	 */
	private boolean savingInProgress;// 存档中……
	/**
	 * Set to 7 or 8 by rollLevel. It is compared with highlightZone in setAiPending, and
	 * clipHighlight turns it into a quadrant index (levelChoice - 7).
	 */
	private static byte levelChoice;// 单人模式随机选定的目标区域
	/**
	 * Set by setAiPending when a serve-return ball lands in the chosen quadrant. pickScoreText
	 * consumes it and clears it.
	 */
	private boolean aiPending;

	/**
	 * Caches the two singletons used by almost every method. releaseAll clears them again, so an
	 * object must be constructed before its next playOneGame.
	 */
	public PingPongGame() {
		spriteSheet = SpriteSet.getInstance();// 精灵集合的单例
		engine = GameCanvas.getState();// 主游戏面板的单例
	}

	// 一局游戏的情况。初始化屏幕、加载图片、初始化矩阵等
	public void playOneGame() {
		// The order matters. startRound runs before initArrays, so right after releaseAll
		// initDifficulty still sees GameData.ballScreen as null and picks a new court at random.
		// buildScene comes last because its ready prompt reads rally.
		initScreen();// 初始化游戏面板。
		startRound();
		initArrays();
		buildScene();
	}

	// 初始化游戏面板。
	private void initScreen() {
		screenWidth = engine.width;// 面板宽度
		screenHeight = engine.height;// 面板高度
		// Sets the projection scale and origin from the panel size, then tilts the view by 30
		// degrees, before any point is projected.
		Projector.setScale(16);
		Projector.init(screenWidth, screenHeight);
		Projector.rotateView(30, 0, 0, Projector.viewMatrix);// 设置视角
		// The table sides are projected once per match; drawCourt reuses these screen points every
		// frame.
		GameData.tableSideScreen = Projector.projectPoints(Projector
				.convertMatrix(GameData.tableSidePoints));
		// Mirrors each x about the origin: x' = 2 * origin - x. Example: origin 120 and x 40 give
		// 200.
		int farEdge = Projector.origin[0] * 2;
		courtX = new int[] { farEdge - GameData.tableSideScreen[0][0],
				farEdge - GameData.tableSideScreen[1][0], farEdge - GameData.tableSideScreen[2][0] };
		spriteSheet.throttle();
	}

	// 一次开始游戏的情况。游戏信息记录的初始化，每局游戏的双方得分等初始化
	public void startRound() {
		introFrame = 0;
		winnerIndex = -1;// 尚无胜者
		// Phase 1 takes the target score from GameScreen.count; all other phases take it from
		// GameScreen.turn.
		boolean single = GameScreen.phase == 1;
		targetScore = single ? GameScreen.count : GameScreen.turn;
		initDifficulty();// 场景的初始化
		// Order matters here. loadBallSettings reads slot 22 while dataLoaded is still set.
		// restoreServeState reads slot 23 and then clears dataLoaded. It also writes
		// rally.serveCount, so rally must already exist.
		loadBallSettings();// 读取游戏设置，重载是否有存档
		setRulesForMode();// 设置游戏规则，每局游戏的双方得分
		// The Rally is created only after the rules are set and before restoreServeState, which
		// writes into it.
		rally = new Rally();
		// Outside phase 1, the accumulated Rally.points restart from 0 only when engine.grade is
		// 0.
		if (!single && engine.grade == 0) {
			Rally.points = 0;
		}
		rallyCount = 0;
		restoreServeState();// 重载发球权（有存档时从存档读取）
		spriteSheet.throttle();
	}

	// 构造游戏场景
	private void buildScene() {
		spriteSheet.setPacing(8, 2);
		// Nine slots: 0 and 1 hold the shared images, and the rest are filled at the indices named
		// in courtLayouts, which go up to 8.
		images = new Image[9];

		// 加载通用图片
		for (int i = 0; i < 2; i++) {
			// File names are the index zero-padded to two digits, so index 1 loads "/01vb.png".
			images[i] = engine.loadImage(new StringBuffer().append("/").append(
					i > 9 ? "" : "0").append(i).append("vb.png").toString());
			spriteSheet.throttle();
		}

		// 加载场景的背景和桌子图片
		for (int i = 0; i < 2; i++) {
			// Loads only the backdrop and table images of the chosen court. Example: aiLevel 1
			// loads "/05vb.png" and "/08vb.png".
			int idx = courtLayouts[aiLevel][i];
			images[idx] = engine.loadImage(new StringBuffer().append("/").append(
					idx > 9 ? "" : "0").append(idx).append("vb.png").toString());
			spriteSheet.throttle();
		}

		// 加载精灵
		spriteSheet.load();
		// Each side gets a unit slot, a part image taken from byte 7 of its stats (reduced by 14
		// for side 0) and a palette built from stat byte 0. The palettes are applied after
		// clearLoaded, so both sprite sets are reloaded recoloured.
		int slotA = engine.getUnitSlot(0, false);
		int slotB = engine.getUnitSlot(1, false);
		byte[] statsA = GameScreen.unitStats[0];
		byte[] statsB = GameScreen.unitStats[1];
		byte colorA = statsA[0];
		byte colorB = statsB[0];

		PartImageHelper.setLastPartImage(slotA, PartImageHelper.getFirstPartImage(
				statsA[7] - 14, 0, 0));
		PartImageHelper.setLastPartImage(slotB, PartImageHelper.getFirstPartImage(
				statsB[7], 0, 0));

		int[][] paletteA = engine.buildPalette(slotA, colorA);
		int[][] paletteB = engine.buildPalette(slotB, colorB);

		spriteSheet.clearLoaded();
		spriteSheet.loadWithPalette(slotA, paletteA[0], paletteA[1]);
		spriteSheet.loadWithPalette(slotB, paletteB[0], paletteB[1]);

		// Extra sprite sets are preloaded only for the cases that draw them: 54, 55 and 58 for
		// level slot 0, 65 for phase 2, and 28 for court 3, which is the only layout with
		// background animation.
		if (engine.getLevelSlot() == 0) {
			spriteSheet.preload(55);
			spriteSheet.preload(54);
			spriteSheet.preload(58);
		}
		if (GameScreen.phase == 2)
			spriteSheet.preload(65);
		if (aiLevel == 3) {
			spriteSheet.preload(28);
		}

		// Sets 29 to 50 cover the table, hit counter, score board, ball, marker and power-bar
		// sprites that the draw methods use.
		for (int i = 29; i <= 50; i++) {

			spriteSheet.preload(i);
		}
		spriteSheet.preload(46);

		// Marks set 0 loaded in the tutorial and set 1 in other modes with level slot 0.
		if (isTutorial() || engine.getLevelSlot() == 0) {
			spriteSheet.markLoaded(isTutorial() ? 0 : 1);
		}
		// The ready prompt and the final progress value are set only after all sprite loading is
		// done.
		spriteSheet.restoreUnloaded();
		showReadyPrompt();
		spriteSheet.setProgress(100);
	}

	// 准备好了吗？加载消息。新的和重开的比赛都从这里开始计时。
	public void showReadyPrompt() {
		// prepareText returns false for every mode except 4 and 8, and then the plain ready prompt
		// sets phase 5. In those two modes prepareText has already opened a dialog in phase 13.
		if (!prepareText())
			promptReady();
		// saveProgress measures play time from this point, so a restart also restarts the clock.
		startTime = System.currentTimeMillis();
	}

	public void initArrays() {
		// One point per array: a screen x and y for ballScreen, shadowScreen and aimScreen, and a
		// world x, y and z for the ball positions. trailDots holds four dots as {x, y, radius}.
		GameData.ballScreen = new int[1][2];
		GameData.shadowScreen = new int[1][2];
		GameData.ballPos = new long[1][3];
		GameData.prevBallPos = new long[1][3];
		GameData.trailDots = new int[4][3];
		GameData.aimScreen = new int[1][2];
		spriteSheet.throttle();
	}

	/**
	 * Drops the shared static state after a rally. Everything must be rebuilt by playOneGame
	 * before the next use.
	 */
	public static void releaseAll() {
		engine = null;
		spriteSheet = null;
		gameScores = null;
		GameData.ballPos = null;
		GameData.prevBallPos = null;
		GameData.ballScreen = null;
		GameData.trailDots = null;
		GameData.shadowScreen = null;
		GameData.aimPoint = null;
		GameData.aimScreen = null;
		GameData.contactFlags = null;
		Projector.origin = null;
		Projector.tmpMatrix = null;
		Projector.viewMatrix = null;
	}

	// 载入提示文字，没有提示文字的模式返回 false
	public boolean prepareText() {
		if (!isServeReturnTraining() && !isTutorial())
			return false;
		// The tutorial reads string set 0; serve-return training reads set 1.
		dialogTexts = spriteSheet.getStrings(isTutorial() ? 0 : 1);
		if (isTutorial()) {
			String[] oldTexts = dialogTexts;
			// Builds the tutorial text table. Entry 0 is kept. Entries 1-9 join each of
			// oldTexts[1..3] with each of the last three texts. oldTexts[4..length-4] follow from
			// index 10. Example: 10 texts give extra = 7 and 13 entries, with old[4..6] landing at
			// 10..12. This needs at least 7 texts.
			int extra = oldTexts.length - 3;
			dialogTexts = new String[extra + 6];
			dialogTexts[0] = oldTexts[0];
			for (int i = 1; i < 4; i++)
				for (int j = 0; j < 3; j++)
					dialogTexts[1 + (i - 1) * 3 + j] = new StringBuffer().append(
							oldTexts[i]).append(oldTexts[extra + j]).toString();

			System.arraycopy(oldTexts, 4, dialogTexts, 10, extra - 4);
		}
		// Shows dialogTexts[rally.tutorialStep] in phase 13, so rally and dialogTexts must both
		// exist at this point.
		showServeMessage();
		return true;
	}

	public void run() {
		// Builds one match and then clears GameScreen.worker, which ends the loop. A second pass
		// happens only if worker is non-null again when the condition is checked.
		while (GameScreen.worker != null) {
			playOneGame();
			GameScreen.worker = null;
		}
	}

	public void updateFrame() {
		if (GameData.playState == 14) {
			// While the menu is open, the only thing that advances is a pending save. On the
			// fourth tick it writes the play time and the match state, then clears the flag.
			if (savingInProgress) {
				phaseTicks += 1;
				if (phaseTicks > 3L) {
					saveProgress();
					saveMatchState();
					savingInProgress = false;
					phaseTicks = 0;
				}
			}
			return;
		}
		// Once phase 11 has left the match, the rest of the frame must not run.
		if (updatePhase()) {
			return;
		}
		rally.update(0);
		rally.update(1);

		// The ball moves only while the toss is in the air in phase 6, and in phases 7 and 8. The
		// order matters: the position is moved first, then tested for collisions, then projected
		// for drawing.
		if ((GameData.rallyPhase == 6 && rally.tossInAir)
				|| GameData.rallyPhase == 7 || GameData.rallyPhase == 8) {
			updateBallPosition();
			updateBallAndCollide();
			updateCourtLayout();
		}

		// These run every tick. The aim sweep or power charge runs first, then both players'
		// screen points are re-projected for paint.
		updateSpinState();
		updatePaddleGeometry();
		// Signals that this tick's logic is done.
		frameDone = true;
	}

	// 按阶段推进游戏流程，返回 true 表示本场结束
	private boolean updatePhase() {
		// Each case waits a fixed number of ticks, then sets up the next phase and resets
		// phaseTicks. The method returns true only from case 11, after the match has been handed
		// off.
		switch (GameData.rallyPhase) {
		case 5:
			// When byte 2 of both units' stats is 1, the rally confirms ready on its own, without
			// a key press.
			if (GameScreen.unitStats[0][2] == 1
					&& GameScreen.unitStats[1][2] == 1) {
				rally.autoConfirmReady();
			}
			if (rally.readyConfirmed) {
				int delay = isServeReturnTraining() ? 10 : 5;
				phaseTicks += 1;
				if (phaseTicks > delay) {
					// Serving starts only after the wait: 10 ticks in serve-return training, 5 otherwise.
					// The launch point sits at 2/3 of halfTableLength on the server's side.
					rally.playerZeroTurn = serveFirst;
					rally.maxPower = 100;
					// The power bar steps in equal parts of 100. Example: 10 power levels give a
					// step of 10.
					rally.powerStep = 100 / rally.powerLevels;
					rally.players[rally.playerZeroTurn ? 0 : 1]
							.updatePosition(GameData.playerBackOffset / 3);
					rally.forward = (rally.playerZeroTurn);
					// The aim starts at x 0 on the server's own half. Example: halfTableLength 900
					// gives z -600 when player zero serves and 600 otherwise.
					GameData.aimPoint = new long[][] { { 0L,
							0L,
							GameData.halfTableLength * (rally.playerZeroTurn ? -2 : 2) / 3 } };
					rally.readyConfirmed = false;
					rally.active = true;
					rally.state = 1;
					computeLaunchSpeed();
					GameData.rallyPhase = 6;
					phaseTicks = 0;
					messages = null;
				}
			}
			break;
		case 6:
			// Ticks count only after the toss is in the air, because updateBallPosition uses
			// phaseTicks as the elapsed toss time.
			if (rally.tossInAir) {
				phaseTicks += 1;
			}
			break;
		case 8:
			// On the first tick of phase 8 the paddle targets are cleared. After 8 ticks the point
			// is scored and the flight state is reset.
			if (phaseTicks == 0) {
				rally.paddleTargetX = new long[2];
			}
			phaseTicks += 1;
			if (phaseTicks > 7) {
				buildRoundResult();
				awardBonus();
				rally.flightSpin = new long[2];
				GameData.contactFlags = new boolean[5];
				GameData.rallyPhase = 9;
				// drawBallTrail skips the trail while this is null.
				GameData.trailDots = null;
				phaseTicks = 0;
				rally.bounceZ = 0;
				rallyCount = 0;
				introFrame = 0;
				System.gc();
			}
			break;
		case 9:
			phaseTicks += 1;
			if (phaseTicks > 8) {
				// The tutorial scores through handleComputerPoint and never reaches the game or
				// match checks below.
				if (isTutorial()) {
					handleComputerPoint();
					return false;
				} else if (winnerIndex != -1) {
					playerPoints[winnerIndex] += 1;
					if (playerPoints[winnerIndex] >= pointsToWin) {
						messages = GraphicsUtil.wrapText(
								isServeReturnTraining() ? dialogTexts[7]
										: new StringBuffer()
												.append(
														winnerIndex == 0 ? "玩家1"
																: "玩家2")
												.append(" 比赛获胜！").toString(),
								184);
						GameData.rallyPhase = 11;
					} else {
						messages = GraphicsUtil.wrapText(
								isServeReturnTraining() ? dialogTexts[serveFirst ? 6 : 5]
										: new StringBuffer().append(
												winnerIndex == 0 ? "玩家1" : "玩家2")
												.append(" 本局获胜！").toString(),
								184);
						serveStartedFirst = !serveStartedFirst;
						GameData.rallyPhase = 10;
					}
					GameCanvas.playMusic((byte) 4, 1);
				} else if (rally.serveCount >= rally.servesPerTurn) {
					// Deuce: once both scores sit at one below step, for example 10-10 when step
					// is 11, servesPerTurn becomes 1, so the serve changes after every point.
					if (gameScores[0] == gameScores[1]
							&& gameScores[0] == (GameScreen.step - 1)) {
						rally.servesPerTurn = 1;
					}
					messages = GraphicsUtil.wrapText("换发球！", 184);
					rally.serveCount = 0;
					serveFirst = (!serveFirst);
				} else {
					promptReady();
				}
				phaseTicks = 0;
			}
			break;
		case 10:
			phaseTicks += 1;
			if (phaseTicks > 8) {
				// Serve-return training opens dialog 1. The tutorial opens a dialog or the ready
				// prompt depending on its step table. Both modes and all others then start the
				// next game from 0-0, with the server swapped in case 9.
				if (isServeReturnTraining()) {
					messages = GraphicsUtil.wrapText(dialogTexts[1], 184);
					GameData.rallyPhase = 13;
				} else if (isTutorial()) {
					if (Rally.table[rally.tutorialStep] == 0)
						showServeMessage();
					else
						promptReady();
				} else {
					promptReady();
				}
				rally.resetServesPerTurn();
				rally.serveCount = 0;
				winnerIndex = -1;
				gameScores = new byte[2];
				serveFirst = serveStartedFirst;
				phaseTicks = 0;
			}
			break;
		case 11:
			phaseTicks += 1;
			if (phaseTicks > 8) {
				saveProgress();
				saveRoundRecord();
				boolean needsReturn = false;
				// In phase 1 with level slot 0, the match returns to the title only when player 1
				// won, the last opponent is the final roster entry, and that roster entry is 1.
				// Any other level slot returns as well. Outside phase 1, only phase 2 advances the
				// world instead of returning.
				if (GameScreen.phase == 1) {
					if (engine.getLevelSlot() == 0) {
						byte lastOpponent = engine.world.currentOpponent;
						needsReturn = (winnerIndex == 0)
								&& (lastOpponent == engine.world.teamRoster.length - 1)
								&& (engine.world.teamRoster[lastOpponent] == 1);
					} else {
						needsReturn = true;
					}
				} else {
					if (GameScreen.phase != 2)
						needsReturn = true;
				}
				if (needsReturn) {
					returnToTitle();
				} else {
					engine.world.advanceGame(false);
				}
				phaseTicks = 0;
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	// 累加本场的游戏时长并保存
	private void saveProgress() {
		TennisScreen world = engine.world;
		// Slot 2 holds a 4-byte hour count at offset 0, then minutes at byte 4 and seconds at byte
		// 5. An empty slot starts from zero.
		byte[] data = world.loadSlot(2);
		if (world.isEmptyData(data))
			data = new byte[6];
		// Adds the seconds since startTime and splits the total again. Example: 1 h 59 m 30 s plus
		// 45 s gives 7215 s, which is stored as 2 h 0 m 15 s.
		long total = engine.readInt(data, 0) * 3600
				+ data[4] * 60 + data[5]
				+ (System.currentTimeMillis() - startTime) / 1000L;
		engine.writeInt((int) (total / 3600L), data, 0);
		data[4] = (byte) (total % 3600L / 60L);
		data[5] = (byte) (total % 60L);
		world.saveSlot(2, data);
	}

	// 保存比赛记录
	private void saveRoundRecord() {
		TennisScreen world = engine.world;
		// Slot 9 is set to 0 here, while saveMatchState sets it to 1 for a match paused mid-play.
		// Slot 3 holds the all-time played and won totals.
		world.saveSlot(9, new byte[] { 0 });
		world.saveSlot(3, updateRecord(world.loadSlot(3), true));
		if (GameScreen.phase == 1) {
			// Slot 26 receives the winner; saveMatchState writes -1 there.
			world.saveSlot(26, new byte[] { winnerIndex });
			if (GameScreen.level == 1) {
				world.saveSlot(24, updateRecord(world.loadSlot(24), false));
				// Each per-opponent array is sized to the roster and is recreated empty when the
				// stored length differs. The counters then add the match count (16), games played
				// (17), losses (18) and games won by side 1 (19); slot 10 records 1 for a win and
				// 2 for a loss.
				int length = world.teamRoster.length;
				int index = findOpponentIndex(length);

				byte[] counts = world.loadSlot(16);
				if (world.isEmptyData(counts))
					counts = new byte[1];
				counts[0] += 1;
				world.saveSlot(16, counts);

				byte[] wins = world.loadSlot(17);
				if (world.isEmptyData(wins) || wins.length != length)
					wins = new byte[length];
				wins[index] += playerPoints[0] + playerPoints[1];
				world.saveSlot(17, wins);

				byte[] losses = world.loadSlot(18);
				if (world.isEmptyData(losses) || losses.length != length)
					losses = new byte[length];
				if (winnerIndex == 1)
					losses[index] += 1;
				world.saveSlot(18, losses);

				byte[] points = world.loadSlot(19);
				if (world.isEmptyData(points) || points.length != length)
					points = new byte[length];
				points[index] += playerPoints[1];
				world.saveSlot(19, points);

				byte[] levels = world.loadSlot(10);
				if (world.isEmptyData(levels) || levels.length != length)
					levels = new byte[length];
				levels[index] = (byte) (winnerIndex == 0 ? 1 : 2);
				world.saveSlot(10, levels);
			}
		} else {
			world.matchResult = winnerIndex;
		}
	}

	/**
	 * The total layout is 8 bytes: a played int at offset 0 and a won int at offset 4. The other
	 * layout is 4 bytes: matches, wins, games played, and games won by side 0. An empty record
	 * starts from zeros in either layout.
	 */
	private byte[] updateRecord(byte[] record, boolean isTotal)
	{
		boolean empty = engine.world.isEmptyData(record);
		if (isTotal)
		{
			if (empty)
				record = new byte[8];
			int played = engine.readInt(record, 0);
			int won = engine.readInt(record, 4);
			played++;
			if (this.winnerIndex == 0)
				won++;
			engine.writeInt(played, record, 0);
			engine.writeInt(won, record, 4);
		}
		else
		{
			if (empty)
				record = new byte[4];
			record[0] = ((byte)(record[0] + 1));
			if (this.winnerIndex == 0)
				record[1] = ((byte)(record[1] + 1));
			record[2] = ((byte)(record[2] + (this.playerPoints[0] + this.playerPoints[1])));
			record[3] = ((byte)(record[3] + this.playerPoints[0]));
		}
		return record;
	}

	private void saveMatchState()
	{
		// Writes only in phase 1. The current game scores go into byte 6 of each unit's stats,
		// where setRulesForMode reads them back. Slot 22 holds the mode and games for
		// loadBallSettings, and slot 23 holds the serve state for restoreServeState.
		if (GameScreen.phase == 1)
		{
			TennisScreen world = engine.world;
			world.saveSlot(26, new byte[] { -1 });
			world.saveSlot(9, new byte[] { 1 });
			byte[] statsA = GameScreen.unitStats[0];
			statsA[6] = gameScores[0];
			world.saveSlot(11, statsA);
			byte[] statsB = GameScreen.unitStats[1];
			statsB[6] = gameScores[1];
			world.saveSlot(12, statsB);

			byte[] progress = new byte[3];
			progress[0] = GameScreen.mode;
			progress[1] = playerPoints[0];
			progress[2] = playerPoints[1];
			world.saveSlot(22, progress);
			world.saveSlot(23, new byte[] { (byte)(this.serveStartedFirst ? 1 : 0), (byte)(this.serveFirst ? 1 : 0), (byte)this.rally.serveCount });
		}
	}

	/**
	 * Finds the roster position whose entry equals the opponent's stat byte 0; returns 0 if there
	 * is no match.
	 */
	private int findOpponentIndex(int count)
	{
		for (int i = 0; i < count; i++)
			if (GameScreen.unitStats[1][0] == engine.world.teamRoster[i])
				return i;
		return 0;
	}

	// 准备好了吗？游戏消息。
	private void promptReady()
	{
		messages = GraphicsUtil.wrapText("准备好了吗？", 184);
		// Phase 5 waits for ready confirmation and then starts the serve in updatePhase.
		GameData.rallyPhase = 5;
	}

	// 更新球的位置
	private void updateBallPosition() {
		// Keeps the previous position in prevBallPos before computing the new one. The collision and
		// trail code compare the two.
		System.arraycopy(GameData.ballPos[0], 0, GameData.prevBallPos[0], 0,
				GameData.prevBallPos[0].length);
		if (rally.tossInAir) {
			long jitter = FixedMath.fromInt(100L);
			// Each call also advances rally.tossDecay by jitter. A result below startY + jitter is
			// pinned to startY - 1.
			GameData.ballPos[0][1] = rally.startY + jitter
					+ (rally.tossLift - (rally.tossDecay += jitter))
					* phaseTicks;
			if (GameData.ballPos[0][1] < rally.startY + jitter)
				GameData.ballPos[0][1] = (rally.startY - 1L);
		} else {
			// Outside the toss, Trajectory.project replaces the GameData.ballPos array itself.
			// Callers must read GameData.ballPos[0] again after this call.
			GameData.ballPos = Trajectory
					.project(rally.flightSpin);
		}
	}

	private void updateBallAndCollide()
	{
		// These alias GameData.ballPos[0] and prevBallPos[0], so interpolateVector and the clamp
		// below change the live ball position in place.
		long[] spinComponent = GameData.ballPos[0];
		long[] ballOld = GameData.prevBallPos[0];
		// Keeps the angles below 360 for the quadrant tests (angle / 90) in the helpers below.
		rally.yaw %= 360;
		rally.pitch %= 360;
		// Falling below floorY clamps the ball and ends the point. Leaving maxDistance on x or z
		// also ends it.
		if (spinComponent[1] < GameData.floorY)
		{
			spinComponent[1] = GameData.floorY;
			computeOverAngle();
			rally.startFlight(spinComponent[0], spinComponent[1], spinComponent[2]);
			GameData.rallyPhase = 8;
		}
		else if ((Math.abs(spinComponent[2]) > rally.maxDistance) || (Math.abs(spinComponent[0]) > rally.maxDistance))
		{
			GameData.rallyPhase = 8;
		}
		else
		{
			// side is the player now hitting: 0 when playerZeroTurn is set.
			int side = this.rally.playerZeroTurn ? 0 : 1;
			long[][] savedBall;
			// 球越过球网所在的平面
			if ((ballOld[1] >= 0L) && (((spinComponent[2] < 0L) && (ballOld[2] >= 0L)) || ((spinComponent[2] > 0L) && (ballOld[2] <= 0L))))
			{
				// During a serve, the receiver is reset to position 0 when the ball crosses the
				// net plane.
				if (this.rally.serveInPlay)
					this.rally.players[(1 - side)].updatePosition(0L);
				// Keeps the unmodified position, so copyBallState can restore it if the ball
				// misses the net.
				savedBall = new long[][] { { spinComponent[0], spinComponent[1], spinComponent[2] } };
				// If the segment also dips below the table plane, the ball is first pulled back to
				// y 0 along the segment.
				if (spinComponent[1] < 0L)
					spinComponent = interpolateVector(0L, 1, spinComponent, ballOld);
				// Tests only when the ball ends within one ballRadius of the net plane, coming
				// from its own side.
				if (((ballOld[2] > 0L) && (spinComponent[2] <= this.rally.ballRadius)) || ((ballOld[2] < 0L) && (spinComponent[2] >= -this.rally.ballRadius)))
				{
					spinComponent = interpolateVector(0L, 2, spinComponent, ballOld);
					// Contact means within netHeight plus ballRadius in height and netHalfLength
					// plus ballRadius across. Below netHeight, the ball is put back one radius on
					// its incoming side and the point ends in phase 8, deflected past the post or
					// bounced back. At or above it, the ball clips the top, is slowed, and
					// contactFlags[4] records the touch.
					if ((spinComponent[1] <= this.rally.netHeight + this.rally.ballRadius) && (Math.abs(spinComponent[0]) <= this.rally.netHalfLength + this.rally.ballRadius))
					{
						if (spinComponent[1] < this.rally.netHeight)
						{
							spinComponent = interpolateVector(ballOld[2] <= 0L ? -this.rally.ballRadius : this.rally.ballRadius, 2, spinComponent, ballOld);
							if (Math.abs(spinComponent[0]) > this.rally.netHalfLength)
								resetAngleAfterHit();
							else
							{
								mirrorAngle();
								this.rally.paddleTargetX = new long[2];
							}
							GameData.rallyPhase = 8;
						}
						else
						{
							adjustSpeedAfterReturn();
							this.rally.updatePaddleTarget(side);
							GameData.contactFlags[4] = true;
						}
						// Restarts the flight from the contact point and marks the net to blink.
						// The return skips the table check this tick.
						this.rally.startFlight(spinComponent[0], spinComponent[1], spinComponent[2]);
						this.highlightZone = 11;
						this.rally.shotLevel = 1;
						return;
					}
					copyBallState(savedBall);
				}
			}
			// 球落到桌面的高度
			if ((ballOld[1] > 0L) && (spinComponent[1] <= 0L))
			{
				savedBall = new long[][] { { spinComponent[0], spinComponent[1], spinComponent[2] } };
				if (spinComponent[1] < 0L)
					spinComponent = interpolateVector(0L, 1, spinComponent, ballOld);
				if (rally.isOffTable()) {
					copyBallState(savedBall);
				} else {
					boolean landed = false;
					boolean freeMode = GameScreen.mode == 7;
					// Allows two thirds of a radius past each edge. Example: ballRadius 300 gives
					// a margin of 200. Mode 7 skips both edge checks, so any bounce on the table
					// surface counts.
					long margin = rally.ballRadius * 2L / 3L;
					if ((!freeMode) && (Math.abs(spinComponent[2]) > GameData.halfTableLength + margin)) {
						computeBounceAngle();
						// An edge hit still counts as landed when Rally.rollChance(30, 5)
						// succeeds, and the next flight then uses its offset.
						if (Rally.rollChance(30, 5)) {
							landed = true;
							rally.useOffset = true;
						}
					} else if ((!freeMode)
							&& (Math.abs(spinComponent[0]) > rally.tableHalfWidth
									+ margin)) {
						computeNetAngle();
						if (GameData.rallyPhase != 8) {
							rally.updatePaddleTarget(side);
							if (Rally.rollChance(60, 5)) {
								landed = true;
								rally.useOffset = true;
							}
						}
					} else {
						computeOverAngle();
						landed = true;
					}
					// bounceZ records only a landing on the far half for the current hitter: z
					// above 0 for player zero, below 0 for the other.
					if ((spinComponent[1] <= 0L)
							&& (((rally.playerZeroTurn) && (spinComponent[2] > 0L)) || ((!rally.playerZeroTurn) && (spinComponent[2] < 0L)))
							&& (landed)) {
						rally.bounceZ = spinComponent[2];
					}
					rally.startFlight(spinComponent[0], spinComponent[1],
							spinComponent[2]);
					// A serve that touched the net ends at its bounce, and buildRoundResult then
					// scores it.
					if ((rally.serveInPlay) && (GameData.contactFlags[4])) {
						GameData.rallyPhase = 8;
					}
					// The bounce is recorded against the half it landed on: flag 2 for z above 0,
					// flag 3 otherwise.
					markHit((byte) (spinComponent[2] > 0L ? 2 : 3));
				}
			}
		}
	}

	private void markHit(byte zone)
	{
		// A second bounce on the same half ends the point.
		if (GameData.contactFlags[zone])
			GameData.rallyPhase = 8;
		else
			GameData.contactFlags[zone] = true;
	}

	private void resetAngleAfterHit()
	{
		long[] ball = GameData.ballPos[0];
		// delta shrinks as the distance from the post grows. interpolateAngle uses delta / 4 to
		// ease the pitch, and the speed drops to two thirds. Example: 6000 becomes 4000.
		int delta = (int)(rally.ballRadius - Math.abs(Math.abs(ball[2]) - rally.netHalfLength));
		setFacing(ball);
		rally.pitch = interpolateAngle(delta / 4, rally.pitch, 0);
		rally.shotSpeed = (rally.shotSpeed * 2 / 3);
	}

	private void mirrorAngle()
	{
		// Reflects yaw about the net: 30 becomes 150, and 200 becomes 340. Pitch is forced to 145
		// or 45, and the speed is cut to a ninth.
		if (rally.yaw / 90 < 2)
			rally.yaw = (180 - rally.yaw);
		else
			rally.yaw = (540 - rally.yaw);
		if (rally.pitch / 90 % 3 == 0)
			rally.pitch = 145;
		else
			rally.pitch = 45;
		rally.shotSpeed /= 9;
	}

	private void adjustSpeedAfterReturn()
	{
		long[] ball = GameData.ballPos[0];
		// delta is larger the closer the ball is to the net top. The speed is reduced by delta /
		// ballRadius of itself: delta equal to half a radius halves the speed. Both spin
		// components are also halved.
		long delta = rally.ballRadius - Math.abs(Math.abs(ball[1]) - rally.netHeight);
		rally.yaw = interpolateAngle(delta / 4L, rally.yaw, 0);
		rally.pitch = interpolateAngle(delta / 4L, rally.pitch, 1);
		rally.shotSpeed = ((int)(rally.shotSpeed - rally.shotSpeed * delta / rally.ballRadius));
		rally.flightSpin[0] /= 2L;
		rally.flightSpin[1] /= 2L;
		// shotSpeed never drops below 3700 after a return.
		if (rally.shotSpeed < 3700)
			rally.shotSpeed = 3700;
	}

	private void computeBounceAngle()
	{
		long[] ball = GameData.ballPos[0];
		// Zone 1 marks the end line with z above 0 and zone 2 the other end.
		this.highlightZone = ((byte)(ball[2] > 0L ? 1 : 2));
		int delta = (int)(rally.ballRadius - Math.abs(Math.abs(ball[2]) - GameData.halfTableLength));
		rally.pitch = interpolateAngle(delta / 4, rally.pitch, 2);
		rally.shotSpeed = (rally.shotSpeed * 2 / 3);
	}

	private void computeNetAngle()
	{
		long[] ball = GameData.ballPos[0];
		// Side-line zones: 3 or 5 for z below 0, 4 or 6 otherwise, with the higher value when x is
		// above 0.
		if (ball[2] < 0L)
			this.highlightZone = ((byte)(ball[0] > 0L ? 5 : 3));
		else
			this.highlightZone = ((byte)(ball[0] > 0L ? 6 : 4));
		setFacing(ball);
		rally.shotSpeed = (rally.shotSpeed * 2 / 3);
	}

	private void computeOverAngle()
	{
		long[] ball = GameData.ballPos[0];
		// The quadrant is recorded only for a bounce at or above the table plane. Only the
		// z-below-0 half can set aiPending.
		if (ball[1] >= 0L)
			if (ball[2] < 0L) {
				highlightZone = (byte) (ball[0] >= 0 ? 8 : 7);// 根据落点所在的一侧取值
				setAiPending();
			} else {
				highlightZone = (byte) (ball[0] >= 0 ? 10 : 9);
			}

		// Steep pitches in quadrants 2 and 3 are remapped. Example: 210 gives 390 - 245 = 145, and
		// 300 gives 420 - 350 = 70. Pitches within 5 degrees of 0 or 180 are clamped to 5 or 175.
		int quadrant = rally.pitch / 90;
		if (quadrant > 1) {
			rally.pitch = (quadrant == 2 ? 390 : 420) - rally.pitch * 7 / 6;
		} else if (Math.abs(rally.pitch - 90) > 85) {
			rally.pitch = (quadrant == 1 ? 175 : 5);
		}
	}

	private void setFacing(long[] ball)
	{
		// Keeps the yaw's forward or backward direction and points it 15 degrees outward, toward
		// the sign of x.
		if (rally.yaw / 90 % 3 == 0)
			rally.yaw = (ball[0] < 0L ? 345 : 15);
		else
			rally.yaw = (ball[0] < 0L ? 195 : 165);
	}

	public static void copyBallState(long[][] state)
	{
		// Writes into the existing ballPos row, so aliases such as the spinComponent local in
		// updateBallAndCollide see the restored values.
		System.arraycopy(state[0], 0, GameData.ballPos[0], 0, GameData.ballPos[0].length);
		state = null;
	}

	private int interpolateAngle(long value, int baseAngle, int phase) {
		// angle is the distance from baseAngle to the horizontal axis. Example: baseAngle 150 in
		// phase 0 gives 30, not flipped, so value == ballRadius yields 120.
		int angle = baseAngle < 90 ? baseAngle : Math.abs((baseAngle / 270 + 1) * 180 - baseAngle);

		if (phase == 1)
			angle = 90 - angle;
		boolean flip = phase == 1 ? (baseAngle / 90 % 3 == 0) : (baseAngle / 90 % 2 == (phase == 0 ? 0 : 1));
		// The result moves by value / ballRadius of the computed angle.
		return (int) (baseAngle + (flip ? angle : -angle) * value / rally.ballRadius);
	}

	/**
	 * Moves vecA in place to where component index equals value on the line through vecA and vecB,
	 * and scales the other components linearly. Example: z -20 (A) and 30 (B) with value 0 give
	 * 0.6 of A plus 0.4 of B. Equal components return vecA unchanged.
	 */
	public static long[] interpolateVector(long value, int index, long[] vecA, long[] vecB) {
		if (vecA[index] == vecB[index]) {
			return vecA;
		}
		long distA = value - vecB[index];
		long distB = vecA[index] - value;
		int length = vecA.length;
		for (int i = 0; i < length; ++i) {
			if (i != index) {
				vecA[i] = ((distA * vecA[i]) + (distB * vecB[i])) / (distA + distB);
			}
		}
		vecA[index] = value;
		return vecA;
	}

	// 计算球和影子的屏幕坐标，并生成拖尾的点
	private void updateCourtLayout() {
		// Saves last frame's ball screen point before re-projecting; it gives the direction for
		// the trail.
		int[] previous = new int[GameData.ballScreen[0].length];
		System.arraycopy(GameData.ballScreen[0], 0, previous, 0, previous.length);
		GameData.ballScreen = Projector.projectPoints(GameData.ballPos);
		long[] ball = GameData.ballPos[0];
		long[][] shadow = new long[1][3];
		System.arraycopy(ball, 0, shadow[0], 0, shadow[0].length);
		// The shadow sits on the table plane, or on floorY when the ball is off the table.
		shadow[0][1] = 0L;
		if (rally.isOffTable()) {
			shadow[0][1] = GameData.floorY;
		}
		GameData.shadowScreen = Projector.projectPoints(shadow);
		// A fresh all-zero trail uses the current point, so the first dots start at the ball.
		if (GameData.trailDots[0][0] == 0 && GameData.trailDots[0][1] == 0) {
			previous = GameData.ballScreen[0];
		}
		int divisor = 5;
		int radius = 3;
		if (rally.shotLevel > rally.powerLevels - 2) {
			divisor -= 2;
			radius = 5;
		}
		// The dots sit 1 to 4 steps back toward the previous point. Example: previous x 100,
		// current 80 and divisor 5 give dots at 84, 88, 92 and 96. A strong shot uses divisor 3
		// with radii 5, 4, 3, 2 instead of 3, 2, 1, 1.
		int stepX = (previous[0] - GameData.ballScreen[0][0]) / divisor;
		int stepY = (previous[1] - GameData.ballScreen[0][1]) / divisor;
		for (int k = 0; k < 4; k++) {
			GameData.trailDots[k][0] = GameData.ballScreen[0][0] + (k + 1) * stepX;
			GameData.trailDots[k][1] = GameData.ballScreen[0][1] + (k + 1) * stepY;
			GameData.trailDots[k][2] = radius;
			radius = Math.max(radius - 1, 1);
		}
	}

	private void updateSpinState() {
		// State 1 sweeps the aim and re-projects aimPoint for drawTargetMark; state 2 charges the
		// power bar drawn by drawPowerMeter.
		if (rally.state == 1) {
			rally.sweep();
			GameData.aimScreen = Projector.projectPoints(GameData.aimPoint);
		} else if (rally.state == 2) {
			rally.chargePower();
		}
	}

	private void updatePaddleGeometry() {
		Unit first = rally.players[0];
		Unit second = rally.players[1];
		// drawPaddle and drawPowerMeter read bounds[0] as each player's screen point.
		first.bounds = Projector.projectPoints(first.position);
		second.bounds = Projector.projectPoints(second.position);
	}

	public static boolean isTutorial() {
		return GameScreen.mode == 8;
	}

	private void handleComputerPoint() {
		// In the tutorial, a table entry of -1 counts a win for side 0; its first such win also
		// swaps the server.
		if (Rally.table[rally.tutorialStep] == -1) {
			showServeMessage();
			if (winnerIndex == 0) {
				playerPoints[winnerIndex] += 1;
				if (playerPoints[winnerIndex] == 1)
					serveFirst = !serveFirst;
			}
		} else {
			if (Rally.table[rally.tutorialStep] == 0) {
				showServeMessage();
			} else
				showServeMessage();
		}
	}

	/**
	 * Both branches set winnerIndex to 0, whichever side scored.
	 */
	private void markWinnerByRule(int side) {
		// Tutorial: the first game ends when a score reaches 13, the second when one
		// reaches 3.
		if (playerPoints[0] == 0 && gameScores[side] == 13)
			winnerIndex = 0;
		else if (playerPoints[0] == 1 && gameScores[side] == 3)
			winnerIndex = 0;
	}

	// 计算分数的逻辑,回复消息
	private String pickReturnMessage(int side) {
		if (side == 0) {
			boolean success = true;
			// Only side 0 scores here. In the special phase the return also needs rally.fullPowerReturn.
			if (rally.isSpecialPhase()) {
				success = rally.fullPowerReturn;
			}
			if (success) {
				gameScores[side] = (byte) (gameScores[side] + 1);
				rally.tutorialStep = (byte) (rally.tutorialStep + 1);
				return playerPoints[0] == 0 ? "回球成功！" : "发球成功！";
			}
		}
		return playerPoints[0] == 0 ? "回球失败！" : "发球失败！";
	}

	// 显示当前的提示文字
	private void showServeMessage() {
		GameData.rallyPhase = 13;
		showRoundMessage();
	}

	// 重新显示对话
	private void showRoundMessage() {
		// Needs dialogTexts from prepareText, so it is used only in modes 4 and 8.
		messages = GraphicsUtil.wrapText(dialogTexts[rally.tutorialStep],
				184);
	}

	// 对方发球时设置发球的横向偏移
	private void computeLaunchSpeed() {
		if (serveFirst) {
			return;
		}
		// Only runs when the opponent serves. span is 2/4 of tableHalfWidth in mode 7 and 3/4
		// otherwise. Example: tableHalfWidth 400 in mode 7 gives span 200, so codes 14 and 16 use -100
		// and 100.
		long span = rally.tableHalfWidth * (GameScreen.mode == 7 ? 2 : 3) / 4L;
		// After the first step, the tutorial table picks the opponent's offset: 14 left, 16 right,
		// 15 random within half the span, and any other code 1.
		if (rally.tutorialStep > 0) {
			switch (Rally.table[rally.tutorialStep]) {
			case 14:
				rally.threshold = (-span / 2);
				break;
			case 15:
				rally.threshold = engine.randomRange(-span / 2, span / 2);
				break;
			case 16:
				rally.threshold = (span / 2);
				break;
			default:
				rally.threshold = 1;
			}
		} else {
			rally.threshold = engine.randomRange(-span, span);
		}
	}

	// 确认提示后推进到下一步
	private void handleSaveChoice() {
		messages = null;
		int step = Rally.table[rally.tutorialStep];
		// Table code -2 erases save slot 0, clears the career flag and leaves the match. Codes -1
		// and 0 move to the next dialog, and any other code starts play.
		if (step == -2) {
			TennisScreen world = engine.world;
			world.saveSlot(0, new byte[] { 0 });
			world.hasCareer = false;
			exitToMenu();
		} else if ((step == -1) || (step == 0)) {
			rally.tutorialStep = (byte) (rally.tutorialStep + 1);
			showServeMessage();
		} else {
			promptReady();
		}
	}

	// 跳到最后一条提示
	private void selectLastMenu() {
		// Moves straight to the final table entry and shows its text.
		rally.tutorialStep = (byte) (Rally.table.length - 1);
		showServeMessage();
	}

	// 判定本球的得分方
	private void buildRoundResult() {
		String str = null;
		// The scorer comes only from contactFlags and who is hitting. On a serve, a full bounce
		// sequence that also touched the net becomes a replay. Flags 2 and 3 are bounces on the z
		// above and below 0 halves, as set by markHit, and flag 4 is a net touch.
		boolean[] achieved = GameData.contactFlags;
		String resultText = " 得分！";
		String retry = "重发球！";
		if (rally.serveInPlay) {
			if (rally.playerZeroTurn) {
				if ((achieved[1]) && (achieved[3]) && (achieved[2])) {
					if (achieved[4]) {
						str = retry;
					} else {
						str = new StringBuffer().append("玩家2").append(resultText)
								.toString();
					}
				} else {
					str = new StringBuffer().append("玩家1").append(resultText)
							.toString();
				}
			} else if ((achieved[0]) && (achieved[2]) && (achieved[3])) {
				if (achieved[4]) {
					str = retry;
				} else {
					str = new StringBuffer().append("玩家1").append(resultText)
							.toString();
				}
			} else {
				str = new StringBuffer().append("玩家2").append(resultText)
						.toString();
			}
			rally.serveInPlay = false;
		} else if (rally.playerZeroTurn) {
			if ((achieved[1]) && (achieved[2])) {
				if (achieved[3]) {
					str = new StringBuffer().append("玩家1").append(resultText)
							.toString();
				} else {
					str = new StringBuffer().append("玩家2").append(resultText)
							.toString();
				}
			} else {
				str = new StringBuffer().append("玩家1").append(resultText)
						.toString();
			}
		} else if ((achieved[0]) && (achieved[3])) {
			if (achieved[2]) {
				str = new StringBuffer().append("玩家2").append(resultText)
						.toString();
			} else {
				str = new StringBuffer().append("玩家1").append(resultText)
						.toString();
			}
		} else {
			str = new StringBuffer().append("玩家2").append(resultText)
					.toString();
		}

		// A replayed serve takes one off serveCount, so it does not use up the serve turn.
		if (str.equals(retry)) {
			rally.serveCount--;
		} else if (str.substring(3).equals(resultText)) {
			byte side = (byte) (Integer.parseInt(str.substring(2, 3)) - 1);// 赢球的一方
			if (isServeReturnTraining()) {
				str = pickScoreText();
			} else if (isTutorial()) {
				str = pickReturnMessage(side);
			} else {
				gameScores[side] += 1;
				// Each point won by side 0 adds 30 to Rally.points, which awardBonus later builds
				// on.
				if (side == 0) {
					// 累积得分
					Rally.points += 30;
				}
			}
			applyPointRule(side);
		}
		// 设置最终结果
		messages = GraphicsUtil.wrapText(str, 192);
	}

	private void applyPointRule(byte side)
	{
		if (isTutorial())
		{
			markWinnerByRule(side);
		}
		else
		{
			// Step 0 never ends a game. Steps 1, 3 and 5 end it at the step. Any other step also
			// needs a two-point lead. Example: with 11, 11-9 wins, 11-10 does not, and 12-10 wins.
			switch (GameScreen.step)
			{
			case 0:
				break;
			case 1:
			case 3:
			case 5:
				if (gameScores[side] >= GameScreen.step)
					this.winnerIndex = side;
				break;
			default:
				if ((gameScores[side] >= GameScreen.step) && (Math.abs(gameScores[0] - gameScores[1]) >= 2))
					this.winnerIndex = side;
				break;
			}
		}
	}

	private void initDifficulty()
	{
		// Phase 1 uses the level as the court. Other phases pick a random court only while
		// GameData.ballScreen is null, and otherwise keep the previous one.
		if (GameScreen.phase == 1)
		{
			aiLevel = GameScreen.level;
		}
		else if (GameData.ballScreen == null)
		{
			aiLevel = (byte) engine.randomRange(0L, 3L);
		}
	}

	private void setRulesForMode()
	{
		switch (GameScreen.mode)
		{
		case 3:
			GameScreen.step = 5;
			break;
		case 4:
			GameScreen.step = 3;
			break;
		case 6:
		case 7:
			GameScreen.step = 1;
			break;
		default:
			GameScreen.step = this.targetScore;
			break;
		}
		// Resumed scores come from byte 6 of each unit's stats, where saveMatchState stores them.
		gameScores = new byte[] { GameScreen.unitStats[0][6], GameScreen.unitStats[1][6] };
	}

	private void loadBallSettings()
	{
		playerPoints = new byte[2];
		// A resumed match restores the mode and games won from slot 22 before the rules are
		// chosen.
		if (engine.world.dataLoaded)
		{
			byte[] saved = engine.world.loadSlot(22);
			GameScreen.mode = saved[0];
			this.playerPoints[0] = saved[1];
			this.playerPoints[1] = saved[2];
		}
		if ((!isServeReturnTraining()) && (!isTutorial()))
		{
			// In mode 0, the 11-point rule needs 3 games and the 21-point rule 2. Other plain
			// modes need 1 game. Serve-return training and the tutorial need 2. This runs before
			// setRulesForMode sets step, so it reads this round's targetScore.
			if (GameScreen.mode == 0)
				this.pointsToWin = ((byte)(this.targetScore == 11 ? 3 : 2));
			else
				this.pointsToWin = 1;
		}
		else
			this.pointsToWin = 2;
	}

	public void restoreServeState()
	{
		if (engine.world.dataLoaded)
		{
			byte[] saved = engine.world.loadSlot(23);
			this.serveStartedFirst = (saved[0] == 1);
			this.serveFirst = (saved[1] == 1);
			this.rally.serveCount = saved[2];
			// If the saved serveCount had already reached servesPerTurn, the serve is switched on resume,
			// as case 9 would have done.
			if (this.rally.serveCount >= this.rally.servesPerTurn)
				this.serveFirst = (!this.serveFirst);
			this.rally.playerZeroTurn = this.serveFirst;
			engine.world.dataLoaded = false;
		}
		else
		{
			// With no save, training and the tutorial start with the opponent serving, mode 7 with
			// player 1, and other modes by a random parity.
			if ((isServeReturnTraining()) || (isTutorial()))
				this.serveFirst = false;
			else if (GameScreen.mode == 7)
				this.serveFirst = true;
			else
				this.serveFirst = (engine.randomRange(0L, 9L) % 2L == 0L);
			this.rally.playerZeroTurn = this.serveFirst;
			this.serveStartedFirst = serveFirst;
		}
	}

	// 赢得比赛后得到奖励分数
	private void awardBonus() {
		// Runs once per point from phase 8 and adds a bonus only after a game won by side 0. unit
		// is 1 for 11-point games and 2 otherwise. Example: target 11, opponent score 4 and points
		// 300 give a bonus of 150, making 450. A shutout doubles the points, or multiplies them by
		// six in mode 7.
		if (GameScreen.phase != 1) {
			bonusScore = 0;
			if (winnerIndex == 0) {
				int unit = (targetScore == 11 ? 1 : 2);
				if (gameScores[1] == 0) {
					bonusScore = Rally.points
							* (GameScreen.mode == 7 ? 5 : 1);
				} else if (gameScores[1] < 3 * unit) {
					bonusScore = Rally.points * 4 / 5;
				} else if (gameScores[1] < 6 * unit) {
					bonusScore = Rally.points / 2;
				} else if (gameScores[1] < 9 * unit) {
					bonusScore = (Rally.points / 5);
				}
			}
			Rally.points += bonusScore;
		}
	}

	// 单人模式的得分提示
	private String pickScoreText() {
		// A ball landed in the chosen quadrant adds a point and shows text 2; otherwise the text
		// depends on games won: 3 plus playerPoints[0].
		if (aiPending) {
			gameScores[0] += 1;
			aiPending = false;
			return dialogTexts[2];
		}
		return dialogTexts[(playerPoints[0] + 3)];
	}

	/**
	 * Saving is offered only in these phases, before a point is decided.
	 */
	private boolean isRallyPhase() {
		return (GameData.rallyPhase == 5) || (GameData.rallyPhase == 6)
				|| (GameData.rallyPhase == 7);
	}

	private void handleMenuKey() {
		boolean canSave = (GameScreen.phase == 1) && (isRallyPhase());
		TennisScreen world = engine.world;
		// The indices follow openSettingsMenu. With saving, the order is resume, save, help
		// (screen 18), options (screen 19), main menu. Without saving, each item from help onward
		// shifts up by one.
		switch (menuIndex) {
		case 0:
			startGame();
			break;
		case 1:
			if (canSave) {// 中途保存
				phaseTicks = 0;
				savingInProgress = true;
			} else {
				engine.setScreen(18);
			}
			break;
		case 2:
			engine.setScreen(canSave ? 18 : 19);
			break;
		case 3:
			if (canSave) {
				engine.setScreen(19);
			} else {
				world.actionId = 0;
				exitToMenu();
			}
			break;
		case 4:
			world.actionId = 0;
			exitToMenu();
			break;
		default:
			break;
		}
	}

	private void startGame() {
		menuItems = null;
		// Back to normal play; the pause music stops.
		GameData.playState = 13;
		GameCanvas.stopMusic();
	}

	public void openSettingsMenu() {
		// Saving is listed only in phase 1 during phases 5 to 7; handleMenuKey uses the same test
		// to decode menuIndex.
		String[] resume = (GameScreen.phase == 1) && isRallyPhase() ? new String[] {
				"继续", "保存" } : new String[] { "继续" };
		String[] other = { "帮助", "选项", "回主菜单" };
		menuItems = new String[resume.length + other.length];
		System.arraycopy(resume, 0, menuItems, 0, resume.length);
		System.arraycopy(other, 0, menuItems, resume.length, other.length);
		GameData.playState = 14;
		GameCanvas.playMusicLoop((byte) 2);
	}

	public void checkInput() {
		if (GameData.playState == 13) {
			// In a dialog, select moves on (a ready prompt in training) and back jumps to the last
			// table entry. Outside dialogs, action 1 opens the menu.
			if (GameData.rallyPhase == 13) {
				if (engine.world.isSelectPressed()) {
					if (isServeReturnTraining()) {
						promptReady();
					} else {
						handleSaveChoice();
					}
				} else if (engine.world.isBackPressed()) {
					selectLastMenu();
				}
			} else if (engine.pressedAction == 1) {
				openSettingsMenu();
			}

			// In phase 1 with GameCanvas.cheatMode, action 8 or 9 declares side 0 or side 1 the
			// match winner. The loser gets a random game count between 0 and one below
			// pointsToWin, and phase 11 then saves as usual.
			if ((GameCanvas.cheatMode) && (GameScreen.phase == 1)) {
				boolean otherKey = false;
				switch (engine.pressedAction) {
				case 8:
					winnerIndex = 0;
					playerPoints = new byte[] {
							pointsToWin,
							(byte) engine
									.randomRange(0L,
											pointsToWin - 1) };
					break;
				case 9:
					winnerIndex = 1;
					playerPoints = new byte[] {
							(byte) engine
									.randomRange(0L,
											pointsToWin - 1),
							pointsToWin };
					break;
				default:
					otherKey = true;
					break;
				}

				if (!otherKey) {
					GameData.rallyPhase = 11;
					phaseTicks = 0;
					messages = GraphicsUtil
							.wrapText(
									isServeReturnTraining() ? dialogTexts[7]
											: new StringBuffer()
													.append(
															winnerIndex == 0 ? "玩家1"
																	: "玩家2")
													.append(" 比赛获胜！").toString(),
									184);
				}
			}

		}
		// 菜单选项
		else if (GameData.playState == 14) {
			if (savingInProgress) {
				return;
			}
			// Navigation wraps around. Example: with 5 items, down from index 4 returns to 0, and
			// up from 0 goes to 4.
			switch (engine.pressedAction) {
			case 18:
			case 4:
				if (menuIndex < menuItems.length - 1)
					menuIndex += 1;
				else
					menuIndex = 0;
				break;
			case 12:
			case 3:
				if (menuIndex > 0)
					menuIndex -= 1;
				else
					menuIndex = (menuItems.length - 1);
				break;
			case 2:
				startGame();
				break;
			default:
				break;
			}

			if (engine.world.isSelectPressed())
				handleMenuKey();
		}
	}

	private void exitToMenu()
	{
		// The play time is saved before the screen is disposed; the world is then told to leave
		// through advanceGame(true).
		saveProgress();
		TennisScreen.gameMode = 0;
		returnToTitle();
	}

	public void returnToTitle()
	{
		// Drops the cached backdrop, whose source images were already released.
		backBuffer = null;
		engine.dispose();
		GameCanvas.getState().world.advanceGame(true);
	}


	public static boolean isServeReturnTraining()
	{
		return GameScreen.mode == 4;
	}

	private void clipHighlight(Graphics graphics, int[][] zones) {
		// Only in serve-return training while waiting to serve, and only on odd ticks, so the
		// chosen quadrant blinks.
		if (isServeReturnTraining() && GameData.rallyPhase == 5) {
			if (phaseTicks % 2 == 1) {
				int zone = levelChoice - 7;
				graphics.setClip(zones[zone][0], zones[zone][1], zones[zone][2], zones[zone][3]);
			}
		}
	}

	private void setAiPending() {
		// In serve-return training a ball landing in the chosen zone while not playerZeroTurn earns a bonus
		// point through pickScoreText.
		if (isServeReturnTraining()) {
			if (!rally.playerZeroTurn)
				aiPending = (highlightZone == levelChoice);
		}
	}

	public static void rollLevel() {
		if (isServeReturnTraining())
			levelChoice = (byte) engine.randomRange(7L, 8L);
	}

	private void drawBackground(Graphics graphics)
	{
		int[] layout = courtLayouts[aiLevel];
		if (backBuffer == null)
		{
			// Built once per match. The table image is drawn at the bottom and again through
			// drawClippedImage from the centre, then the backdrop goes on top. Both source slots
			// are then nulled, so only this buffer keeps them.
			backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
			Graphics bufferGraphics = this.backBuffer.getGraphics();
			Image image = this.images[layout[1]];
			int imageHeight = image.getHeight();
			bufferGraphics.drawImage(image, 0, this.screenHeight - imageHeight, 20);
			GraphicsUtil.drawClippedImage(bufferGraphics, image, this.screenWidth / 2, this.screenHeight - imageHeight, 0, 0, image.getWidth(), imageHeight, 1);
			bufferGraphics.drawImage(this.images[layout[0]], 0, 0, 20);
			this.images[layout[1]] = null;
			this.images[layout[0]] = null;
		}
		int fadeStart = 5;
		// From rally 5 on, the backdrop is not drawn while rallyPhase is 7. The full-screen fill below
		// covers it instead.
		if ((rallyCount < fadeStart) || ((rallyCount >= fadeStart) && (GameData.rallyPhase != 7)))
		{
			graphics.drawImage(this.backBuffer, 0, 0, 20);
			if (layout.length > 2)
			{
				int animCount = layout[3];
				// Each animation pair draws sprite 28, alternating between its frames 0 and 1
				// every two paints.
				for (int k = 0; k < animCount; k++)
					spriteSheet.draw(graphics, 28, 0, this.animFrame / 2 % 2, layout[(4 + k * 2)], layout[(5 + k * 2)]);
				this.animFrame += 1;
			}
		}
		int fadeSteps = 8;
		if (rallyCount >= fadeStart)
		{
			graphics.setColor(5570560);
			if (GameData.rallyPhase == 7)
			{
				if ((this.flashFrame < fadeSteps) && (this.flashFrame % 2 == 0))
				{
					// During the first 8 flash frames, every even frame is tinted. Example:
					// flashFrame 4 gives shade 64, drawn as (191, 64, 64). Outside rallyPhase 7, four
					// bars close in from the edges as flashFrame counts back down.
					int shade = this.flashFrame * 16;
					graphics.setColor(255 - shade, 128 - shade, 128 - shade);
				}
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				if (this.flashFrame < fadeSteps)
					this.flashFrame += 1;
			}
			else
			{
				// The four bars slide by a sixteenth of the screen per frame. Example: width 240
				// gives steps of 15. At flashFrame 8 the left and right bars meet at x 120; each
				// lower value moves them 15 pixels outward, and at 0 they are off screen.
				int stepX = this.screenWidth / fadeSteps / 2;
				int stepY = this.screenHeight / fadeSteps / 2;
				graphics.fillRect(0, -this.screenHeight / 2 + this.flashFrame * stepY, this.screenWidth, this.screenHeight / 2);
				graphics.fillRect(0, this.screenHeight - this.flashFrame * stepY, this.screenWidth, this.screenHeight / 2);
				graphics.fillRect(-this.screenWidth / 2 + this.flashFrame * stepX, 0, this.screenWidth / 2, this.screenHeight);
				graphics.fillRect(this.screenWidth - this.flashFrame * stepX, 0, this.screenWidth / 2, this.screenHeight);
				if (this.flashFrame > 0)
					this.flashFrame -= 1;
			}
		}
	}

	private void drawStartFlash(Graphics graphics)
	{
		// Draws image 0, then a mirrored right half through drawClippedImage, for as many paints
		// as rally.flashFrames allows.
		if (this.rally.flashFrames > 0)
		{
			graphics.drawImage(this.images[0], 0, 0, 20);
			GraphicsUtil.drawClippedImage(graphics, this.images[0], this.screenWidth / 2, 0, 0, 0, this.screenWidth / 2, this.screenHeight, 1);
			// Draws the start image for rally.flashFrames frames, one per paint.
			this.rally.flashFrames--;
		}
	}

	// 双方得分区域
	private void drawScoreBoard(Graphics graphics) {
		if (introFrame == -1) {
			return;
		}
		int x = 2;
		int y = 2;
		int introLen = 40;

		if (introFrame < introLen + 11) {
			int boxW = 62;
			int boxH = 31;

			// The box grows for the first 3 frames and shrinks for the last 3. Example: frame 0
			// gives 11 by 8, frame 2 gives 43 by 23, and frame 50 gives 27 by 15.
			if ((introFrame <= 2) || (introFrame >= introLen + 8)) {
				int abs = Math.abs((introFrame < 3 ? 0 : introLen + 11)
						- introFrame);
				boxW = 11 + abs * (boxW - 14) / 3;
				boxH = 8 + abs * (boxH - 8) / 3;
			}
			// 面板的大小动画渐变
			engine.drawBox(graphics, x, y, boxW, boxH, 16053435, 5570560, -1);

			if ((introFrame > 3) && (introFrame < introLen + 8)) {
				int iconFrame = 1;
				if ((introFrame == 4) || (introFrame == introLen + 7)) {
					iconFrame = 0;
				} else {
					spriteSheet.draw(graphics, 31, 0,
							introFrame, x + 64, y
									+ (serveFirst ? 2 : 18));
				}
				spriteSheet.draw(graphics, 32, 0, iconFrame, x + 2, y + 2);
			}

			if ((introFrame > 6) && (introFrame < introLen + 6)) {
				for (int row = 0; row < 2; row++) {
					spriteSheet.draw(graphics, 40, 0, row, x
							+ hudLayout[row][0], y + hudLayout[row][1]);
				}

				drawNumber(graphics, 39, playerPoints[0], x + 38, y + 5, true);
				drawNumber(graphics, 39, playerPoints[1], x + 38, y + 19, true);

				// A score below 10 gets a leading 0, and the score is right-aligned at x + 59, so
				// 7 shows as "07".
				if (gameScores[0] < 10) {
					drawNumber(graphics, 38, 0, x + 47, y + 5, true);
				}
				if (gameScores[1] < 10) {
					drawNumber(graphics, 38, 0, x + 47, y + 19, true);
				}

				drawNumber(graphics, 38, gameScores[0], x + 59, y + 5, false);
				drawNumber(graphics, 38, gameScores[1], x + 59, y + 19, false);
			}

			// In frames 5 to 9 and 44 to 46, sprite 33 plays a transition over the digit fields,
			// at frame introFrame - 5.
			if (((introFrame > 4) && (introFrame < 10))
					|| ((introFrame > introLen + 3) && (introFrame < introLen + 7))) {
				int frame = introFrame - 5;
				int rowY = y + 6;
				for (int row = 0; row < 2; row++) {
					drawDigitSprite(graphics, x + 12, rowY, frame);
					drawDigitSprite(graphics, x + 38, rowY, frame);
					drawDigitSprite(graphics, x + 50, rowY, frame);
					rowY += 14;
				}
			}

			// The accumulated points panel appears only in non-tutorial phase 0 and in phase 2.
			// Its icon slides in 11 pixels per frame from frame 10, rests at screenWidth - 54, and
			// slides out from frame 40.
			if (((GameScreen.phase == 0) && (!isTutorial()))
					|| (GameScreen.phase == 2)) {
				if (introFrame < introLen) {
					x = screenWidth - 54;
				} else if (introFrame < introLen + 4) {
					x = screenWidth - (introLen + 3 - introFrame) * 11;
				}

				if (introFrame < introLen + 4) {
					if (introFrame > 9) {
						int iconX;
						if (introFrame < 13) {
							iconX = screenWidth - (introFrame - 10) * 11;
						} else
							iconX = x;

						spriteSheet.draw(graphics, 45, 0, 0, iconX, 2);
					}

					if (introFrame > 14) {
						drawNumber(graphics, 38, Rally.points, x + 3,
								y + 3, true);
					}

				}

				if ((introFrame > 13) && (introFrame < 17)) {
					int frame = introFrame - 13;
					int rowY = y + 6;
					int length = String.valueOf(Rally.points).length();
					for (int digit = 0; digit < length; digit++)
						drawDigitSprite(graphics, x + 6 + digit * 6, rowY, frame);
				}
			}

			// The board grows for the first 20 frames. After that, while rallyPhase is 5, each frame
			// steps back 3, so introFrame cycles 17..20 and the board stays up until play starts.
			// It then runs on to frame 51 and hides.
			if (introFrame < introLen / 2)
				introFrame += 1;
			else
				introFrame += (GameData.rallyPhase != 5 ? 1 : -3);
		} else
			introFrame = -1;
	}

	/**
	 * Plays frames of sprite 33 as a digit transition.
	 */
	private void drawDigitSprite(Graphics graphics, int x, int y, int frame) {
		spriteSheet.draw(graphics, 33, 0, frame, x, y);
	}

	// 发球时候的标志
	private void drawTargetMark(Graphics graphics) {
		// The aim marker is drawn only while player zero is aiming, in state 1.
		if (rally.playerZeroTurn) {
			if (rally.state == 1) {
				spriteSheet.draw(graphics, 42, 0, 0,
						GameData.aimScreen[0][0], GameData.aimScreen[0][1]);
			}
		}
	}

	// 绘制接发球的力道显示条
	private void drawPowerMeter(Graphics graphics) {
		if (rally.state != 2)
			return;
		int side = rally.playerZeroTurn ? 0 : 1;
		Unit player = rally.players[side];
		int[] offsets = paddleOffsets[side];
		// The bar sits beside the player on the side facing the screen centre, and is nudged
		// further for two of the player's frame sequences.
		boolean frontSide = player.position[0][0] < (side == 0 ? 0L : FixedMath.one);

		int shiftX = frontSide ? offsets[2] + 5 : -14;

		if (frontSide) {
			if (player.frameSequence == Unit.frames12to14)
				shiftX += 10;
		} else
			if (player.frameSequence == Unit.frames9to11)
				shiftX -= 8;

		int x = player.bounds[0][0] + offsets[0] + shiftX;
		int y = player.bounds[0][1] + offsets[1];
		int barHeight = 24;
		int barWidth = 3;
		engine.drawBox(graphics, x, y, barWidth + 6, barHeight + 6,
				16053435, 5570560, 7829367);

		// The bar fills from the bottom in proportion to power / maxPower. Example: 50 of
		// 100 gives 12 of the 24 pixels. The clip is reset afterwards.
		int fill = rally.power * barHeight / rally.maxPower;
		x += 3;
		y += 3;
		graphics.setClip(x, y + barHeight - fill, barWidth, fill);
		spriteSheet.draw(graphics, 43, 0, 0, x, y);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawBonusFlash(Graphics graphics) {
		if (!engine.world.showHitCount)
			return;
		int iconSize = 30;
		int iconX = screenWidth - iconSize;
		int iconY = screenHeight - iconSize;
		// The counter appears from the third rally on. The icon animation plays once, and only
		// while the opponent is hitting.
		boolean showCount = rallyCount > 2;
		if (fadeFrame < spriteSheet.getFrameLength(30, 0)) {
			if ((showCount) && (!rally.playerZeroTurn)) {
				spriteSheet.draw(graphics, 30, 0, fadeFrame, iconX, iconY);
			}
			fadeFrame += 1;
		}
		if (showCount) {
			int[] bounds = spriteSheet.getBounds(37, 0, 0);
			int digitWidth = bounds[2] + 1;
			int digits = rallyCount / 10 == 0 ? 1 : 2;
			// Centres the digits in the 30-pixel icon. Example: digit width 8 and count 12 give x
			// = iconX + 7.
			drawNumber(graphics, 37, rallyCount, iconX + (iconSize - digitWidth * digits) / 2, iconY
					+ (iconSize - bounds[3]) / 2, true);
		}
	}

	public void drawNumber(Graphics graphics, int idx, int value, int x, int y,
			boolean leftAlign) {
		spriteSheet.getFrameLength(idx, 0);
		int[] bounds = spriteSheet.getBounds(idx, 0, 0);
		// Each digit's ASCII code minus 48 gives its frame, so '0' draws frame 0.
		byte[] digits = String.valueOf(value).getBytes();
		int len = digits.length;
		// Right alignment makes the number end at x. Example: value 15 with 6-pixel digits starts
		// 12 pixels to the left.
		if (!leftAlign) {
			x -= len * bounds[2];
		}
		for (int i = 0; i < len; i++) {
			spriteSheet.draw(graphics, idx, 0, digits[i] - 48, x, y);
			x += bounds[2];
		}
	}

	// 绘制消息的底框
	private void drawTopBar(Graphics graphics) {
		drawFrameBox(graphics, -1, -1, 7, 3, 16053435, 5570560, true);
	}

	// 平铺底纹并绘制双层边框，坐标为 -1 时居中
	public void drawFrameBox(Graphics graphics, int x, int y, int cols, int rows,
			int innerColor, int outerColor, boolean isGradient) {
		int width = this.images[1].getWidth();
		int height = this.images[1].getHeight();
		// -1 centres the box on that axis. Example: 16-pixel tiles, 7 columns and a 240-pixel
		// screen give x 64.
		if (x == -1)
			x = (this.screenWidth - width * cols) / 2;
		if (y == -1)
			y = (this.screenHeight - height * rows) / 2;
		if (isGradient) {
			tileBackground(graphics, x, y, cols, rows);
		}
		int totalW = width * cols;
		int totalH = height * rows;
		// The outer colour draws the outermost and third rectangles, and the inner colour fills
		// the ring between them. -1 skips either one.
		if (outerColor != -1) {
			graphics.setColor(outerColor);
			graphics.drawRect(x, y, totalW - 1, totalH - 1);
			graphics.drawRect(x + 2, y + 2, totalW - 5, totalH - 5);
		}
		if (innerColor != -1) {
			graphics.setColor(innerColor);
			graphics.drawRect(x + 1, y + 1, totalW - 3, totalH - 3);
		}
	}

	// 用图片平铺矩形区域
	private void tileBackground(Graphics graphics, int x, int y, int cols, int rows) {
		int width = this.images[1].getWidth();
		int height = this.images[1].getHeight();
		for (int col = 0; col < cols; col++)
			for (int row = 0; row < rows; row++)
				graphics.drawImage(this.images[1], x + col * width, y + row
						* height, 20);
	}

	// 绘制消息文字，y 为 -1 时垂直居中
	private void drawMessages(Graphics graphics, int y, int color) {
		int length = this.messages.length;
		if (y == -1) {
			y = (this.screenHeight - engine.fontHeight * length) / 2;
		}
		// A single line is centred with anchor 17 (TOP | HCENTER); several lines are left-aligned
		// 208 pixels in from the right edge.
		if (length != 1)
			for (int line = 0; line < length; line++)
				engine.drawOutlinedText(graphics, this.messages[line],
						this.screenWidth - 200 - 8, y + line * engine.fontHeight,
						16 | Graphics.LEFT, color);
		else
			engine.drawOutlinedText(graphics, this.messages[0],
					this.screenWidth / 2, y, 17, color);
	}

	// 绘制提示消息
	private void drawOverlay(Graphics graphics) {
		// Nothing is drawn before the toss leaves the hand, or while the menu is open.
		if ((GameData.rallyPhase == 6) && (!rally.tossInAir)
				|| GameData.playState == 14) {
			return;
		}
		drawTopBar(graphics);
		int color = 0;
		int y = -1;
		switch (GameData.rallyPhase) {
		case 5:
			color = 8378363;
			break;
		case 9:
			color = this.messages[0].equals("换发球！") ? 16776960 : 10092441;
			break;
		case 10:
		case 11:
			// After a win by side 0 the text alternates colour every tick; a loss keeps one
			// colour.
			color = (winnerIndex == 0) && (phaseTicks % 2L == 0L) ? 16711680
					: 16737894;
			break;
		default:
			break;
		}
		graphics.setColor(color);
		drawMessages(graphics, y, color);
	}

	public void paint(Graphics graphics) {
		// Back to front: backdrop, far player 1, table, then either the message or the ball, then
		// near player 0 on top. The heads-up parts are drawn only during play; otherwise the menu
		// is drawn.
		drawBackground(graphics);// 绘制背景
		drawPaddle(graphics, 1);// 绘制球拍
		drawCourt(graphics);// 绘制球桌

		if (((GameData.rallyPhase == 5) && (!rally.readyConfirmed))
				|| GameData.rallyPhase == 9 || GameData.rallyPhase == 10
				|| GameData.rallyPhase == 11) {
			drawOverlay(graphics);// 显示提示消息
		} else {
			drawBallTrail(graphics);// 绘制球
		}
		drawPaddle(graphics, 0);// 绘制球拍
		if (GameData.playState == 13) // 正常游戏的绘制
		{
			drawTargetMark(graphics);
			drawPowerMeter(graphics);
			drawServeMarker(graphics);
			drawStartFlash(graphics);
			drawBonusFlash(graphics);
			drawScoreBoard(graphics);
			drawPauseDialog(graphics);
			drawCourtBar(graphics);
		} else {// 游戏菜单的绘制
			drawMenu(graphics);
		}
	}

	// 绘制一次性的标记，画完即清除
	private void drawServeMarker(Graphics graphics) {
		if (rally.hitMark != null) {
			spriteSheet.draw(graphics, 41, 0, 0, rally.hitMark[0][0],
					rally.hitMark[0][1]);
			rally.hitMark = null;
		}
	}

	// 绘制提示对话框
	private void drawPauseDialog(Graphics graphics) {
		if (GameData.rallyPhase != 13)
			return;
		// The box is 200 pixels wide and one font line per message line tall plus 16, centred on
		// screen.
		int boxHeight = this.messages.length * engine.fontHeight + 16;
		engine.drawBox(graphics, (this.screenWidth - 200) / 2,
				(this.screenHeight - boxHeight) / 2, 200, boxHeight,
				16053435, 5570560, 4354171);

		graphics.setColor(0xFFFFFF);
		drawMessages(graphics, -1, 0xFFFF00);
		String okLabel = "继续";
		// Serve-return training has no back key, and table code -2 offers only a confirm key.
		String backLabel = isServeReturnTraining() ? null : "退出";
		if (Rally.table[rally.tutorialStep] == -2) {
			okLabel = "确定";
			backLabel = null;
		}
		engine.world.drawSoftKeys(graphics, okLabel, backLabel);
	}

	// 运行游戏菜单的绘制： 帮助、选项、回主界面
	private void drawMenu(Graphics graphics)
	{
		// 先绘制菜单条
		spriteSheet.draw(graphics, 44, 0, 0, 0, 0);
		// Rows are the font height plus 20 apart, and the block is centred vertically; the
		// selected row uses the highlight colour.
		int count = this.menuItems.length;
		int fontHeight = engine.fontHeight;
		int centerX = this.screenWidth / 2;
		int rowHeight = fontHeight + 20;
		int rowY = (this.screenHeight - rowHeight * count) / 2;
		for (int index = 0; index < count; index++)
		{
			engine.drawOutlinedText(graphics, this.menuItems[index], centerX, rowY - fontHeight / 2, 17, this.menuIndex == index ? 16776960 : 8378363);
			rowY += rowHeight;
		}
		if (this.savingInProgress)
			engine.drawMessage(graphics, "保存中…");
		engine.world.drawSoftKeys(graphics, "确定", "返回");
	}

	// 绘制底部的指示条
	private void drawCourtBar(Graphics graphics)
	{
		// Hidden while a dialog is shown; its frame follows player 0's tick counter.
		if (GameData.rallyPhase != 13)
			spriteSheet.draw(graphics, 46, 0,
					this.rally.players[0].tickCounter, 0, this.screenHeight);
	}

	// 绘制球桌上的球拍
	private void drawPaddle(Graphics g, int paddleIndex) {
		Unit paddle = rally.players[paddleIndex];
		// 绘制阴影
		g.setColor(0x444444);
		// The shadow is a 28 by 18 ellipse centred on the player's screen point.
		g.fillArc(paddle.bounds[0][0] - 14, paddle.bounds[0][1] - 9, 28, 18, 0,
				360);
		// 绘制球拍板
		spriteSheet.drawObject(g, -1, paddle,
				paddle.tickCounter, paddle.bounds[0][0],
				paddle.bounds[0][1]);
	}

	// 绘制桌面效果
	public void drawCourt(Graphics graphics) {
		int tableOffset = 19;
		int centerX = screenWidth / 2;
		int centerY = screenHeight / 2;
		spriteSheet.draw(graphics, 29, 0, 0, centerX,
				centerY + tableOffset);
		// 桌面的四个象限，最后一项为空区域
		int[][] zones = {
				{ 0, 0, centerX, centerY + -5 },
				{ centerX, 0, centerX, centerY + -5 },
				{ 0, centerY + -5, centerX, centerY - -5 },
				{ centerX, centerY + -5, centerX, centerY - -5 },
				{ 0, 0, 0, 0},
		};

		// 只在落点所在的象限内绘制高亮的桌面
		int colorZone = (highlightZone >= 7) && (highlightZone <= 10) ? highlightZone - 7 : 4;
		graphics.setClip(zones[colorZone][0], zones[colorZone][1], zones[colorZone][2],
				zones[colorZone][3]);

		// In serve-return training at rallyPhase 5, odd ticks re-clip to the target zone, levelChoice 7 or 8
		// mapped to zone 0 or 1, so the target blinks.
		clipHighlight(graphics, zones);
		zones = null;
		spriteSheet.draw(graphics, 29, 0, 1, centerX, centerY + 19);
		// A non-empty clip means a quadrant was drawn this frame, so its mark is consumed.
		if (graphics.getClipHeight() != 0) {
			highlightZone = 0;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// 桌子线条
		int[][] edges = {
				{ courtX[1], GameData.tableSideScreen[1][1], GameData.tableSideScreen[1][0],
						GameData.tableSideScreen[1][1] },
				{ courtX[0], GameData.tableSideScreen[0][1], GameData.tableSideScreen[0][0],
						GameData.tableSideScreen[0][1] },
				{ courtX[0], GameData.tableSideScreen[0][1], courtX[2],
						GameData.tableSideScreen[2][1] },
				{ courtX[1], GameData.tableSideScreen[1][1], courtX[2],
						GameData.tableSideScreen[2][1] },
				{ GameData.tableSideScreen[0][0], GameData.tableSideScreen[0][1],
						GameData.tableSideScreen[2][0], GameData.tableSideScreen[2][1] },
				{ GameData.tableSideScreen[1][0], GameData.tableSideScreen[1][1],
						GameData.tableSideScreen[2][0], GameData.tableSideScreen[2][1] },
		};

		int edgeCount = edges.length;
		for (int edge = 0; edge < edgeCount; edge++) {
			// Edge k is drawn in the highlight colour when highlightZone is k + 1, which matches
			// the line zones 1 to 6. All zones except the net are cleared afterwards.
			graphics.setColor(highlightZone == edge + 1 ? 16711680 : 16777215);
			graphics.drawLine(edges[edge][0], edges[edge][1], edges[edge][2], edges[edge][3]);
		}
		edges = null;
		if ((highlightZone != 0) && (highlightZone != 11)) {
			highlightZone = 0;
		}

		spriteSheet.draw(graphics, 34, 0, 0, centerX, centerY + -8);

		int netWidth = 118;
		int netX = (screenWidth - netWidth) / 2;
		int netOffset = 14;
		graphics.setColor(16777215);
		// A net touch flips the curve of the net line on each paint and clears itself after 5
		// frames.
		if (highlightZone == 11) {
			int arcAngle = -180;
			if (blinkFrame % 2 == 0) {
				netOffset = 15;
				arcAngle = -arcAngle;
			}
			graphics.drawArc(netX, centerY + -netOffset, netWidth, 1, 0, arcAngle);
			blinkFrame += 1;
			if (blinkFrame > 4) {
				highlightZone = 0;
				blinkFrame = 0;
			}
		} else {
			graphics.drawLine(netX, centerY + -netOffset, netX + netWidth, centerY + -netOffset);
		}
	}

	// 绘制球、影子和球移动的轨迹
	public void drawBallTrail(Graphics graphics) {
		if (((GameData.rallyPhase == 6) && (!rally.tossInAir))
				|| ((GameData.rallyPhase == 5) && (rally.readyConfirmed))
				|| (GameData.rallyPhase == 13)) {
			return;
		}
		long[] ball = GameData.ballPos[0];
		// The ball is not drawn beyond maxDistance, or once its previous position is behind the
		// far end by more than the table half-width.
		if ((Math.abs(ball[2]) > rally.maxDistance)
				|| (Math.abs(ball[0]) > rally.maxDistance)
				|| (GameData.prevBallPos[0][2] < -GameData.halfTableLength
						- rally.tableHalfWidth)) {
			return;
		}
		int[] shadowPos = GameData.ballScreen[0];
		int radius = 3;
		if (ball[2] > 0L) {
			radius += 1;
		}
		// The sideways tolerance for nearTable depends on depth: 1.5, 1.33 or 1.25 times
		// tableHalfWidth for frameOffset 2, 3 or 4.
		int frameOffset = ball[2] < -GameData.halfTableLength / 2 ? ball[1] < GameData.floorY / 2 ? 2
				: 3
				: 4;

		boolean outOfBounds = Math.abs(ball[0]) > rally.tableHalfWidth
				+ rally.ballRadius;
		boolean crossedNet = ball[2] < GameData.halfTableLength / 2;
		boolean nearTable = Math.abs(ball[0]) < rally.tableHalfWidth
				* (frameOffset + 1) / frameOffset;
		if ((!nearTable) || ((ball[2] >= -GameData.halfTableLength) && ((!crossedNet) || (!outOfBounds)))) {
			// 球的影子
			drawDot(graphics, radius, GameData.shadowScreen[0][0],
					GameData.shadowScreen[0][1], 4473924, -1);
		}

		// On the near part of the table, a ball below the surface, or hidden behind the edge, is
		// not drawn; only its shadow may show.
		if (crossedNet) {
			if (outOfBounds) {
				if (nearTable) {
					if (ball[1] < rally.tableHalfWidth - Math.abs(ball[0])) {
						return;
					}
				}
			} else if (ball[1] < 0L) {
				return;
			}
		}
		// The green component falls from 255 towards 0 over the flight. Example: shotLevel 5 of 10
		// segments gives 128.
		graphics.setColor(255, 255 - rally.shotLevel * 255
				/ rally.powerLevels, 0);
		int color = graphics.getColor();
		if (GameData.trailDots != null) {
			// Dots are drawn from the farthest and smallest to the nearest, so the larger dots
			// stay on top.
			for (int i = GameData.trailDots.length - 1; i >= 0; i--) {
				int[] trailPoint = GameData.trailDots[i];
				int x = trailPoint[0];
				int y = trailPoint[1];
				if ((x != 0) || (y != 0)) {
					// 球运动的轨迹
					drawDot(graphics, trailPoint[2], x, y, color, -1);
				}
			}
		}

		int angle;
		// A strong shot draws an oriented sprite instead of a dot. The yaw is folded into 0 to 90
		// per quadrant, and sprite 35 is used above 10 degrees, 36 otherwise.
		if (rally.shotLevel > rally.powerLevels - 2) {
			angle = rally.yaw;
			int unit = angle / 90;
			if (unit == 3)
				angle = 360 - angle;
			else if (unit > 0) {
				angle = Math.abs(180 - angle);
			}
			spriteSheet.draw(graphics, angle > 10 ? 35 : 36, 0,
					unit, shadowPos[0], shadowPos[1]);
		} else {
			graphics.setColor(255, 255 - rally.shotLevel * 20, 110);
			// 最新球的当前位置
			drawDot(graphics, radius, shadowPos[0], shadowPos[1], color,
					graphics.getColor());
		}
	}

	// 绘制球 和影子
	private void drawDot(Graphics graphics, int radius, int x, int y, int fillColor, int innerColor) {
		graphics.setColor(fillColor);
		// An inner colour of -1 skips the highlight; otherwise a half-size disc is drawn offset 2
		// pixels inside.
		graphics.fillArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
		if (innerColor != -1) {
			graphics.setColor(innerColor);
			graphics.fillArc(x - radius + 2, y - radius + 2, radius, radius, 0, 360);
		}
	}

}
