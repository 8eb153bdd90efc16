/*
 * Runs every menu, career and challenge screen outside live play. enterScene, handleKey,
 * updateScene and paintScene each switch on gameData.screenId and call that screen's init, input,
 * tick or draw method. Screens share instance fields such as menuItems, menuPositions, titleText,
 * teamRoster, ranking and currentOpponent, so a screen's initialiser must run before its input and
 * draw code read them. Career progress lives in static GameScreen fields and in numbered record
 * slots, read and written through loadSlot and saveSlot. Matches start through endMatch; when one
 * ends, advanceGame records the result and picks the next screen, and run() preloads sprite sets
 * for the loading screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏菜单界面类
 * 负责处理菜单、职业模式、过关斩将等界面的显示和逻辑
 */
public class TennisScreen implements Runnable {

    // 可分配的技能点
    private byte skillPoints;
    // 上一场比赛结果，0 表示获胜
    public byte matchResult;

    // 游戏数据对象
    private GameScreen gameData = GameCanvas.getState();

    // 资源管理
    public SpriteSet renderer = SpriteSet.getInstance();

    // 屏幕尺寸
    private int screenHeight = gameData.height;
    private int screenWidth = gameData.width;
    /**
     * Screen metrics are copied from gameData once, when this object is built, so later changes to
     * gameData's size are not seen here. The centre point is the integer half: an odd width of 241
     * gives centerX 120.
     */
    private int centerX = screenWidth / 2;
    private int centerY = screenHeight / 2;
    private int lineHeight = gameData.fontHeight;

    // 职业模式当前所处阶段（存档 21）
    private byte phase;
    /**
     * Shared labels picked by index all through the file. Indexes 1 and 2 label the two answers of
     * every two-choice prompt, 3 and 5 are the usual select and back soft keys, 10 and 11 show the
     * two sound states, and 4, 6, 7, 8, 9 and 12 are other soft-key labels chosen per screen.
     */
    private static final String[] uiLabels = {"\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", "\u662f", "\u5426", "\u9009\u62e9",
            "\u9000\u51fa", "\u8fd4\u56de", "\u66f4\u6539", "\u786e\u5b9a", "\u8fdb\u5165", "\u7ee7\u7eed", "\u5f00",
            "\u5173", "\u53d6\u6d88"};
    /**
     * One label per ability column: index i labels unitStats[unit][3 + i] on the skill allocation
     * screen.
     */
    private static final String[] statLabels = {"\u901f\u5ea6", "\u529b\u91cf", "\u63a7\u5236"};
    // 过关斩将类型：1 一球定胜负，2 极限挑战赛
    public static byte challengeMode;
    // 游戏模式：1 职业，2 快速，3 过关斩将
    public static byte gameMode;
    /**
     * Frame counter for the trophy and podium sprites. Each result initialiser resets it, and it
     * advances once per tick on screens 43, 45 and 47.
     */
    private short trophyFrame;
    public byte lastAction = 0;
    /**
     * Intro images. Index 0 is drawn first and index 1 after the switch; entering the music prompt
     * screen drops the array.
     */
    private Image[] images = null;
    private long startTime;
    /**
     * Which intro image drawIntro shows; updateIntro moves it from 0 to 1 after 1.5 seconds.
     */
    public byte introFrame = 0;
    /**
     * Text rows for whichever screen is active. Each initialiser replaces it, and most draw
     * methods read its length, so it must be filled before the screen paints.
     */
    private String[] menuItems;
    private String titleText;
    /**
     * Slot layout built by GraphicsUtil.layoutSlots. It carries the current selection, so
     * selectedItem, findSlot, scrollUp and scrollDown all take this array rather than an index.
     */
    private int[] menuPositions;
    /**
     * Intro animation frame of the main menu. It advances each tick until introDone is set and is
     * then held at 0.
     */
    private short animFrame;
    private short stripX1;
    private short stripX2;
    private short stripX3;
    private short stripX4;
    /**
     * Ball of the main-menu intro: position and per-frame velocity in pixels, moved by moveBall.
     * bounceCount counts edge bounces, and speedUpBall stops changing the speed after the third.
     */
    private int ballX;
    private int ballY;
    private int ballVX;
    private int ballVY;
    private byte bounceCount;
    /**
     * Animation frame for menu cursor sprites. It advances each main-menu tick and each paint of
     * the training pick screen.
     */
    private short cursorFrame;
    /**
     * Set once the main-menu intro has ended, either by a key press or by the ball reaching its
     * resting point. Until then, input only skips the intro.
     */
    private boolean introDone;
    /**
     * True when record slot 0 is empty. It then selects the shorter four-entry main menu, whose
     * first entry starts the tutorial through initNewGame.
     */
    public boolean hasCareer;
    public boolean dataLoaded;
    /**
     * Deferred-work flag shared by several screens. On the main menu it queues loadGameData for
     * the next paint; on the create and match-select screens it queues a sprite rebuild. Input
     * handlers return early while it is set, so the change is drawn before the next key is taken.
     */
    private boolean pendingUpdate;
    /**
     * Whether the exit confirmation is showing. While it is true, select quits the game and the
     * scroll keys are ignored.
     */
    private boolean exitPrompt;
    /**
     * Keeps initMatch from rebuilding both players when screen 33 is re-entered between one-shot
     * levels. initLeagueMenu clears it so that a new run gets new players.
     */
    private boolean matchReady;
    /**
     * Set when the rankings are opened from a post-match menu. Back from screen 23 then returns to
     * 25 or 31 instead of the mode menu.
     */
    private boolean replayFlag;
    public static boolean soundOn;
    /**
     * Index 0 is shown when GameScreen.turn is 11, index 1 for any other value.
     */
    private static final String[] rulesLabels = {"11\u52065\u5c403\u80dc", "21\u52063\u5c402\u80dc"};
    /**
     * Stored in record slot 1 as a single byte: 1 for true, 0 for false.
     */
    public boolean showHitCount;
    /**
     * Two-step confirmations on the options screen. The first select sets the flag and rewrites
     * that row's label; the second performs the action. Back cancels a pending confirmation before
     * it leaves the screen.
     */
    private boolean resetConfirm;
    private boolean clearConfirm;
    /**
     * While true, the options screen shows statistics and ignores select and scrolling.
     */
    private boolean statsMode;
    /**
     * Values column of the statistics view, parallel to menuItems, with extra rows when the title
     * text wraps.
     */
    private String[] statValues = null;
    // 帮助界面的子页面，6 表示从主菜单进入的关于界面
    public byte actionId;
    /**
     * Index into modeNames and trainingDesc for the mode detail pages, wrapped within 0 to 3.
     */
    private byte modeIndex;
    private static String helpText = "\u56de\u7403\uff1a/5-\u76f4\u63a8\u56de\u7403/4-\u53cd\u624b\u62bd\u7403      6-\u6b63\u624b\u62bd\u7403/1-\u53cd\u624b\u524a\u7403      3-\u6b63\u624b\u524a\u7403/\u53d1\u7403\uff1a/5-\u53d1\u65e0\u65cb\u8f6c\u7403/ 1 | 2 | 3 | 4 | 6 | 7 | 8 | 9-/\u5206\u522b\u52a0\u5165\u5404\u4e2a\u65b9\u5411\u65cb\u8f6c/\u5de6\u8f6f\u952e\uff1a\u5524\u51fa\u5e94\u7528\u8fdb\u884c\u4e2d\u83dc\u5355";
    private static String[] trainingDesc = {"\u9009\u62e9\u5408\u9002\u7684\u5bf9\u624b\uff0c\u5feb\u901f\u8fdb\u884c\u4e00\u573a\u6bd4\u8d5b\uff0c\u53c2\u4e0e\u5feb\u901f\u6a21\u5f0f\u6392\u884c\u699c\u3002",
            "\u521b\u5efa\u4e00\u540d\u804c\u4e1a\u7403\u5458\uff0c\u53c2\u52a0\u4e1a\u4f59\u7ea7\u3001\u804c\u4e1a\u7ea7\u548c\u4e13\u5bb6\u7ea7\u7684\u5404\u79cd\u8bad\u7ec3\u548c\u6bd4\u8d5b\u3002\u5176\u95f4\u53ef\u83b7\u5f97\u6280\u80fd\u70b9\u6570\u5e76\u589e\u5f3a\u60a8\u7684\u5b9e\u529b\u3002\u60a8\u7684\u76ee\u6807\u662f\u53d6\u5f97\u4ee3\u8868\u6700\u9ad8\u8363\u8a89\u7684\u201c\u4e09\u51a0\u738b\u201d\u3002\u5982\u679c\u8981\u91cd\u65b0\u5f00\u59cb\uff0c\u8bf7\u5230\u9009\u9879\u4e2d\u201c\u91cd\u8bbe\u6e38\u620f\u8fdb\u5ea6\u201d",
            "\u8be5\u6a21\u5f0f\u4e0b\uff0c\u4f1a\u968f\u673a\u9009\u62e9\u4e00\u4e2a\u6280\u80fd\u70b9\u5168\u6ee1\u7684\u9009\u624b\u6765\u6bd4\u8d5b\uff0c\u83b7\u53d6\u9ad8\u5206\u52a0\u5165\u6392\u884c\u699c\u3002/\u201c\u6781\u9650\u6311\u6218\u8d5b\u201d\uff0c\u5bf9\u624b\u662f\u65e0\u654c\u7684\uff0c\u770b\u60a8\u80fd\u4e0e\u4e4b\u8fc7\u62db\u51e0\u4e2a\u56de\u5408\u3002/\u201c\u4e00\u7403\u5b9a\u80dc\u8d1f\u201d\uff0c\u6311\u6218\u7531\u5f31\u5230\u5f3a\u7684\u5404\u4e2a\u9009\u624b\uff0c\u770b\u60a8\u53ef\u4ee5\u575a\u6301\u51e0\u8f6e\u3002",
            "\u65b0\u624b\u6559\u5b66\uff0c\u4e00\u6b65\u4e00\u6b65\u6307\u5bfc\u60a8\u7ec3\u4e60\u6e38\u620f\u4e2d\u7684\u57fa\u7840\u64cd\u4f5c\u3002"};
    private static String[] modeNames = {"\u5feb\u901f\u6a21\u5f0f", "\u804c\u4e1a\u6a21\u5f0f", "\u6781\u9650\u6a21\u5f0f",
            "\u8bad\u7ec3\u6a21\u5f0f"};
    /**
     * Selected row of the create screen: 0 the player look, 1 the gender byte, 2 the hair style,
     * which is kept in gameData.selected.
     */
    private byte createRow;
    private static final String[] genderLabels = {"\u7537", "\u5973"};
    private static final String[] hairLabels = {"\u53d1\u578b1", "\u53d1\u578b2", "\u53d1\u578b3"};
    /**
     * Indexed by gameData.grade (level 0 to 2). setupOpponent uses it as the opponent's three stats
     * during training, when the level slot is 0.
     */
    private static final byte[][] opponentLevels = {{11, 11, 11}, {18, 18, 18}, {33, 33, 33}};
    /**
     * Meaning depends on the career level slot. In training it holds the remaining run count of
     * each training item; elsewhere it holds the grade's opponent player ids from
     * GameScreen.orderGroups.
     */
    public byte[] teamRoster;
    /**
     * Career cursor whose meaning follows the level slot: the training item, the league round
     * (which is also the roster index of that round's opponent), the knockout round from 0 to 2,
     * or the masters ladder position. saveProgress stores it in record slot 14.
     */
    public byte currentOpponent;
    private static final String[][] trainingNames = {{"@TRAIN_EASY1@", "@TRAIN_EASY2@", "@TRAIN_EASY3@"},
            {"@TRAIN_NORMAL1@", "@TRAIN_NORMAL2@", "@TRAIN_NORMAL3@"},
            {"@TRAIN_HARD1@", "@TRAIN_HARD2@", "@TRAIN_HARD3@", "@TRAIN_HARD4@"}};
    private static final String[][] trainingTips = {{"@TRAIN_EASY1_CON@", "@TRAIN_EASY2_CON@", "@TRAIN_EASY3_CON@"},
            {"@TRAIN_NORMAL1_CON@", "@TRAIN_NORMAL2_CON@", "@TRAIN_NORMAL3_CON@"},
            {"@TRAIN_HARD1_CON@", "@TRAIN_HARD2_CON@", "@TRAIN_HARD3_CON@", "@TRAIN_HARD4_CON@"}};
    /**
     * Screen positions of the quick-mode grid, two rows of four. Indexes 0 to 3 sit at y 50 and 4
     * to 7 at y 74, in the same order as quickPlayers.
     */
    private short[][] quickSlots = {{61, 50}, {101, 50}, {139, 50}, {178, 50}, {61, 74}, {101, 74}, {139, 74}, {178, 74}};
    /**
     * Player id shown in each grid cell, parallel to quickSlots.
     */
    private byte[] quickPlayers = {0, 4, 2, 11, 8, 13, 3, 7};
    /**
     * Grid cell under the cursor, 0 to 7. Its row is quickCursor / 4.
     */
    private byte quickCursor;
    /**
     * Quick-match selection step: 0 chooses the left player, 1 the right one, and 2 waits for the
     * start key.
     */
    private byte quickStep;
    /**
     * Sprite-set ids returned by buildSprite for the left and right player images. pickSprite
     * unloads the old id before building a new one.
     */
    private int leftSprite;
    private int rightSprite;
    /**
     * Maps the eight first-round bracket positions to ranking indexes. Adjacent positions pair
     * ranking 0 with 7, 3 with 4, 1 with 6 and 2 with 5, so the first entry of the stored
     * standings meets the eighth.
     */
    private static final byte[] bracketOrder = {0, 7, 3, 4, 1, 6, 2, 5};
    /**
     * Skill points won for a victory, indexed by GameScreen.level.
     */
    private static final byte[] stageBonusPoints = {1, 3, 5};
    /**
     * Maximum sum of the three abilities for each grade. A new career player starts at 11 + 11 +
     * 11 = 33, so grade 0 leaves room for 20 more points before the cap of 53.
     */
    private static final int[] skillCaps = {53, 94, 135};
    /**
     * Indexes 0 and 5 prefix the result title for training and for a match, and 1 or 2 follows for
     * a win or a loss. Indexes 3 and 4 wrap the awarded point count, and 7 replaces that whole
     * line after a loss.
     */
    private static final String[] resultLabels = {"\u8bad\u7ec3", "\u6210\u529f", "\u5931\u8d25", "\u60a8\u83b7\u5f97 ",
            " \u6280\u80fd\u70b9", "\u6bd4\u8d5b", "\u5931\u8d25", "\u60a8\u672a\u83b7\u5f97\u6280\u80fd\u70b9 "};
    private int skillFrame;
    /**
     * Ability row selected for allocation, 0 to 2, wrapping at both ends.
     */
    private int skillRow;
    /**
     * Points placed on each ability during allocation. They are added to unitStats only when
     * select commits them.
     */
    private byte[] skillDelta = null;
    /**
     * Points not yet placed. It starts at the pool size and moves opposite to skillDelta.
     */
    private byte skillRemaining;
    private static final String[] leagueTitles = {"\u4e1a\u4f59\u7ea7\u8bad\u7ec3\u7ed3\u675f",
            "\u8fdb\u5165\u4e1a\u4f59\u7ea7\u8054\u8d5b\u3002", "\u804c\u4e1a\u7ea7\u8bad\u7ec3\u7ed3\u675f",
            "\u8fdb\u5165\u804c\u4e1a\u7ea7\u8054\u3002", "\u4e13\u5bb6\u7ea7\u8bad\u7ec3\u7ed3\u675f",
            "\u8fdb\u5165\u4e13\u5bb6\u7ea7\u8054\u8d5b\u3002"};
    /**
     * Sixteen map coordinates indexed by player id, so a roster entry is looked up directly.
     * drawTeamPick places each opponent's marker here.
     */
    private static final int[][] mapPositions = {{93, 85}, {14, 79}, {110, 93}, {38, 134}, {33, 60}, {107, 86}, {50, 112},
            {18, 88}, {186, 88}, {107, 130}, {100, 64}, {189, 105}, {24, 79}, {172, 64}, {17, 92}, {215, 119}};
    private static final int[][] listPositions = {{49, 63}, {49, 83}, {49, 103}, {49, 123}, {49, 143}, {49, 163}};
    // 5 人联赛每轮的对阵
    private static byte[][][] schedule5 = {{{1, 2}, {3, 4}}, {{0, 3}, {2, 4}}, {{0, 4}, {1, 3}}, {{0, 2}, {1, 4}},
            {{0, 1}, {2, 3}}};
    // 7 人联赛每轮的对阵
    private static byte[][][] schedule7 = {{{1, 2}, {3, 4}, {5, 6}}, {{0, 2}, {3, 5}, {4, 6}}, {{0, 1}, {3, 6}, {4, 5}},
            {{0, 4}, {2, 6}, {1, 5}}, {{0, 3}, {1, 6}, {2, 5}}, {{0, 6}, {1, 4}, {2, 3}}, {{0, 5}, {1, 3}, {2, 4}}};
    /**
     * Reused ordering array. It holds the league standings (entry teamRoster.length is the
     * player), the knockout bracket with winners appended after the first eight, and the masters
     * ladder. Record slot 25 keeps it between screens.
     */
    private byte[] ranking = null;
    /**
     * Per standings row, {won, lost} counts for matches and for games, filled in the same order as
     * ranking.
     */
    private byte[][] matchStats = null;
    private byte[][] gameStats = null;
    /**
     * Current page and page count for the paged help text and for the standings table.
     */
    private int pageIndex;
    private int pageCount;
    private static final String[] leagueKeys = {"@LEAGUE_GRADE0@", "@LEAGUE_CONTINUE@", "@LEAGUE_GRADE_NORMAL@",
            "@LEAGUE_CONTINUE_NORMAL@", "@LEAGUE_GRADE_HARD@", "@LEAGUE_CONTINUE_HARD@", "@LEAGUE_GRADE1@"};
    /**
     * The player's 1-based place in the final league standings, or 0 when the player entry is not
     * found.
     */
    private int leagueRank;
    /**
     * Podium spots for first, second and third place, shifted down together by each result screen.
     */
    private int[][] podiumPositions = {{118, 177}, {59, 202}, {180, 209}};
    /**
     * Bracket nodes from which vertical stems are drawn towards the next round.
     */
    private static final byte[] bracketLinks = {8, 9, 10, 11, 12, 13};
    /**
     * Player id of the next knockout or masters opponent. setupOpponent reads it when the level
     * slot is 2 or 3, and simulateMatch uses it as the challenger.
     */
    private int opponentId;
    /**
     * Ladder place of the simulated winner, read from slot 27: 0 when the champion held, otherwise
     * the challenger's place.
     */
    private byte finalIndex;
    /**
     * Set by initMasterEnd when all three honour bytes in slot 20 equal 3.
     */
    private boolean grandSlam;
    /**
     * Vertical offset of the credits text. It falls by 2 per paint while scrolling and rises by 1
     * per paint on the end card.
     */
    private int scrollY;
    private boolean creditsDone;
    /**
     * Frame of the opponent-marker move on the league map, advanced each tick. While animating is
     * set, input is ignored until the move ends.
     */
    public int moveFrame;
    public boolean animating;
    /**
     * Fourteen bracket node positions: 0 to 7 are the first round (four on the top row, four on
     * the bottom), 8 to 11 the second round, and 12 and 13 the final pair.
     */
    private int[][] bracketPositions = {{34, 36}, {90, 36}, {146, 36}, {202, 36}, {34, 252}, {90, 252}, {146, 252}, {202, 252},
            {62, 85}, {173, 85}, {62, 204}, {173, 204}, {90, 144}, {146, 144}};
    /**
     * Static tick counter shared by the match-select cursor, the knockout bracket reveal and the
     * masters ladder. Screens 44 and 46 reset it on entry.
     */
    public static int tickCount;
    /**
     * Masters ladder nodes: place 0 is the champion on the left, and places 1 to 7 are the
     * challengers stacked in one column.
     */
    private int[][] ladderPositions = {{58, 138}, {171, 55}, {171, 83}, {171, 110}, {171, 138}, {171, 166}, {171, 193}, {171, 221}};
    private int[][] columnPositions = {{87, 18}, {87, 42}, {87, 66}, {87, 90}, {87, 114}, {87, 138}, {87, 162}};
    private byte[] defaultOrder = {0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * 屏幕进入处理
     */
    public void enterScene() {
        // Picks the initialiser for the new screen id. Screens without a case, such as 37 and 80,
        // keep whatever the previous screen left in the shared fields.
        switch (gameData.screenId) {
            case 10:
                images = null;
                resetSpriteState();
                break;
            case 11:
                loadNavState();
                break;
            case 13:
                initQuickMenu();
                break;
            case 14:
                initCreateCareer();
                break;
            case 15:
                initLeagueMenu();
                break;
            case 18:
                openHelp();
                break;
            case 19:
                initOptionsMenu();
                break;
            case 23:
                initRankings();
                break;
            case 25:
                initRetryMenu();
                break;
            case 31:
                initChallengeMenu();
                break;
            case 32:
                initMatchInfo();
                break;
            case 33:
                initMatch();
                break;
            case 34:
                setTrainingIntro();
                break;
            case 35:
                enterTrainingMode();
                break;
            case 36:
                handleTeamPicked();
                break;
            case 38:
                initResult();
                break;
            case 39:
                initRecruit();
                break;
            case 40:
                initLeagueInfo();
                break;
            case 41:
                initTeamPick();
                break;
            case 42:
                initLeagueRound();
                break;
            case 43:
                initLeagueResult();
                break;
            case 44:
                initRound();
                break;
            case 45:
                initMasterResult();
                break;
            case 46:
                initGroup();
                break;
            case 47:
                initMasterEnd();
                break;
            case 48:
                initCredits();
                break;
            case 49:
                initFinal();
                break;
            case 59:
                loadIntroImages();
                break;
            default:
                break;
        }

        // 以下界面自行处理背景音乐
        switch (gameData.screenId) {
            case 10:
            case 19:
            case 33:
            case 36:
            case 43:
            case 45:
            case 47:
            case 48:
            case 59:
            case 80:
                break;
            default:
                // Screens in the list above either start their own track in their initialiser (36,
                // and 43, 45, 47 and 48 on some paths) or keep the current one. Every other screen
                // loops track 2 on entry, after its initialiser has run.
                GameCanvas.playMusicLoop((byte) 2);
                break;
        }
    }

    /**
     * 按键处理
     */
    public void handleKey() {
        // Routes the current key to the handler for the current screen id. Screens with no case
        // ignore input, and each handler reads the key from gameData.pressedAction or heldAction
        // itself.
        switch (gameData.screenId) {
            case 10:
                toggleSound();
                break;
            case 11:
                handleMainMenuInput();
                break;
            case 13:
                handleQuickMenuInput();
                break;
            case 14:
                handleCreateInput();
                break;
            case 15:
                handleLeagueMenuInput();
                break;
            case 18:
                handleHelpMenuInput();
                break;
            case 19:
                handleOptionsInput();
                break;
            case 23:
                handleRankInput();
                break;
            case 25:
                handleRetryMenuInput();
                break;
            case 31:
                handleChallengeMenuInput();
                break;
            case 32:
                handleMatchInfoInput();
                break;
            case 33:
                handleMatchInput();
                break;
            case 34:
                handleTrainingStart();
                break;
            case 35:
                handleTrainingSelect();
                break;
            case 36:
                handleSelectScreen();
                break;
            case 38:
                handleResultSelect();
                break;
            case 39:
                handleRecruitInput();
                break;
            case 40:
                handleLeagueInfoInput();
                break;
            case 41:
                handleRoundInput();
                break;
            case 42:
                handleRankResult();
                break;
            case 43:
                handleLeagueResultInput();
                break;
            case 44:
                handleCredits();
                break;
            case 45:
                handleMasterResult();
                break;
            case 46:
                handleGroupPlay();
                break;
            case 47:
                handleMasterEnd();
                break;
            case 48:
                handleSemiWin();
                break;
            case 49:
                handleFinal();
                break;
            case 59:
                // 任意按键跳过介绍画面
                gameData.setScreen(10);
                lastAction = 0;
                break;
            default:
                break;
        }
    }

    /**
     * 更新处理
     */
    public void updateScene() {
        // Per-tick step. Most screens only set gameData.dirty to request a repaint, while the
        // animated ones also advance their frame counters here.
        switch (gameData.screenId) {
            case 10:
                markDirty();
                break;
            case 11:
                updateTimer();
                break;
            case 13:
                updateQuickMenu();
                break;
            case 14:
                updateCreate();
                break;
            case 15:
                markDirtyLeague();
                break;
            case 18:
                markDirtyHelp();
                break;
            case 19:
                updateOptionsMenu();
                break;
            case 23:
                updateRankMenu();
                break;
            case 25:
                updateRetryMenu();
                break;
            case 31:
                updateChallengeMenu();
                break;
            case 32:
                updateMatchInfo();
                break;
            case 33:
                updateMatch();
                break;
            case 34:
                updateTraining();
                break;
            case 35:
                markDirtyPick();
                break;
            case 36:
                advanceAnim();
                break;
            case 37:
                updateMisc();
                break;
            case 38:
                updateCareerLoop();
                break;
            case 39:
                tickPhase();
                break;
            case 40:
                markDirtyLeagueInfo();
                break;
            case 41:
                advanceRoundTimer();
                break;
            case 42:
                markDirtyStandings();
                break;
            case 43:
                handleLeagueResultTick();
                break;
            case 44:
                advanceBracketTimer();
                break;
            case 45:
                advanceMasterTimer();
                break;
            case 46:
                advanceCounterZ();
                break;
            case 47:
                advanceCounterK();
                break;
            case 48:
                updateCredits();
                break;
            case 49:
                updateFinal();
                break;
            case 59:
                updateIntro();
                break;
            default:
                break;
        }
    }

    /**
     * 绘制处理
     */
    public void paintScene(Graphics g) {
        // Screens 25 and 31 share one list layout, and 32 and 33 share one text layout, because
        // each pair fills menuItems, menuPositions and titleText the same way.
        switch (gameData.screenId) {
            case 10:
                drawMusicPrompt(g);
                break;
            case 11:
                drawMenuTransition(g);
                break;
            case 13:
                drawQuickMenu(g);
                break;
            case 14:
                drawCreate(g);
                break;
            case 15:
                drawLeagueMenu(g);
                break;
            case 18:
                drawHelpMenu(g);
                break;
            case 19:
                drawOptionsMenu(g);
                break;
            case 23:
                drawRankScreen(g);
                break;
            case 25:
                drawListMenu(g);
                break;
            case 31:
                drawListMenu(g);
                break;
            case 32:
                drawMatchInfo(g);
                break;
            case 33:
                drawMatchInfo(g);
                break;
            case 34:
                drawTextPanel(g);
                break;
            case 35:
                drawTrainingPick(g);
                break;
            case 36:
                drawMatchPlay(g);
                break;
            case 38:
                drawCareerResult(g);
                break;
            case 39:
                drawRecruit(g);
                break;
            case 40:
                drawLeagueInfo(g);
                break;
            case 41:
                drawTeamPick(g);
                break;
            case 42:
                drawStandings(g);
                break;
            case 43:
                drawLeagueResult(g);
                break;
            case 44:
                drawRound(g);
                break;
            case 45:
                drawMasterResult(g);
                break;
            case 46:
                drawGroupPlay(g);
                break;
            case 47:
                drawMasterLoop(g);
                break;
            case 48:
                drawCredits(g);
                break;
            case 49:
                drawFinal(g);
                break;
            case 59:
                drawIntro(g);
                break;
            default:
                break;
        }
    }

    /**
     * 重置精灵资源，只保留菜单用的图片
     */
    private void resetSpriteState() {
        // Reloads the sprite store while keeping only sets 47 and 48, which is what the music
        // prompt draws. clearLoaded runs before the two preloads and restoreUnloaded after them.
        SpriteSet sprites = SpriteSet.getInstance();
        sprites.load();
        sprites.clearLoaded();
        sprites.preload(47);
        sprites.preload(48);
        sprites.restoreUnloaded();
    }

    /**
     * 音乐开关提示的输入处理
     */
    private void toggleSound() {
        // Either answer stores the sound choice and moves on through resetSave; any other key
        // leaves the prompt showing.
        if (isSelectPressed()) {
            soundOn = true;
            resetSave();
        } else if (isBackPressed()) {
            soundOn = false;
            resetSave();
        }
    }

    /**
     * 确认按键
     */
    public boolean isSelectPressed() {
        // Three action codes count as select. Code 2 is the back key, and the scroll handlers use
        // 3, 4, 12 and 18, so no key both selects and scrolls.
        return gameData.pressedAction == 1 || gameData.pressedAction == 7
                || gameData.pressedAction == 15;
    }

    /**
     * 取消按键
     */
    public boolean isBackPressed() {
        return gameData.pressedAction == 2;
    }

    /**
     * 初始化存档记录并进入游戏
     */
    private void resetSave() {
        // Starts from a table of 28 empty records, one for each slot number 0 to 27 used below,
        // then moves on through advanceGame.
        gameData.setRecords(new byte[28][0]);
        // Passing true makes advanceGame switch to the loading screen 60 and call startWorker.
        advanceGame(true);
    }

    /**
     * 检查存档是否为空
     */
    public boolean isSlotEmpty(int slot) {
        byte[][] slots = new byte[1][];
        // loadRecords fills element 0 of the array it is given with the stored bytes for the slot,
        // so the result is read back through slots[0].
        gameData.loadRecords(slots, slot);
        return isEmptyData(slots[0]);
    }

    /**
     * 判断数据是否为空
     */
    public boolean isEmptyData(byte[] data) {
        return data == null || data.length == 0;
    }

    /**
     * 读取存档
     */
    public byte[] loadSlot(int slot) {
        byte[][] slots = new byte[1][];
        gameData.loadRecords(slots, slot);
        return slots[0];
    }

    /**
     * 保存存档
     */
    public void saveSlot(int slot, byte[] data) {
        byte[][] slots = new byte[1][];
        slots[0] = data;
        // saveRecords takes the same one-element wrapper that loadRecords fills.
        gameData.saveRecords(slots, slot);
    }

    /**
     * 把本次成绩写入排行存档
     */
    private void ensureRecord(int slot) {
        // A first score creates the six-entry table: 24 bytes of 4-byte ints, with Rally.points at
        // offset 0 and zeros after it. Otherwise the score is inserted in order by insertScore.
        if (isSlotEmpty(slot)) {
            byte[] scores = new byte[24];
            gameData.writeInt(Rally.points, scores, 0);
            saveSlot(slot, scores);
        } else {
            insertScore(slot);
        }
    }

    private void markDirty() {
        gameData.dirty = true;
    }

    /**
     * 绘制音乐的提示
     */
    public void drawMusicPrompt(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        gameData.drawMessage(g, uiLabels[0]);
        drawSoftKeys(g, uiLabels[1], uiLabels[2]);
    }

    /**
     * 加载介绍图片
     */
    public void loadIntroImages() {
        // images[0] is drawn while introFrame is 0, so it appears first. The timer that
        // updateIntro checks starts here.
        images = new Image[2];
        images[1] = gameData.loadImage("/logo.png");
        images[0] = gameData.loadImage("/cmcc_60.png");
        startTime = System.currentTimeMillis();
    }

    /**
     * 更新介绍画面，1.5 秒后切换图片，3 秒后进入游戏
     */
    public void updateIntro() {
        // Measured from startTime: after 1500 ms the second image is shown, and after 3000 ms the
        // screen moves on to the music prompt.
        if (System.currentTimeMillis() - startTime > 3000L) {
            gameData.setScreen(10);
        } else if (System.currentTimeMillis() - startTime > 1500L) {
            introFrame = 1;
        }
        gameData.dirty = true;
    }

    /**
     * 绘制介绍界面
     */
    public void drawIntro(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (images != null) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            g.drawImage(images[introFrame], centerX, centerY, 3);
        }
    }

    /**
     * 加载设置并初始化主菜单
     */
    private void loadNavState() {
        // Slot 0 decides which main menu is built. Slot 1 defaults to showing the hit count and
        // slot 4 to the 11-point rule; both defaults are written back so that later loads find
        // them.
        hasCareer = isEmptyData(loadSlot(0));
        byte[] hitData = loadSlot(1);
        if (isEmptyData(hitData)) {
            showHitCount = true;
            saveSlot(1, new byte[]{1});
        } else {
            showHitCount = hitData[0] == 1;
        }

        // 分制设置
        byte[] turnData = loadSlot(4);
        if (isEmptyData(turnData)) {
            GameScreen.turn = 11;
            saveSlot(4, new byte[]{11});
        } else {
            GameScreen.turn = turnData[0];
        }
        initMainMenu();
    }

    /**
     * 主菜单输入处理
     */
    private void handleMainMenuInput() {
        // The first key press while the intro animates only ends it. Later presses drive the menu.
        if (!introDone) {
            introDone = true;
        } else {
            // Keys are ignored while loadGameData is queued for the next paint.
            if (pendingUpdate) {
                return;
            }
            if (isSelectPressed()) {
                // With the exit prompt showing, select stops the music and the game at once.
                if (exitPrompt) {
                    GameCanvas.stopMusic();
                    gameData.stop();
                    return;
                }
                // Item numbers differ between the two menus. The four-entry menu begins with the
                // tutorial, while the six-entry one begins with the quick, career and challenge
                // modes set through setMode.
                if (hasCareer) {
                    switch (GraphicsUtil.selectedItem(menuPositions)) {
                        case 0:
                            initNewGame();
                            break;
                        case 1:
                            gameData.setScreen(19);
                            break;
                        case 2:
                            gameData.setScreen(18);
                            break;
                        case 3:
                            actionId = 6;
                            gameData.setScreen(48);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (GraphicsUtil.selectedItem(menuPositions)) {
                        case 0:
                            setMode(0, 2);
                            gameData.setScreen(13);
                            break;
                        case 1:
                            setMode(0, 1);
                            // Career mode loads its save during the next paint, which first draws
                            // a loading message, instead of blocking inside the key handler.
                            pendingUpdate = true;
                            break;
                        case 2:
                            setMode(1, 3);
                            gameData.setScreen(15);
                            break;
                        case 3:
                            gameData.setScreen(19);
                            break;
                        case 4:
                            gameData.setScreen(18);
                            break;
                        case 5:
                            actionId = 6;
                            gameData.setScreen(48);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Back toggles the exit prompt, and scrolling is blocked while the prompt shows.
            // Select, back and the scroll keys use distinct action codes, so only one branch acts
            // on a given press.
            switch (gameData.pressedAction) {
                case 2:
                    exitPrompt = !exitPrompt;
                    break;
                case 3:
                case 12:
                    if (!exitPrompt) {
                        GraphicsUtil.scrollUp(menuPositions);
                    }
                    break;
                case 4:
                case 18:
                    if (!exitPrompt) {
                        GraphicsUtil.scrollDown(menuPositions);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 加载职业模式进度并跳转到对应界面
     */
    private void loadGameData() {
        // Slot 8 holds GameScreen.count and defaults to 11. simulateRound reads that value to
        // decide how many games a simulated match lasts.
        byte[] data = loadSlot(8);
        if (isEmptyData(data)) {
            data = new byte[]{11};
            saveSlot(8, data);
        }
        GameScreen.count = data[0];

        // Slot 13 is {phase, grade, level}. A missing slot starts at phase 1, level 0, stage
        // 0.
        byte[] state = loadSlot(13);
        if (isEmptyData(state)) {
            state = new byte[]{1, 0, 0};
            saveSlot(13, state);
        }
        // Copies phase, grade and level into the shared state. saveState itself writes no slot.
        saveState(state[0], state[1], state[2]);

        // Slot 21 is the career step last written by setPhase. Missing means 0, which opens
        // character creation, or the training intro after a promotion.
        byte[] phaseData = loadSlot(21);
        phase = isEmptyData(phaseData) ? (byte) 0 : phaseData[0];

        // Slot 14 holds currentOpponent, as written by saveProgress, and defaults to 0.
        byte[] opponentData = loadSlot(14);
        if (isEmptyData(opponentData)) {
            opponentData = new byte[]{0};
            saveSlot(14, opponentData);
        }
        currentOpponent = opponentData[0];
        // In training, the roster holds remaining run counts restored from slot 15, or the grade's
        // default counts when the slot is empty. Other level slots take the grade's opponent ids
        // instead.
        if (gameData.getLevelSlot() == 0) {
            teamRoster = loadSlot(15);
            if (isEmptyData(teamRoster)) {
                setRoster(getTrainingRuns());
            }
        } else {
            teamRoster = getLevelData();
        }

        // Slot 11 is the player's unit record. It is copied into a freshly allocated unitStats[0].
        byte[] playerData = loadSlot(11);
        if (!isEmptyData(playerData)) {
            allocPlayerData();
            System.arraycopy(playerData, 0, GameScreen.unitStats[0], 0, playerData.length);
        }

        // Slot 9 flags a stored match. Value 1 restores the opponent's stats from slot 12 and
        // reopens play through the loading screen, skipping the phase dispatch below.
        byte[] savedMatch = loadSlot(9);
        if (isEmptyData(savedMatch)) {
            savedMatch = new byte[]{0};
            saveSlot(9, savedMatch);
        }
        if (savedMatch[0] == 1) {
            byte[] opponentStats = loadSlot(12);
            System.arraycopy(opponentStats, 0, GameScreen.unitStats[1], 0, opponentStats.length);
            dataLoaded = true;
            endMatch(true);
            return;
        }

        if (phase == 0) {
            // A promotion stores phase 0 with the new level, whose training intro is 34.
            gameData.setScreen(gameData.grade > 0 ? 34 : 14);
        } else {
            // Maps the stored phase to the screen that wrote it. Phase 4 also depends on the level
            // slot: 1 opens the league map 41, 2 the bracket 44, and 3 the masters ladder 46.
            int screen = 0;
            switch (phase) {
                case 1:
                    screen = 35;
                    break;
                case 2:
                    screen = 38;
                    break;
                case 3:
                    screen = 40;
                    break;
                case 4:
                    if (gameData.getLevelSlot() == 1) {
                        screen = 41;
                    } else if (gameData.getLevelSlot() == 2) {
                        screen = 44;
                    }
                    if (gameData.getLevelSlot() == 3) {
                        screen = 46;
                    }
                    break;
                case 5:
                    screen = 42;
                    break;
                case 6:
                    screen = 43;
                    break;
                case 7:
                    screen = 45;
                    break;
                case 8:
                    screen = 47;
                    break;
                case 9:
                    screen = 49;
                    break;
                case 10:
                    screen = 32;
                    break;
                default:
                    break;
            }
            gameData.setScreen(screen);
        }
    }

    /**
     * 开始新手教学比赛
     */
    private void initNewGame() {
        // Builds a tutorial match with fixed players 14 and 11, each at 11 in all three abilities.
        // It clears the career state with saveState(0, 0, 0) and starts the match as mode 8
        // through the loading screen.
        hasCareer = true;
        allocPlayerData();
        int unitA = 0;
        gameData.setUnitStats(unitA, 14, (int) gameData.randomRange(0L, 1L), 0, 0);
        gameData.setUnitAppearance(unitA, defaultAppearance(unitA));
        gameData.setUnitAbilities(unitA, 11, 11, 11);
        int unitB = 1;
        gameData.setUnitStats(unitB, 11, (int) gameData.randomRange(0L, 1L), 1, 0);
        gameData.setUnitAppearance(unitB, defaultAppearance(unitB));
        gameData.setUnitAbilities(unitB, 11, 11, 11);
        gameData.initGameScores();
        saveState(0, 0, 0);
        GameScreen.mode = 8;
        endMatch(true);
    }

    /**
     * 帧计时器
     */
    private void updateTimer() {
        // animFrame stops at 0 once the intro ends, while cursorFrame keeps advancing to animate
        // the selection cursor.
        if (introDone) {
            animFrame = 0;
        } else {
            animFrame++;
        }
        cursorFrame++;
        gameData.dirty = true;
    }

    /**
     * 绘制主菜单及其进场动画
     */
    private void drawMenuTransition(Graphics g) {
        if (introDone) {
            renderer.draw(g, 51, 0, 1, centerX, centerY);
            // Dark lines on every second row over the background image.
            for (int i = 0; i < screenHeight; i += 2) {
                g.setColor(0);
                g.drawLine(0, i, screenWidth, i);
            }
            renderer.draw(g, 51, 0, 6, screenWidth / 3 - 40, screenHeight / 3);
            for (int i = 0; i < menuItems.length; i++) {
                int layoutY = GraphicsUtil.findSlot(menuPositions, i);
                // The cursor is drawn before the entry so that the label sits on top. findSlot
                // returns a negative y for rows not currently laid out, and those rows are
                // skipped.
                if (i == GraphicsUtil.selectedItem(menuPositions)) {
                    renderer.draw(g, 51, 1, cursorFrame, centerX, layoutY + lineHeight / 2);
                }
                if (layoutY >= 0) {
                    renderer.draw(g, 51, 0, 4, centerX, layoutY + lineHeight / 2);
                    g.drawString(menuItems[i], centerX, layoutY + 2, 17);
                }
            }
            // Soft keys switch to the two answer labels while the exit prompt shows.
            String[] softKeys = {exitPrompt ? uiLabels[1] : uiLabels[3], exitPrompt ? uiLabels[2] : uiLabels[4]};
            drawSoftKeys(g, softKeys[0], softKeys[1]);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Intro timeline, one step per tick. Frames 0 to 2 draw sprite frame 2 at y =
            // animFrame × centerY, frames 3 to 6 draw sprite frame 0, and from frame 7 sprite
            // frame 1 is drawn centred.
            if (animFrame < 3) {
                renderer.draw(g, 51, 0, 2, centerX, animFrame * centerY);
            } else if (animFrame > 6) {
                renderer.draw(g, 51, 0, 1, centerX, centerY);
            } else {
                renderer.draw(g, 51, 0, 0, centerX, centerY);
            }

            // 幕布展开
            if (animFrame >= 4 && animFrame <= 7) {
                // Curtain width grows by a third of the screen per frame: frame 4 covers a third
                // from each side, and frame 6 reaches the full width. Left and right lines sit on
                // alternating rows two pixels apart.
                int curtainW = (animFrame - 3) * (screenWidth / 3);
                for (int i = 0; i < screenHeight; i += 4) {
                    g.setColor(0);
                    g.drawLine(curtainW, i, 0, i);
                    g.drawLine(screenWidth - curtainW, i + 2, screenWidth, i + 2);
                }
            }
            if (animFrame >= 8) {
                for (int i = 0; i < screenHeight; i += 2) {
                    g.setColor(0);
                    g.drawLine(0, i, screenWidth, i);
                }
            }
            // From frame 9 the title sprite appears, and from frame 16 the menu text and soft
            // keys.
            if (animFrame >= 9) {
                renderer.draw(g, 51, 0, 3, screenWidth / 3 - 40, screenHeight / 3);
            }
            if (animFrame >= 12) {
                stripX1 += screenWidth / 4;
            }
            if (animFrame >= 13) {
                stripX2 += screenWidth / 4;
            }
            if (animFrame >= 14) {
                stripX3 += screenWidth / 4;
            }
            if (animFrame >= 15 && !hasCareer) {
                stripX4 += screenWidth / 4;
            }
            if (animFrame >= 16) {
                for (int i = 0; i < menuItems.length; i++) {
                    int layoutY = GraphicsUtil.findSlot(menuPositions, i);
                    g.setColor(0);
                    if (layoutY >= 0) {
                        g.drawString(menuItems[i], centerX, layoutY, 17);
                    }
                }
                drawSoftKeys(g, uiLabels[3], uiLabels[4]);
            }

            // 球弹跳到标志位置后进入主菜单
            if (animFrame >= 18) {
                moveBall(2, screenWidth, screenHeight);
                renderer.draw(g, 51, 0, 5, ballX, ballY);
                // Exact equality works here because moveBall snaps the ball onto this point once
                // it comes close after its third bounce.
                if (ballX == centerX + 28 && ballY == centerY - 14) {
                    introDone = true;
                }
            }
        }

        // The queued load runs during paint, after the loading message has been drawn.
        // loadGameData picks the next screen, and the flag is cleared afterwards.
        if (pendingUpdate) {
            gameData.drawMessage(g, "\u8f7d\u5165\u4e2d\u2026");
            loadGameData();
            pendingUpdate = false;
        }

        if (exitPrompt) {
            gameData.drawMessage(g, "\u662f\u5426\u9000\u51fa\uff1f");
        }
    }

    /**
     * 快速模式 - 初始化菜单
     */
    private void initQuickMenu() {
        // Every entry is selectable, and grade is reset to 0 for quick play.
        menuItems = new String[]{"\u5feb\u901f\u6bd4\u8d5b", "\u5feb\u901f\u6392\u884c"};
        boolean[] zArr = new boolean[menuItems.length];
        for (int i = 0; i < zArr.length; i++) {
            zArr[i] = true;
        }
        menuPositions = GraphicsUtil.layoutSlots(screenHeight / 5, screenHeight / 4, lineHeight, zArr);
        gameData.grade = 0;
    }

    /**
     * 快速模式 - 处理按钮输入
     */
    private void handleQuickMenuInput() {
        if (isSelectPressed()) {
            // Entry 0 opens player selection on screen 36, and entry 1 opens the rankings on
            // screen 23.
            switch (GraphicsUtil.selectedItem(menuPositions)) {
                case 0:
                    gameData.setScreen(36);
                    break;
                case 1:
                    gameData.setScreen(23);
                    break;
                default:
                    break;
            }
        }

        switch (gameData.pressedAction) {
            case 2:
                gameData.setScreen(11);
                break;
            case 3:
            case 12:
                GraphicsUtil.scrollUp(menuPositions);
                break;
            case 4:
            case 18:
                GraphicsUtil.scrollDown(menuPositions);
                break;
            default:
                break;
        }
    }

    private void updateQuickMenu() {
        gameData.dirty = true;
    }

    /**
     * 快速模式 - 绘制菜单
     */
    private void drawQuickMenu(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);

        for (int i = 0; i < menuItems.length; i++) {
            int layoutY = GraphicsUtil.findSlot(menuPositions, i);

            // The highlight bar is centred on the selected row. Text is drawn 2 px below the
            // slot's top with anchor 17, which is HCENTER | TOP.
            if (i == GraphicsUtil.selectedItem(menuPositions)) {
                g.setColor(0xFFFFFF);
                renderer.draw(g, 47, 0, 0, centerX, layoutY + lineHeight / 2);
            } else {
                g.setColor(0xAFAFAF);
            }

            if (layoutY >= 0) {
                g.drawString(menuItems[i], centerX, layoutY + 2, 17);
            }
        }

        drawSoftKeys(g, uiLabels[3], uiLabels[5]);
    }

    /**
     * 快速比赛结束后的菜单 - 初始化
     */
    private void initRetryMenu() {
        // Post-match menu for quick play. Clearing replayFlag makes a later back from the rankings
        // return to the quick menu unless entry 2 sets it again.
        menuItems = new String[]{"\u91cd\u65b0\u6bd4\u8d5b", "\u66f4\u6362\u7403\u961f", "\u67e5\u770b\u6392\u884c",
                "\u8fd4\u56de\u83dc\u5355"};
        boolean[] zArr = new boolean[menuItems.length];
        for (int i = 0; i < zArr.length; i++) {
            zArr[i] = true;
        }
        menuPositions = GraphicsUtil.layoutSlots(centerY - lineHeight, centerY - lineHeight, lineHeight, zArr);
        replayFlag = false;
    }

    /**
     * 快速比赛结束后的菜单 - 处理输入
     */
    private void handleRetryMenuInput() {
        if (isSelectPressed()) {
            switch (GraphicsUtil.selectedItem(menuPositions)) {
                // Entry 0 replays with the current unitStats through the loading screen, and entry
                // 1 goes back to player selection.
                case 0:
                    endMatch(true);
                    break;
                case 1:
                    gameData.setScreen(36);
                    break;
                case 2:
                    replayFlag = true;
                    gameData.setScreen(23);
                    break;
                case 3:
                    gameData.setScreen(13);
                    break;
                default:
                    break;
            }
        }

        switch (gameData.pressedAction) {
            case 3:
            case 12:
                GraphicsUtil.scrollUp(menuPositions);
                break;
            case 4:
            case 18:
                GraphicsUtil.scrollDown(menuPositions);
                break;
            default:
                break;
        }
    }

    /**
     * 按分数高低把本次成绩插入排行（每条 4 字节）
     */
    private void insertScore(int slot) {
        byte[][] slots = new byte[1][];
        gameData.loadRecords(slots, slot);
        int i = 0;
        // Walks offsets 0 to 20 in steps of 4 and stops at the first stored score lower than the
        // new one. A new score that ties an existing one goes below it.
        while (i < 24) {
            // If the new score is not higher than any of the six stored scores, the loop runs out
            // and nothing is saved.
            int value = gameData.readInt(slots[0], i);
            if (Rally.points <= value) {
                i += 4;
                continue;
            }
            // Shifts the later entries down by four bytes, working from the end backwards so that
            // nothing is overwritten before it is moved; the sixth score falls off. Example:
            // scores 50, 40, 30, 20, 10, 0 and a new 35 stop at offset 8, and the table becomes
            // 50, 40, 35, 30, 20, 10.
            if (i + 4 < 24) {
                for (int i2 = 23; i2 >= i + 4; i2--) {
                    slots[0][i2] = slots[0][i2 - 4];
                }
            }
            gameData.writeInt(Rally.points, slots[0], i);
            saveSlot(slot, slots[0]);
            break;
        }
    }

    private void updateRetryMenu() {
        gameData.dirty = true;
    }

    /**
     * 排行界面 - 初始化
     */
    private void initRankings() {
        // Six score rows. Quick mode reads slot 5, and challenge mode reads slot 6 or 7 depending
        // on challengeMode.
        menuItems = new String[6];
        if (gameMode == 2) {
            loadRankings(5);
        } else if (gameMode == 3) {
            loadChallengeRankings();
        }
    }

    private void loadChallengeRankings() {
        if (challengeMode == 1) {
            loadRankings(6);
        } else if (challengeMode == 2) {
            loadRankings(7);
        }
    }

    /**
     * 读取排行存档到菜单文字
     */
    private void loadRankings(int slot) {
        byte[] data = loadSlot(slot);
        // A missing table is created as 24 zero bytes, which reads back as six zero scores.
        if (isEmptyData(data)) {
            data = new byte[24];
            saveSlot(slot, data);
        }
        for (int i = 0; i < 6; i++) {
            menuItems[i] = String.valueOf(gameData.readInt(data, i * 4));
        }
    }

    /**
     * 排行界面 - 处理输入，左右切换过关斩将的排行
     */
    private void handleRankInput() {
        switch (gameData.pressedAction) {
            case 2:
                switch (gameMode) {
                    case 2:
                    case 3: {
                        menuItems = null;
                        // Back goes to the post-match menu when replayFlag is set (25 for quick,
                        // 31 for challenge), otherwise to the mode menu (13 or 15).
                        int screen = gameMode == 2 ? replayFlag ? 25 : 13 : replayFlag ? 31 : 15;
                        gameData.setScreen(screen);
                        return;
                    }
                    default:
                        return;
                }
            case 5:
            case 14:
                // There are two challenge types, so stepping in either direction switches between
                // them and reloads that table.
                if (gameMode == 3) {
                    challengeMode++;
                    if (challengeMode > 2) {
                        challengeMode = 1;
                    }
                    loadChallengeRankings();
                }
                break;
            case 6:
            case 16:
                if (gameMode == 3) {
                    challengeMode--;
                    if (challengeMode < 1) {
                        challengeMode = 2;
                    }
                    loadChallengeRankings();
                }
                break;
            default:
                break;
        }
    }

    private void updateRankMenu() {
        gameData.dirty = true;
    }

    /**
     * 绘制左右切换箭头
     */
    private void drawSideArrows(Graphics g, int y, int x) {
        // Frame 3 is the left arrow at x, and frame 2 its mirror at screenWidth - x.
        renderer.draw(g, 49, 0, 3, x, y);
        renderer.draw(g, 49, 0, 2, screenWidth - x, y);
    }

    /**
     * 排行界面 - 绘制
     */
    private void drawRankScreen(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        String title = null;
        int titleY = 15;
        switch (gameMode) {
            case 2:
                title = "\u5feb\u901f\u6392\u884c";
                break;
            case 3:
                drawSideArrows(g, titleY + lineHeight / 2, 12);
                if (challengeMode == 1) {
                    title = "\u4e00\u7403\u5b9a\u80dc\u8d1f\u6392\u884c";
                    break;
                }
                if (challengeMode == 2) {
                    title = "\u6781\u9650\u6311\u6218\u6392\u884c";
                }
                break;
            default:
                break;
        }
        g.setColor(0xFFFF00);
        g.drawString(title, centerX, titleY, 17);
        int panelX = screenWidth / 2;
        int panelY = screenHeight / 2 + 4;
        renderer.draw(g, 65, 0, 0, panelX, panelY);
        // bounds[2] and bounds[3] are the panel's width and height. Each 20 px row shows the place
        // number on the left and the score right-aligned with anchor RIGHT | TOP, both inset 23 px
        // from the panel's sides.
        int[] bounds = renderer.getBounds(65, 0, 0);
        int rowStep = 20;
        int top = panelY - bounds[3] / 2 + 3;
        int count = menuItems.length;
        int margin = 23;
        int textOffset = (20 - lineHeight) / 2;
        for (int i = 0; i < count; i++) {
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(i + 1), (screenWidth - bounds[2]) / 2 + margin, top + textOffset + i * rowStep, 17);
            g.drawString(menuItems[i], (screenWidth + bounds[2]) / 2 - margin, top + textOffset + i * rowStep, 8 | 0x10);
        }
        drawSoftKeys(g, null, uiLabels[5]);
    }

    /**
     * 过关斩将 - 初始化菜单
     */
    private void initLeagueMenu() {
        menuItems = new String[]{"\u4e00\u7403\u5b9a\u80dc\u8d1f", "\u6781\u9650\u6311\u6218\u8d5b", "\u6392\u884c\u699c"};
        boolean[] zArr = new boolean[menuItems.length];
        for (int i = 0; i < zArr.length; i++) {
            zArr[i] = true;
        }
        // Resetting grade starts the one-shot challenge at level 0, and clearing matchReady makes
        // initMatch build new players.
        menuPositions = GraphicsUtil.layoutSlots(screenHeight / 5, screenHeight / 3, lineHeight, zArr);
        gameData.grade = 0;
        matchReady = false;
    }

    /**
     * 过关斩将 - 处理菜单输入
     */
    private void handleLeagueMenuInput() {
        if (isSelectPressed()) {
            int selected = GraphicsUtil.selectedItem(menuPositions);
            // Entries 0 and 1 become challengeMode 1 and 2 with fresh unit records. Entry 2 opens
            // the rankings.
            if (selected < 2) {
                allocPlayerData();
                challengeMode = (byte) (selected + 1);
                gameData.setScreen(33);
            } else {
                gameData.setScreen(23);
            }
        }

        switch (gameData.pressedAction) {
            case 2:
                gameMode = 0;
                gameData.setScreen(11);
                break;
            case 3:
            case 12:
                GraphicsUtil.scrollUp(menuPositions);
                break;
            case 4:
            case 18:
                GraphicsUtil.scrollDown(menuPositions);
                break;
            default:
                break;
        }
    }

    // 产生一个 0～15 的随机数
    private long nextRandomLong() {
        return gameData.randomRange(0L, 15L);
    }

    private void markDirtyLeague() {
        gameData.dirty = true;
    }

    /**
     * 过关斩将 - 绘制菜单
     */
    private void drawLeagueMenu(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);

        for (int i = 0; i < menuItems.length; i++) {
            int y = GraphicsUtil.findSlot(menuPositions, i);

            if (i == GraphicsUtil.selectedItem(menuPositions)) {
                g.setColor(0xFFFFFF);
                renderer.draw(g, 47, 0, 0, centerX, y + lineHeight / 2);
            } else {
                g.setColor(0xAFAFAF);
            }

            if (y >= 0) {
                g.drawString(menuItems[i], centerX, y, 17);
            }
        }

        drawSoftKeys(g, uiLabels[3], uiLabels[5]);
    }

    /**
     * 过关斩将 - 初始化比赛双方和说明文字
     */
    private void initMatch() {
        int unit = 0;
        // Players are built once per challenge run: a random player id 0 to 15 on each side, with
        // the human at 45 in every ability, the same per-ability ceiling used in allocation. The
        // endless challenge gives the opponent 50, 40 and 40.
        if (!matchReady) {
            gameData.setUnitStats(unit, (int) nextRandomLong(), (int) gameData.randomRange(0L, 1L), 0, 0);
            gameData.setUnitAppearance(unit, defaultAppearance(unit));
            gameData.setUnitAbilities(unit, 45, 45, 45);

            int unitB = 1;
            gameData.setUnitStats(unitB, (int) nextRandomLong(), (int) gameData.randomRange(0L, 1L), 1, 0);
            gameData.setUnitAppearance(unitB, defaultAppearance(unitB));
            if (challengeMode == 2) {
                gameData.setUnitAbilities(unitB, 50, 40, 40);
            }
            matchReady = true;
        }

        // 一球定胜负的对手能力按当前等级取值
        if (challengeMode == 1) {
            // stats[0] is swapped to the player for the current level so that getAbilityPreset
            // returns that player's stats, then restored. The opponent keeps its look but gets the
            // level's strength. grade % 16 wraps after 16 levels.
            byte[] stats = GameScreen.unitStats[1];
            byte savedPlayer = stats[0];
            stats[0] = GameScreen.playerOrder[gameData.grade % 16];
            byte[] abilities = gameData.getAbilityPreset(1);
            gameData.setUnitAbilities(1, abilities[0], abilities[1], abilities[2]);
            stats[0] = savedPlayer;
        }

        // The level is shown 1-based, so grade 0 is displayed as 1.
        menuItems = GraphicsUtil.wrapText(challengeMode == 1
                ? new StringBuffer()
                .append("\u8c01\u5148\u5f97\u5206\u8c01\u5c31\u83b7\u80dc\uff0c\u5bf9\u624b\u7b49\u7ea7\u4f1a\u9010\u6e10\u63d0\u9ad8\uff0c\u5f53\u51fb\u8d25\u6700\u9ad8\u7b49\u7ea7\u5bf9\u624b\u540e\uff0c\u5bf9\u624b\u7b49\u7ea7\u4f1a\u4ece\u5934\u5f00\u59cb\u3002/\u5bf9\u624b\u7b49\u7ea7\uff1a")
                .append(gameData.grade + 1).append(" \u7ea7").toString()
                : "\u5bf9\u624b\u662f\u65e0\u654c\u7684\uff0c\u770b\u60a8\u80fd\u4e0e\u4e4b\u8fc7\u62db\u51e0\u4e2a\u56de\u5408\uff1f",
                200);
        titleText = challengeMode == 1 ? "\u4e00\u7403\u5b9a\u80dc\u8d1f" : "\u6781\u9650\u6311\u6218\u8d5b";
    }

    /**
     * 过关斩将 - 处理比赛说明界面输入
     */
    private void handleMatchInput() {
        if (isSelectPressed()) {
            // Mode 6 is the one-shot challenge and mode 7 the endless one.
            GameScreen.mode = challengeMode == 1 ? (byte) 6 : (byte) 7;
            // Phase 2 with grade holding the current challenge level. level is unused here.
            saveState(2, gameData.grade, 0);
            // A new PingPongGame is created only when none exists. Otherwise the current one is
            // restarted.
            endMatch(gameData.match == null);
        }
        if (isBackPressed()) {
            // A match kept for the next level is released through the loading screen, as 31 does.
            if (gameData.match != null) {
                gameData.match.returnToTitle();
            } else {
                gameData.setScreen(15);
            }
        }
    }

    private void updateMatch() {
        gameData.dirty = true;
    }

    /**
     * 过关斩将结束后的菜单 - 初始化
     */
    private void initChallengeMenu() {
        menuItems = new String[]{"\u91cd\u65b0\u6311\u6218", "\u67e5\u770b\u6392\u884c", "\u8fd4\u56de\u83dc\u5355"};
        boolean[] zArr = new boolean[menuItems.length];
        for (int i = 0; i < zArr.length; i++) {
            zArr[i] = true;
        }
        menuPositions = GraphicsUtil.layoutSlots(screenHeight / 3, screenHeight / 3, lineHeight, zArr);
        replayFlag = false;
    }

    /**
     * 过关斩将结束后的菜单 - 处理输入
     */
    private void handleChallengeMenuInput() {
        if (isSelectPressed()) {
            switch (GraphicsUtil.selectedItem(menuPositions)) {
                case 0:
                    // The endless challenge restarts the existing match with the same players.
                    // The one-shot challenge starts again from level 0 through screen 33.
                    if (GameScreen.mode == 7) {
                        endMatch(false);
                        break;
                    }
                    gameData.grade = 0;
                    gameData.setScreen(33);
                    break;
                case 1:
                    replayFlag = true;
                    gameData.setScreen(23);
                    break;
                case 2:
                    gameData.match.returnToTitle();
                    break;
                default:
                    break;
            }
        }

        switch (gameData.pressedAction) {
            case 3:
            case 12:
                GraphicsUtil.scrollUp(menuPositions);
                break;
            case 4:
            case 18:
                GraphicsUtil.scrollDown(menuPositions);
                break;
            default:
                break;
        }
    }

    private void updateChallengeMenu() {
        gameData.dirty = true;
    }

    /**
     * 比赛结束后的菜单 - 绘制（含本次成绩）
     */
    private void drawListMenu(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);

        for (int i = 0; i < menuItems.length; i++) {
            int y = GraphicsUtil.findSlot(menuPositions, i);

            if (i == GraphicsUtil.selectedItem(menuPositions)) {
                g.setColor(0xFFFFFF);
                renderer.draw(g, 47, 0, 0, centerX, y + lineHeight / 2);
            } else {
                g.setColor(0xAFAFAF);
            }

            if (y >= 0) {
                g.drawString(menuItems[i], centerX, y, 17);
            }
        }

        g.setColor(0xFFFF00);
        // Shows the score from the match just played, Rally.points, above the list.
        g.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9").append(Rally.points).toString(),
                centerX, screenHeight / 5, 17);

        drawSoftKeys(g, uiLabels[3], null);
    }

    /**
     * 设置界面 - 初始化
     */
    private void initOptionsMenu() {
        buildOptionLabels();
        boolean[] zArr = new boolean[menuItems.length];
        for (int i = 0; i < zArr.length; i++) {
            zArr[i] = true;
        }
        menuPositions = GraphicsUtil.layoutSlots(screenHeight / 6 - 10, screenHeight / 6 * 5 - lineHeight, lineHeight, zArr);
        // Music stops while the options are open. Leaving to screen 11 restarts track 2 through
        // enterScene, and leaving to the match screen 80 restarts it explicitly.
        if (soundOn) {
            GameCanvas.stopMusic();
        }
    }

    /**
     * 构建设置标签
     */
    private void buildOptionLabels() {
        String[] labels = new String[3];
        labels[0] = new StringBuffer().append("\u58f0\u97f3\u9009\u62e9  ").append(uiLabels[soundOn ? 10 : 11]).toString();
        labels[1] = new StringBuffer().append("\u5206\u5236\u9009\u62e9  ")
                .append(rulesLabels[GameScreen.turn == 11 ? 0 : 1]).toString();
        labels[2] = new StringBuffer().append("\u51fb\u7403\u56de\u5408\u6570\u663e\u793a  ")
                .append(uiLabels[showHitCount ? 1 : 2]).toString();

        // 比赛中打开时不显示重设进度
        boolean hasDelete = gameData.match != null && GameScreen.phase == 1;
        int count = labels.length;
        // The flag is true inside a career training match (match present and phase 1). The list
        // then has five entries without the reset row, otherwise six, which shifts the case
        // numbers handled in handleOptionsInput.
        menuItems = new String[count + (hasDelete ? 2 : 3)];
        System.arraycopy(labels, 0, menuItems, 0, count);

        if (hasDelete) {
            menuItems[count] = "\u6e05\u7a7a\u5f97\u5206\u6392\u884c";
            menuItems[count + 1] = "\u6e38\u620f\u6570\u636e\u7edf\u8ba1";
        } else {
            menuItems[count] = "\u91cd\u8bbe\u6e38\u620f\u8fdb\u5ea6";
            menuItems[count + 1] = "\u6e05\u7a7a\u5f97\u5206\u6392\u884c";
            menuItems[count + 2] = "\u6e38\u620f\u6570\u636e\u7edf\u8ba1";
        }
    }

    /**
     * 设置界面 - 处理输入
     */
    private void handleOptionsInput() {
        // Empty array written to the ranking slots when clearing; loadRankings later recreates
        // them as zeros.
        byte[] empty = new byte[0];
        boolean hasDelete = gameData.match != null && GameScreen.phase == 1;
        // Select is ignored while the statistics view is showing.
        if (isSelectPressed() && !statsMode) {
            switch (GraphicsUtil.selectedItem(menuPositions)) {
                case 0:
                    soundOn = !soundOn;
                    menuItems[0] = new StringBuffer().append("\u58f0\u97f3\u9009\u62e9  ").append(uiLabels[soundOn ? 10 : 11])
                            .toString();
                    // Plays track 6 once after the sound toggle.
                    GameCanvas.playMusic((byte) 6, 1);
                    break;
                case 1:
                    GameScreen.turn = GameScreen.turn == 11 ? (byte) 21 : (byte) 11;
                    menuItems[1] = new StringBuffer().append("\u5206\u5236\u9009\u62e9  ")
                            .append(rulesLabels[GameScreen.turn == 11 ? 0 : 1]).toString();
                    break;
                case 2:
                    showHitCount = !showHitCount;
                    menuItems[2] = new StringBuffer().append("\u51fb\u7403\u56de\u5408\u6570\u663e\u793a  ")
                            .append(uiLabels[showHitCount ? 1 : 2]).toString();
                    break;
                case 3:
                    // Entry 3 is the clear-rankings row when the reset row is hidden; otherwise it
                    // is the two-step career reset.
                    if (hasDelete) {
                        clearRankSlots(empty, hasDelete);
                        break;
                    }
                    // 第一次按下时要求确认
                    if (!resetConfirm) {
                        resetConfirm = true;
                        menuItems[3] = new StringBuffer().append("\u91cd\u8bbe\u6e38\u620f\u8fdb\u5ea6  ").append(uiLabels[1])
                                .append("  /  ").append(uiLabels[2]).toString();
                        break;
                    }
                    resetConfirm = false;
                    menuItems[3] = "\u91cd\u8bbe\u6e38\u620f\u8fdb\u5ea6";
                    clearRankData();
                    break;
                case 4:
                    if (hasDelete) {
                        showStatistics();
                        break;
                    }
                    clearRankSlots(empty, hasDelete);
                    break;
                case 5:
                    showStatistics();
                    break;
                default:
                    break;
            }
        }
        // Back resolves the innermost state first: a pending clear, then a pending reset, then the
        // statistics view. Only after that are the scoring rule and hit-count settings saved and
        // the screen left; the sound setting is not written here.
        switch (gameData.pressedAction) {
            case 2: {
                if (clearConfirm) {
                    clearConfirm = false;
                    menuItems[hasDelete ? 3 : 4] = "\u6e05\u7a7a\u5f97\u5206\u6392\u884c";
                    break;
                }
                if (resetConfirm) {
                    resetConfirm = false;
                    menuItems[3] = "\u91cd\u8bbe\u6e38\u620f\u8fdb\u5ea6";
                    break;
                }
                if (statsMode) {
                    statValues = null;
                    titleText = null;
                    buildOptionLabels();
                    statsMode = false;
                    break;
                }
                saveSlot(4, new byte[]{GameScreen.turn});
                saveSlot(1, new byte[]{(byte) (showHitCount ? 1 : 0)});
                if (gameData.match == null) {
                    gameData.setScreen(11);
                    break;
                }
                // Screen 80 is in enterScene's list of screens that keep their music, so track 2
                // is restarted here.
                gameData.setScreen(80);
                GameCanvas.playMusicLoop((byte) 2);
                break;
            }
            case 3:
            case 12:
                if (!clearConfirm && !resetConfirm && !statsMode) {
                    GraphicsUtil.scrollUp(menuPositions);
                }
                break;
            case 4:
            case 18:
                if (!clearConfirm && !resetConfirm && !statsMode) {
                    GraphicsUtil.scrollDown(menuPositions);
                }
                break;
            default:
                break;
        }
    }

    private void updateOptionsMenu() {
        gameData.dirty = true;
    }

    /**
     * 清空得分排行，第一次按下时要求确认
     */
    private void clearRankSlots(byte[] clearData, boolean hasDelete) {
        if (!clearConfirm) {
            clearConfirm = true;
            menuItems[hasDelete ? 3 : 4] = new StringBuffer().append("\u6e05\u7a7a\u5f97\u5206\u6392\u884c  ").append(uiLabels[1])
                    .append("  /  ").append(uiLabels[2]).toString();
        } else {
            clearConfirm = false;
            menuItems[hasDelete ? 3 : 4] = "\u6e05\u7a7a\u5f97\u5206\u6392\u884c";
            // Slots 5, 6 and 7 hold the quick, one-shot and endless ranking tables.
            saveSlot(5, clearData);
            saveSlot(6, clearData);
            saveSlot(7, clearData);
        }
    }

    /**
     * 构建统计信息
     */
    private void showStatistics() {
        statsMode = true;
        titleText = "\u6e38\u620f\u6570\u636e\u7edf\u8ba1";
        menuItems = new String[]{"\u6e38\u620f\u65f6\u95f4", "\u6bd4\u8d5b\u573a\u6b21", "\u80dc\u5229\u573a\u6b21",
                "\u5931\u8d25\u573a\u6b21", "\u80dc\u7387\u7edf\u8ba1", "\u79f0\u53f7\u83b7\u5f97"};

        // 称号放在最后一项，可能占多行
        String[] honorLines = GraphicsUtil.wrapText(getRankTitle(updateHonors(0, 0)), 200);
        int honorCount = honorLines.length;
        int labelCount = menuItems.length;
        // The values array holds five fixed rows plus every line of the wrapped title, starting at
        // index 5. A title that wraps to two lines gives seven values, and the last one is drawn
        // without a label.
        statValues = new String[labelCount + honorCount - 1];
        System.arraycopy(honorLines, 0, statValues, labelCount - 1, honorCount);

        // 游戏时间
        byte[] data = loadSlot(2);
        if (isEmptyData(data)) {
            data = new byte[6];
        }
        // Slot 2 stores play time as a 4-byte hour count followed by a minute byte and a second
        // byte. Each part is zero-padded to two digits, so 3 hours, 5 minutes and 9 seconds show
        // as 03:05:09.
        int hours = gameData.readInt(data, 0);
        byte minutes = data[4];
        byte seconds = data[5];
        statValues[0] = new StringBuffer()
                .append(hours < 10 ? "0" : "").append(hours).append(":")
                .append(minutes < 10 ? "0" : "").append(minutes).append(":")
                .append(seconds < 10 ? "0" : "").append(seconds)
                .toString();

        // 比赛场次与胜负
        byte[] statsData = loadSlot(3);
        if (isEmptyData(statsData)) {
            statsData = new byte[8];
        }
        // Slot 3 holds total matches and then wins, both as 4-byte ints. Losses are the
        // difference.
        int total = gameData.readInt(statsData, 0);
        int wins = gameData.readInt(statsData, 4);

        statValues[1] = String.valueOf(total);
        statValues[2] = String.valueOf(wins);
        statValues[3] = String.valueOf(total - wins);
        // Integer percentage: 7 wins out of 9 gives 77. Zero matches gives 0 instead of dividing
        // by zero.
        statValues[4] = String.valueOf(total == 0 ? 0 : wins * 100 / total);
    }

    /**
     * 清空职业模式进度存档（8～27）
     */
    private void clearRankData() {
        byte[] empty = new byte[0];
        // Slots 8 to 27 hold career progress. Slots 0 to 7 (menu state, settings, play time,
        // totals and ranking tables) survive the reset.
        for (int i = 8; i < 28; i++) {
            saveSlot(i, empty);
        }
    }

    /**
     * 根据联赛、锦标赛、大师赛的成绩获取称号
     */
    private String getRankTitle(byte[] levelData) {
        // levelData is slot 20 as {league, tournament, masters}, each holding grade + 1 of a
        // recorded win, so 3 means a win at grade 2. The checks run from the highest honour down
        // and return the first match; a masters win with the other two also at 3 gives the top
        // title.
        if (levelData[2] == 3) {
            if (levelData[1] == 3 && levelData[0] == 3) {
                return "\u4e13\u5bb6\u7ea7\u4e09\u51a0\u738b";
            }
            return "\u4e13\u5bb6\u7ea7\u5927\u5e08\u8d5b\u51a0\u519b";
        }
        if (levelData[1] == 3) {
            return "\u4e13\u5bb6\u7ea7\u9526\u6807\u8d5b\u51a0\u519b";
        }
        if (levelData[0] == 3) {
            return "\u4e13\u5bb6\u7ea7\u8054\u8d5b\u51a0\u519b";
        }
        if (levelData[1] == 2) {
            if (levelData[0] == 2) {
                return "\u804c\u4e1a\u7ea7\u53cc\u51a0\u738b";
            }
            return "\u804c\u4e1a\u7ea7\u9526\u6807\u8d5b\u51a0\u519b";
        }
        if (levelData[0] == 2) {
            return "\u804c\u4e1a\u7ea7\u8054\u8d5b\u51a0\u519b";
        }
        if (levelData[0] == 1) {
            return "\u4e1a\u4f59\u7ea7\u8054\u8d5b\u51a0\u519b";
        }
        return "\u4e52\u4e53\u65b0\u79c0";
    }

    /**
     * 设置界面 - 绘制界面
     */
    private void drawOptionsMenu(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, screenHeight / 2);

        int itemCount = menuItems.length;
        int rowHeight = lineHeight + 4;
        // Statistics rows start so that the block sits roughly centred, leaving room for the
        // soft-key bar's height.
        int startY = (screenHeight - itemCount * lineHeight - renderer.getBounds(47, 1, 0)[3]) / 2;

        if (statsMode) {
            g.setColor(0xFFFF00);
            g.drawString(titleText, centerX, 10, 17);

            int leftX = 12;
            int valueCount = statValues.length;
            for (int i = 0; i < valueCount; i++) {
                // Rows beyond the labels carry wrapped title lines and are drawn without a label.
                if (i < itemCount) {
                    g.setColor(0xAFAFAF);
                    g.drawString(menuItems[i], leftX, startY + rowHeight * i, 20);
                }
                g.setColor(0xFFFFFF);
                g.drawString(statValues[i], screenWidth - leftX, startY + rowHeight * i, 8 | 0x10);
            }
            drawSoftKeys(g, null, uiLabels[5]);
        } else {
            for (int i = 0; i < itemCount; i++) {
                int y = GraphicsUtil.findSlot(menuPositions, i);
                if (i == GraphicsUtil.selectedItem(menuPositions)) {
                    g.setColor(0xFFFFFF);
                    renderer.draw(g, 47, 0, 0, centerX, y + lineHeight / 2);
                } else {
                    g.setColor(0xAFAFAF);
                }
                if (y >= 0) {
                    g.drawString(menuItems[i], centerX, y + 3, 17);
                }
            }

            // 软键随确认状态和选中项变化
            String leftKey = uiLabels[6];
            String rightKey = uiLabels[5];
            if (!resetConfirm && !clearConfirm) {
                // The last entry opens a view rather than changing a setting, so it gets
                // uiLabels[3] instead of uiLabels[6]. A pending confirmation swaps both keys to
                // the two answer labels.
                if (GraphicsUtil.selectedItem(menuPositions) == menuItems.length - 1) {
                    leftKey = uiLabels[3];
                }
            } else {
                leftKey = uiLabels[1];
                rightKey = uiLabels[2];
            }
            drawSoftKeys(g, leftKey, rightKey);
        }
    }

    /**
     * 帮助界面 - 初始化
     */
    private void initHelpMenu() {
        buildHelpLabels();
        boolean[] zArr = new boolean[menuItems.length];
        for (int i = 0; i < zArr.length; i++) {
            zArr[i] = true;
        }
        menuPositions = GraphicsUtil.layoutSlots(screenHeight / 6 - 10, screenHeight / 6 * 5 - lineHeight, lineHeight, zArr);
        actionId = 0;
        modeIndex = 0;
    }

    /**
     * 构建帮助标签，比赛中不显示新手教学和球员一览
     */
    private void buildHelpLabels() {
        String[] labels = {"\u6309\u952e\u63a7\u5236", "\u6e38\u620f\u6a21\u5f0f", "\u52a8\u4f5c\u8be6\u89e3"};
        // Outside a match, the list gains a tutorial entry at index 0 and a player list at the
        // end, shifting the three shared entries down by one. handleHelpMenuInput therefore keeps
        // two case tables.
        int hideNewbie = gameData.match == null ? 1 : 0;
        int count = labels.length;
        menuItems = new String[count + (hideNewbie != 0 ? 2 : 0)];
        int offset = hideNewbie != 0 ? 1 : 0;
        System.arraycopy(labels, 0, menuItems, offset, count);
        if (hideNewbie != 0) {
            menuItems[0] = "\u65b0\u624b\u6559\u5b66";
            menuItems[count + offset] = "\u7403\u5458\u4e00\u89c8";
        }
    }

    private void openHelp() {
        initHelpMenu();
    }

    /**
     * 帮助界面 - 处理输入
     */
    private void handleHelpMenuInput() {
        boolean needsRefresh = false;
        calcHelpPageSize();

        // actionId selects the page: 0 the menu, 1 the tutorial, 2 helpText, 3 the mode pages, 4 a
        // fixed text page, and 5 the player list. Select acts only on the menu page.
        if (isSelectPressed() && actionId == 0) {
            if (gameData.match == null) {
                switch (GraphicsUtil.selectedItem(menuPositions)) {
                    case 0:
                        actionId = 1;
                        // The tutorial leaves through initNewGame. Because actionId is 1,
                        // advanceGame later returns to this help screen.
                        initNewGame();
                        break;
                    case 1:
                        actionId = 2;
                        titleText = "\u6309\u952e\u63a7\u5236";
                        menuItems = GraphicsUtil.wrapText(helpText, 200);
                        paginateText();
                        break;
                    case 2:
                        actionId = 3;
                        modeIndex = 0;
                        showTrainingDetail();
                        break;
                    case 3:
                        actionId = 4;
                        titleText = "\u52a8\u4f5c\u8be6\u89e3";
                        menuItems = GraphicsUtil.wrapText(
                                "\u6bd4\u8d5b\u4e2d\u7403\u5458\u7684\u8dd1\u4f4d\u81ea\u52a8\u5b8c\u6210\uff0c\u4f60\u53ea\u9700\u8981\u63a7\u5236\u6309\u952e\u51fb\u7403\u3002/\u5927\u529b\u5ea6\u56de\u7403\uff0c\u4e52\u4e53\u7403\u4f1a\u5177\u6709\u706b\u5149\u6548\u679c\u3002/\u6700\u5927\u529b\u5ea6\u56de\u7403\uff0c\u51fa\u73b0\u5168\u5c4f\u5149\u5f71\u3002/\u53cc\u65b9\u5bf9\u5cd9\u56de\u5408\u8d85\u8fc75\u6b21\uff0c\u51fa\u73b0\u805a\u7126\u573a\u666f\u3002",
                                200);
                        paginateText();
                        break;
                    case 4:
                        actionId = 5;
                        titleText = "\u7403\u5458\u4e00\u89c8";
                        // Fresh unit records start the list at player 0. needsRefresh builds that
                        // player's sprite below.
                        allocPlayerData();
                        needsRefresh = true;
                        break;
                    default:
                        break;
                }
            } else {
                switch (GraphicsUtil.selectedItem(menuPositions)) {
                    case 0:
                        actionId = 2;
                        titleText = "\u6309\u952e\u63a7\u5236";
                        menuItems = GraphicsUtil.wrapText(helpText, 200);
                        paginateText();
                        break;
                    case 1:
                        actionId = 3;
                        modeIndex = 0;
                        showTrainingDetail();
                        break;
                    case 2:
                        actionId = 4;
                        titleText = "\u52a8\u4f5c\u8be6\u89e3";
                        menuItems = GraphicsUtil.wrapText(
                                "\u6bd4\u8d5b\u4e2d\u7403\u5458\u7684\u8dd1\u4f4d\u81ea\u52a8\u5b8c\u6210\uff0c\u4f60\u53ea\u9700\u8981\u63a7\u5236\u6309\u952e\u51fb\u7403\u3002/\u5927\u529b\u5ea6\u56de\u7403\uff0c\u4e52\u4e53\u7403\u4f1a\u5177\u6709\u706b\u5149\u6548\u679c\u3002/\u6700\u5927\u529b\u5ea6\u56de\u7403\uff0c\u51fa\u73b0\u5168\u5c4f\u5149\u5f71\u3002/\u53cc\u65b9\u5bf9\u5cd9\u56de\u5408\u8d85\u8fc75\u6b21\uff0c\u51fa\u73b0\u805a\u7126\u573a\u666f\u3002",
                                200);
                        paginateText();
                        break;
                    default:
                        break;
                }
            }
        }

        switch (gameData.pressedAction) {
            case 2:
                if (actionId != 0) {
                    // 从子页返回帮助菜单
                    if (actionId == 5) {
                        // Leaving the player list frees its sprite.
                        renderer.unload(rightSprite);
                    }
                    actionId = 0;
                    titleText = null;
                    buildHelpLabels();
                    break;
                }
                menuItems = null;
                // Back from the menu page returns to the main menu, or to the match screen 80 when
                // a match exists.
                gameData.setScreen(gameData.match == null ? 11 : 80);
                break;
            case 3:
            case 12:
                if (actionId == 0) {
                    GraphicsUtil.scrollUp(menuPositions);
                    break;
                }
                // 文本页：上一页
                if (actionId != 1 && actionId != 5 && pageCount > 1 && pageIndex > 0) {
                    pageIndex--;
                }
                break;
            case 4:
            case 18:
                if (actionId == 0) {
                    GraphicsUtil.scrollDown(menuPositions);
                    break;
                }
                // 文本页：下一页
                if (actionId != 1 && actionId != 5 && pageCount > 1 && pageIndex < pageCount - 1) {
                    pageIndex++;
                }
                break;
            case 5:
            case 14:
                if (actionId == 3) {
                    modeIndex--;
                    if (modeIndex < 0) {
                        modeIndex = 3;
                    }
                    showTrainingDetail();
                    break;
                }
                if (actionId == 5) {
                    // 球员页：切换到上一名球员（共 16 名）
                    byte[] statsBuf = GameScreen.unitStats[1];
                    // Player ids wrap within 0 to 15 in both directions.
                    statsBuf[0]--;
                    if (statsBuf[0] < 0) {
                        statsBuf[0] = 15;
                    }
                    needsRefresh = true;
                }
                break;
            case 6:
            case 16:
                if (actionId == 3) {
                    modeIndex++;
                    if (modeIndex > 3) {
                        modeIndex = 0;
                    }
                    showTrainingDetail();
                    break;
                }
                if (actionId == 5) {
                    // 球员页：切换到下一名球员
                    byte[] statsBuf = GameScreen.unitStats[1];
                    statsBuf[0]++;
                    statsBuf[0] %= 16;
                    needsRefresh = true;
                }
                break;
            default:
                break;
        }

        // 球员改变后重新生成右侧球员的图片
        if (needsRefresh) {
            int target = 1;
            // A new random second byte and the matching appearance are set, then the player's
            // preset abilities, before the sprite is rebuilt.
            GameScreen.unitStats[target][1] = (byte) gameData.randomRange(0L, 1L);
            gameData.setUnitAppearance(target, defaultAppearance(target));
            byte[] abilities = gameData.getAbilityPreset(target);
            gameData.setUnitAbilities(target, abilities[0], abilities[1], abilities[2]);
            rightSprite = pickSprite(target, rightSprite);
        }
    }

    /**
     * 计算帮助文本单页可显示行数
     */
    private int calcHelpPageSize() {
        // Number of lines that fit between the title band and the bottom bar. With a 320 px
        // screen, a 20 px header, a 30 px bar and 16 px lines: (320 - 10 - 20 - 4 - 30) / 16 = 16.
        int topPadding = 10;
        int header = renderer.getBounds(49, 0, 2)[3];
        int gap = 4;
        int bottom = renderer.getBounds(47, 0, 0)[3];
        int availableH = screenHeight - topPadding - header - gap - bottom;
        return availableH / lineHeight;
    }

    /**
     * 显示模式详情页
     */
    private void showTrainingDetail() {
        titleText = modeNames[modeIndex];
        menuItems = GraphicsUtil.wrapText(trainingDesc[modeIndex], 192);
        paginateText();
    }

    /**
     * 按单页行数计算文本的总页数
     */
    private void paginateText() {
        int itemsPerPage = calcHelpPageSize();
        if (menuItems != null) {
            // Ceiling division: 17 lines at 16 per page give 2 pages. The view resets to the first
            // page.
            pageCount = menuItems.length / itemsPerPage;
            if (menuItems.length % itemsPerPage != 0) {
                pageCount++;
            }
            pageIndex = 0;
        }
    }

    private void markDirtyHelp() {
        gameData.dirty = true;
    }

    /**
     * 帮助界面 - 绘制
     */
    private void drawHelpMenu(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);

        int[] header = renderer.getBounds(49, 0, 2);
        int[] bar = renderer.getBounds(47, 0, 0);
        int topPadding = 10;
        int gap = 4;
        int marginX = (screenWidth - 200) / 2;
        int textStartY = topPadding + header[3] + gap;
        int itemCount = menuItems.length;
        int selPadding = (bar[3] - lineHeight) / 2;
        int rowStep = bar[3] + gap;
        // The menu page uses its own row spacing, based on the highlight bar's height, and takes
        // only the selected index from menuPositions.
        int startY = (screenHeight - itemCount * rowStep) / 2;

        if (actionId > 0) {
            g.setColor(0xFFFF00);
            g.drawString(titleText, centerX, topPadding, 17);
        }

        if (actionId == 0) {
            for (int i = 0; i < itemCount; i++) {
                int layoutY = startY + i * rowStep;
                if (i == GraphicsUtil.selectedItem(menuPositions)) {
                    g.setColor(0xFFFFFF);
                    renderer.draw(g, 47, 0, 0, centerX, layoutY + bar[3] / 2);
                } else {
                    g.setColor(0xAFAFAF);
                }
                g.drawString(menuItems[i], centerX, layoutY + selPadding + 3, 17);
            }
            drawSoftKeys(g, uiLabels[3], null);
        } else if (actionId == 5) {
            // 球员一览：头像、形象和三项能力条
            topPadding += 40;
            drawSideArrows(g, topPadding, 36);
            renderer.getBounds(55, 0, 0);
            renderer.draw(g, 55, 0, GameScreen.unitStats[1][0], centerX, topPadding);
            renderer.draw(g, rightSprite, 0, 0, centerX, centerY + 7);

            int[] iconBounds = renderer.getBounds(63, 0, 0);
            int iconY = screenHeight * 2 / 3;
            int iconX = (screenWidth - iconBounds[2]) / 2;
            int itemHeight = 13;
            for (int i = 0; i < 3; i++) {
                renderer.draw(g, 63, 0, 0, iconX, iconY + i * itemHeight);
                int barColor = 0xFF0000;
                if (i == 1) {
                    barColor = 0x00FF00;
                } else if (i == 2) {
                    barColor = 0x0000FF;
                }
                g.setColor(barColor);
                // Bar length is the ability's share of 45 across the icon's inner width. An
                // ability of 30 in a 60 px icon gives 58 × 30 / 45 = 38 px.
                g.fillRect(iconX + 1, iconY + 1 + i * itemHeight,
                        (iconBounds[2] - 2) * GameScreen.abilityPresets[GameScreen.unitStats[1][0]][i] / 45,
                        iconBounds[3] - 2);
            }
        } else {
            // 文本页，模式页额外显示左右箭头
            if (actionId == 3) {
                drawSideArrows(g, topPadding + header[3] / 2, 16);
                // Mode pages move the text column right to clear the side arrows.
                marginX = screenWidth - 200 - 8;
            }
            // Only the current page's slice of lines is drawn, cut off at the last line.
            int startIdx = 0;
            int endIdx = itemCount;
            if (pageCount > 1) {
                int itemsPerPage = calcHelpPageSize();
                startIdx = pageIndex * itemsPerPage;
                endIdx = startIdx + itemsPerPage;
                if (endIdx > itemCount) {
                    endIdx = itemCount;
                }
            }
            g.setColor(0xFFFFFF);
            for (int i = startIdx; i < endIdx; i++) {
                g.drawString(menuItems[i], marginX, textStartY + (i - startIdx) * lineHeight + lineHeight / 2, 20);
            }
            drawPageArrows(g);
        }

        drawSoftKeys(g, null, uiLabels[5]);
    }

    /**
     * 绘制分页指示符（三种形态）
     */
    private void drawPageArrows(Graphics g) {
        // Indicator frame 0 on the first page, 1 on a middle page and 2 on the last. Nothing is
        // drawn for a single page.
        if (pageCount > 1) {
            int type = 0;
            if (pageIndex == pageCount - 1) {
                type = 2;
            } else if (pageIndex > 0) {
                type = 1;
            }
            renderer.draw(g, 50, 0, type, centerX, screenHeight - renderer.getBounds(50, 0, 1)[3]);
        }
    }

    /**
     * 创建角色 - 初始化
     */
    private void initCreateCareer() {
        // gameData.selected is the hair style, 0 to 2, and appearance 18 is the first style of
        // gender 0. The player starts at 11 in each ability.
        gameData.selected = 0;
        createRow = 0;
        allocPlayerData();
        int unit = 0;
        gameData.setUnitStats(unit, 0, 0, 0, 0);
        gameData.setUnitAppearance(unit, 18);
        gameData.setUnitAbilities(unit, 11, 11, 11);
        leftSprite = pickSprite(0, leftSprite);
        titleText = "\u521b\u5efa\u60a8\u7684\u804c\u4e1a\u751f\u6daf\u4eba\u7269";
    }

    /**
     * 创建角色 - 处理输入（形象、性别、发型）
     */
    private void handleCreateInput() {
        // 图片尚未更新时不处理输入
        if (pendingUpdate) {
            return;
        }

        int unit = 0;
        byte[] stats = GameScreen.unitStats[unit];
        byte look = stats[0];
        byte gender = stats[1];

        // Select commits the new career. It saves the stats to slot 11, the state {phase 1, grade
        // 0, level 0} to slot 13 and phase 0 to slot 21, then opens the training intro 34.
        if (isSelectPressed()) {
            setMatchData(11);
            GameScreen.level = 0;
            GameScreen.phase = 1;
            gameData.grade = 0;
            byte[] state = new byte[3];
            state[0] = GameScreen.phase;
            state[1] = gameData.grade;
            state[2] = GameScreen.level;
            saveSlot(13, state);
            setPhase(0);
            gameData.setScreen(34);
        }

        switch (gameData.pressedAction) {
            case 2:
                titleText = null;
                gameData.setScreen(11);
                break;
            case 3:
            case 12:
                // Row moves return early, so only value changes reach the appearance update at the
                // end.
                createRow--;
                if (createRow < 0) {
                    createRow = 2;
                }
                return;
            case 4:
            case 18:
                createRow++;
                if (createRow > 2) {
                    createRow = 0;
                }
                return;
            case 5:
            case 14:
                switch (createRow) {
                    case 0:
                        // Look wraps within 0 to 15, gender within 0 to 1 and hair within 0 to 2,
                        // in both directions.
                        look--;
                        if (look < 0) {
                            look = 15;
                        }
                        break;
                    case 1:
                        gender--;
                        if (gender < 0) {
                            gender = 1;
                        }
                        break;
                    case 2:
                        gameData.selected--;
                        if (gameData.selected < 0) {
                            gameData.selected = 2;
                        }
                        break;
                    default:
                        break;
                }
                // The sprite is rebuilt in drawCreate, which clears the flag; until then input is
                // ignored.
                pendingUpdate = true;
                break;
            case 6:
            case 16:
                switch (createRow) {
                    case 0:
                        look = (byte) ((look + 1) % 16);
                        break;
                    case 1:
                        gender = (byte) ((gender + 1) % 2);
                        break;
                    case 2:
                        gameData.selected++;
                        gameData.selected %= 3;
                        break;
                    default:
                        break;
                }
                pendingUpdate = true;
                break;
            default:
                break;
        }

        stats[0] = look;
        stats[1] = gender;
        // Appearance is 18 + gender × 3 + hair, so gender 1 with hair 2 gives 23.
        gameData.setUnitAppearance(unit, rowBase(gender) + gameData.selected);
    }

    /**
     * 保存球员数据：11 为玩家，其余为对手
     */
    public void setMatchData(int slot) {
        // Slot 11 saves the player's record. Any other slot saves the opponent's, as with slot 12,
        // which loadGameData reads back.
        saveSlot(slot, GameScreen.unitStats[slot == 11 ? 0 : 1]);
    }

    /**
     * 获取默认形象
     */
    private byte defaultAppearance(int unit) {
        // Column is gender + unit × 2: unit 0 uses columns 0-1 and unit 1 uses columns 2-3. For
        // example, unit 1 with gender 1 reads column 3.
        return GameScreen.appearanceTable[GameScreen.unitStats[unit][0]][GameScreen.unitStats[unit][1] + unit * 2];
    }

    /**
     * 获取卡片基础位置
     */
    private byte rowBase(int i) {
        return (byte) (18 + i * 3);
    }

    private void updateCreate() {
        gameData.dirty = true;
    }

    /**
     * 创建角色 - 绘制
     */
    private void drawCreate(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);

        int topY = 20;
        g.setColor(0xFFFF00);
        g.drawString(titleText, centerX, topY, 17);

        int[] playerBounds = renderer.getBounds(61, 0, 0);
        // Three option rows 27 px apart, at offsets 0, 27 and 54. The selected row uses frame 0 of
        // set 49.
        int frameY = topY + (25 + playerBounds[3]);
        renderer.draw(g, 61, 0, 0, centerX, frameY);
        g.setColor(0x444444);
        int boxY = frameY - playerBounds[3] / 2;
        g.fillRect(centerX - playerBounds[2] / 2 + 4, boxY + 4, 120, 58);

        int spriteY = boxY + (playerBounds[3] / 2 + 13);
        renderer.draw(g, leftSprite, 0, 0, centerX, spriteY);
        int itemHeight = 27;
        int maxY = 60;
        int menuStartY = spriteY + (playerBounds[3] / 2 + 2);
        for (int i = 0; i <= maxY; i += itemHeight) {
            renderer.draw(g, 60, 0, 0, centerX, menuStartY + i);
            renderer.draw(g, 49, 0, i / itemHeight == createRow ? 0 : 1, centerX, menuStartY + i);
        }

        renderer.draw(g, 55, 0, GameScreen.unitStats[0][0], centerX, menuStartY);
        g.setColor(0xFFFFFF);
        g.drawString(genderLabels[GameScreen.unitStats[0][1]], centerX, menuStartY + itemHeight - lineHeight / 2 + 2, 17);
        g.drawString(hairLabels[gameData.selected], centerX, menuStartY + itemHeight * 2 - lineHeight / 2 + 2, 17);

        // Rebuilding here, after the frame has been drawn, picks up a change made in
        // handleCreateInput.
        if (pendingUpdate) {
            leftSprite = pickSprite(0, leftSprite);
            pendingUpdate = false;
        }

        drawSoftKeys(g, uiLabels[7], uiLabels[5]);
    }

    /**
     * 训练开始说明
     */
    private void setTrainingIntro() {
        // grade is the career level: 0, 1 or 2.
        switch (gameData.grade) {
            case 0:
                titleText = "\u4e1a\u4f59\u7ea7\u8bad\u7ec3\u5f00\u59cb";
                menuItems = GraphicsUtil.wrapText("\u4e1a\u4f59\u7ea7\u8bad\u7ec3\u9636\u6bb5\uff0c\u4f9d\u6b21\u8fdb\u884c2\u6b21\u63a5\u53d1\u7403\u30012\u6b21\u4e94\u5206\u7403\u548c1\u6b21\u53cb\u8c0a\u8d5b\u3002\u5fc5\u987b\u901a\u8fc7\u6240\u6709\u7684\u8bad\u7ec3\uff0c\u624d\u80fd\u8fdb\u5165\u8054\u8d5b\u3002",
                        200);
                break;
            case 1:
                titleText = "\u804c\u4e1a\u7ea7\u8bad\u7ec3\u5f00\u59cb";
                menuItems = GraphicsUtil.wrapText("\u804c\u4e1a\u7ea7\u8bad\u7ec3\u9636\u6bb5\uff0c\u4f9d\u6b21\u8fdb\u884c2\u6b21\u91d1\u7403\u5b9a\u80dc\u8d1f\u30012\u6b21\u6bd4\u5206\u8ffd\u9010\u8d5b\u548c1\u6b21\u53cb\u8c0a\u8d5b\uff0c\u5fc5\u987b\u901a\u8fc7\u6240\u6709\u7684\u8bad\u7ec3\uff0c\u624d\u80fd\u8fdb\u5165\u8054\u8d5b\u3002",
                        200);
                break;
            case 2:
                titleText = "\u4e13\u5bb6\u7ea7\u8bad\u7ec3\u5f00\u59cb";
                menuItems = GraphicsUtil.wrapText("\u4e13\u5bb6\u7ea7\u8bad\u7ec3\u9636\u6bb5\uff0c\u4f9d\u6b21\u8fdb\u884c1\u6b21\u4e94\u5206\u7403\u30011\u6b21\u91d1\u7403\u5b9a\u80dc\u8d1f\u30012\u6b21\u6bd4\u5206\u8ffd\u9010\u8d5b\u548c1\u6b21\u53cb\u8c0a\u8d5b\uff0c\u5fc5\u987b\u901a\u8fc7\u6240\u6709\u7684\u8bad\u7ec3\uff0c\u624d\u80fd\u8fdb\u5165\u8054\u8d5b\u3002",
                        200);
                break;
            default:
                break;
        }
    }

    /**
     * 训练开始说明 - 处理输入
     */
    private void handleTrainingStart() {
        if (isSelectPressed()) {
            // Saves the current phase, grade and level to slot 13 before the first training item.
            byte[] state = new byte[3];
            state[0] = GameScreen.phase;
            state[1] = gameData.grade;
            state[2] = GameScreen.level;
            saveSlot(13, state);
            // The roster is copied because finishTraining decrements counts in teamRoster. Working
            // on GameScreen.trainingRuns directly would change the shared table.
            byte[] roster = getTrainingRuns();
            teamRoster = new byte[roster.length];
            System.arraycopy(roster, 0, teamRoster, 0, roster.length);
            setRoster(teamRoster);
            gameData.setScreen(32);
        }
    }

    private void updateTraining() {
        gameData.dirty = true;
    }

    /**
     * 文本面板 - 绘制
     */
    private void drawTextPanel(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        g.setColor(0xFFFF00);
        g.drawString(titleText, centerX, 15, 17);

        int itemCount = menuItems.length;
        int rowHeight = lineHeight + 6;
        int boxMargin = (screenWidth - 200) / 2;
        // Lines are centred vertically as a block and left-aligned in a 200 px column.
        int startY = (screenHeight - itemCount * rowHeight) / 2;

        g.setColor(0xFFFFFF);
        for (int i = 0; i < itemCount; i++) {
            g.drawString(menuItems[i], boxMargin, startY + 3, 20);
            startY += rowHeight;
        }

        drawSoftKeys(g, uiLabels[8], null);
    }

    /**
     * 按当前级别构建训练项目菜单
     */
    private void initTrainingCourtsBody() {
        // Grades 0 and 1 list three training items and grade 2 lists four. The labels are
        // placeholder keys drawn as stored.
        switch (gameData.grade) {
            case 0: {
                menuItems = new String[]{"@TRAIN_EASY1@", "@TRAIN_EASY2@", "@TRAIN_EASY3@"};
                boolean[] selectable = new boolean[menuItems.length];
                for (int j = 0; j < selectable.length; j++) {
                    selectable[j] = true;
                }
                menuPositions = GraphicsUtil.layoutSlots(screenHeight / 3 - 16, centerY - 3, lineHeight + 5, selectable);
                break;
            }
            case 1: {
                menuItems = new String[]{"@TRAIN_NORMAL1@", "@TRAIN_NORMAL2@", "@TRAIN_NORMAL3@"};
                boolean[] selectable = new boolean[menuItems.length];
                for (int j = 0; j < selectable.length; j++) {
                    selectable[j] = true;
                }
                menuPositions = GraphicsUtil.layoutSlots(screenHeight / 3 - 16, centerY - 3, lineHeight + 5, selectable);
                break;
            }
            case 2: {
                menuItems = new String[]{"@TRAIN_HARD1@", "@TRAIN_HARD2@", "@TRAIN_HARD3@", "@TRAIN_HARD4@"};
                boolean[] selectable = new boolean[menuItems.length];
                for (int j = 0; j < selectable.length; j++) {
                    selectable[j] = true;
                }
                menuPositions = GraphicsUtil.layoutSlots(screenHeight / 5 - 17, screenHeight / 5 * 3 + 35, lineHeight + 4, selectable);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores phase 1 so that a reload opens this screen, then builds the item list for the grade.
     */
    private void enterTrainingMode() {
        setPhase(1);
        initTrainingCourtsBody();
    }

    /**
     * Returns the grade's shared run-count row itself, not a copy.
     */
    public byte[] getTrainingRuns() {
        return GameScreen.trainingRuns[gameData.grade];
    }

    /**
     * The grade's opponent ids from GameScreen.orderGroups, also returned by reference.
     */
    private byte[] getLevelData() {
        return GameScreen.orderGroups[gameData.grade];
    }

    /**
     * 训练项目选择 - 处理输入
     */
    private void handleTrainingSelect() {
        if (isSelectPressed()) {
            // Items whose remaining count is 0 cannot be chosen. The choice is saved to slot 14
            // before the match intro.
            currentOpponent = (byte) GraphicsUtil.selectedItem(menuPositions);
            if (isUnavailable(currentOpponent)) {
                return;
            }
            // trainingModes gives the match type for this item. buildMatchInfo recognises types 1-5.
            GameScreen.mode = GameScreen.trainingModes[gameData.grade][currentOpponent];
            saveProgress();
            gameData.setScreen(36);
        }
        switch (gameData.pressedAction) {
            case 2:
                gameData.setScreen(11);
                break;
            case 3:
            case 12:
                GraphicsUtil.scrollUp(menuPositions);
                break;
            case 4:
            case 18:
                GraphicsUtil.scrollDown(menuPositions);
                break;
            default:
                break;
        }
    }

    /**
     * 该训练项目的剩余次数为 0 时不可选
     */
    private boolean isUnavailable(int index) {
        return teamRoster[index] == 0;
    }

    private void markDirtyPick() {
        gameData.dirty = true;
    }

    /**
     * 训练项目选择 - 绘制
     */
    private void drawTrainingPick(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        renderer.getBounds(59, 0, 0);

        int rowHeight = 30;
        int banners = menuItems.length;
        int startY = (screenHeight - banners * rowHeight) / 2;

        for (int i = 0; i < banners; i++) {
            renderer.draw(g, 59, 0, 0, centerX, startY + i * rowHeight);

            if (i == GraphicsUtil.selectedItem(menuPositions)) {
                // The cursor animates by advancing cursorFrame once per paint here.
                renderer.draw(g, 51, 2, cursorFrame, centerX, startY + i * rowHeight);
                cursorFrame++;
            }

            // 不可选的用灰色
            if (isUnavailable(i)) {
                g.setColor(0x777777);
            } else {
                g.setColor(0xFFFFFF);
            }

            g.drawString(menuItems[i], centerX, startY + i * rowHeight - lineHeight / 2, 17);
        }

        drawSoftKeys(g, uiLabels[8], uiLabels[5]);
    }

    /**
     * Phase 10 makes a reload reopen this screen.
     */
    private void initMatchInfo() {
        setPhase(10);
        buildMatchInfo();
    }

    /**
     * 构建训练比赛的规则说明
     */
    private void buildMatchInfo() {
        GameScreen.mode = GameScreen.trainingModes[gameData.grade][currentOpponent];
        String title = null;
        String desc = null;
        switch (GameScreen.mode) {
            case 1:
                title = "\u91d1\u7403\u5b9a\u80dc\u8d1f";
                desc = "\u6bd4\u8d5b\u5f00\u59cb\u65f6\uff0c\u53cc\u65b9\u6bd4\u5206\u5df2\u7ecf\u662f\u8d5b\u70b9\uff0c\u89c4\u5219\u540c\u6807\u51c6\u6bd4\u8d5b\uff0c\u53ea\u6709\u4e00\u5c40";
                break;
            case 2:
                title = "\u6bd4\u5206\u8ffd\u9010\u8d5b";
                desc = "\u6bd4\u8d5b\u5f00\u59cb\u65f6\uff0c\u5bf9\u624b\u6bd4\u5206\u9886\u5148\uff0c\u89c4\u5219\u540c\u6807\u51c6\u6bd4\u8d5b\uff0c\u53ea\u6709\u4e00\u5c40\u3002";
                break;
            case 3:
                title = "\u4e94\u5206\u7403";
                desc = "\u8c01\u5148\u5230\u8fbe5\u5206\uff0c\u8c01\u5c31\u83b7\u80dc\uff0c\u53ea\u6709\u4e00\u5c40\u3002";
                break;
            case 4:
                title = "\u63a5\u53d1\u7403";
                desc = "\u5206\u4e3a\u4e24\u4e2a\u9636\u6bb5\uff1a\u63a5\u7403\u4e0e\u53d1\u7403\u3002\u73a9\u5bb6\u9700\u8981\u56de\u7403\u6216\u53d1\u7403\u5230\u6307\u5b9a\u533a\u57df\u3002";
                break;
            case 5:
                title = "\u53cb\u8c0a\u8d5b";
                desc = "\u89c4\u5219\u540c\u6807\u51c6\u6bd4\u8d5b\uff0c\u4f46\u53ea\u6709\u4e00\u5c40\u3002";
                break;
            default:
                break;
        }
        String[] lines = GraphicsUtil.wrapText(desc, 200);
        int count = lines.length;
        menuItems = new String[count + 1];
        System.arraycopy(lines, 0, menuItems, 0, count);
        // The last line counts this run as total minus remaining plus one. With 2 runs and 2
        // remaining it shows run 1 of 2; with 1 remaining it shows run 2 of 2.
        byte total = getTrainingRuns()[currentOpponent];
        menuItems[count] = new StringBuffer().append("\u7b2c ").append(total - teamRoster[currentOpponent] + 1)
                .append(" \u6b21\uff0c").append("\u5171 ").append(total).append(" \u6b21\u3002").toString();
        titleText = title;
    }

    /**
     * 比赛说明 - 处理输入
     */
    private void handleMatchInfoInput() {
        if (isSelectPressed()) {
            // The first time, an opponent and a new match are built. Later runs restart the
            // existing match.
            if (gameData.match == null) {
                setupOpponent(1);
                endMatch(true);
            } else {
                endMatch(false);
            }
        } else if (isBackPressed()) {
            titleText = null;
            if (gameData.match == null) {
                gameData.setScreen(11);
            } else {
                // Leaving from inside a match clears gameMode before returnToTitle.
                gameMode = 0;
                gameData.match.returnToTitle();
            }
        }
    }

    private void updateMatchInfo() {
        gameData.dirty = true;
    }

    /**
     * 比赛说明 - 绘制
     */
    private void drawMatchInfo(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        g.setColor(0xFFFF00);
        g.drawString(titleText, centerX, 15, 17);
        int itemCount = menuItems.length;
        int rowHeight = lineHeight + 5;
        int y = (screenHeight - itemCount * rowHeight) / 2;
        g.setColor(0xFFFFFF);
        for (int i = 0; i < itemCount; i++) {
            g.drawString(menuItems[i], centerX - 100, y, 20);
            y += rowHeight;
        }
        drawSoftKeys(g, uiLabels[8], uiLabels[5]);
    }

    /**
     * 对阵界面 - 初始化
     */
    private void handleTeamPicked() {
        // Quick mode starts selection from cell 0 and builds the left player. Career mode builds
        // both players' sprites. Challenge mode keeps the players from initMatch. Every mode
        // except quick plays track 1.
        if (gameMode != 3) {
            if (gameMode == 2) {
                allocPlayerData();
                quickCursor = 0;
                quickStep = 0;
                loadQuickLeft();
            } else if (gameMode == 1) {
                leftSprite = pickSprite(0, leftSprite);
                loadOpponent();
            }
        }
        if (gameMode != 2) {
            GameCanvas.playMusic((byte) 1, 1);
        }
    }

    private void loadOpponent() {
        int unit = 1;
        setupOpponent(unit);
        rightSprite = pickSprite(unit, rightSprite);
    }

    /**
     * 按职业模式阶段设置对手
     */
    private void setupOpponent(int unit) {
        int player = 0;
        // Training draws a random player with the grade's fixed abilities. The league takes the
        // roster entry for this round, and the knockout and masters use the opponentId set by
        // their screens.
        switch (gameData.getLevelSlot()) {
            case 0:
                player = (int) nextRandomLong();
                break;
            case 1:
                player = teamRoster[currentOpponent];
                break;
            case 2:
            case 3:
                player = opponentId;
                break;
            default:
                break;
        }
        gameData.setUnitStats(unit, player, (int) gameData.randomRange(0L, 1L), 1, 0);
        gameData.setUnitAppearance(unit, defaultAppearance(unit));
        byte[] abilities = gameData.getLevelSlot() == 0 ? opponentLevels[gameData.grade] : gameData.getAbilityPreset(unit);
        gameData.setUnitAbilities(unit, abilities[0], abilities[1], abilities[2]);
    }

    private void allocPlayerData() {
        // Two fresh nine-byte unit records. Bytes used here: 0 player id, 1 the byte that selects
        // the appearance column, 3 to 5 abilities, 7 the part passed to PartImageHelper, and 8
        // unspent skill points.
        GameScreen.unitStats = new byte[2][9];
    }

    /**
     * 快速模式：按光标设置左侧球员
     */
    private void loadQuickLeft() {
        // Acts only while the left side is being chosen, so drawMatchPlay can call both loaders
        // after any cursor move.
        if (quickStep == 0) {
            int unit = 0;
            byte player = quickPlayers[quickCursor];
            gameData.setUnitStats(unit, player, (int) gameData.randomRange(0L, 1L), 0, 0);
            gameData.setUnitAppearance(unit, defaultAppearance(unit));
            byte[] abilities = gameData.getAbilityPreset(unit);
            gameData.setUnitAbilities(unit, abilities[0], abilities[1], abilities[2]);
            leftSprite = pickSprite(unit, leftSprite);
        }
    }

    /**
     * 快速模式：按光标设置右侧球员
     */
    private void loadQuickRight() {
        // Acts only while the right side is being chosen.
        if (quickStep == 1) {
            int unit = 1;
            byte player = quickPlayers[quickCursor];
            gameData.setUnitStats(unit, player, (int) gameData.randomRange(0L, 1L), 1, 0);
            gameData.setUnitAppearance(unit, defaultAppearance(unit));
            byte[] abilities = gameData.getAbilityPreset(unit);
            gameData.setUnitAbilities(unit, abilities[0], abilities[1], abilities[2]);
            rightSprite = pickSprite(unit, rightSprite);
        }
    }

    /**
     * 卸载旧图片并生成球员的新图片
     */
    private int pickSprite(int unit, int oldSprite) {
        // Unloads the previous set first, so each side holds one player sprite at a time.
        renderer.unload(oldSprite);
        return buildSprite(unit);
    }

    private int buildSprite(int unit) {
        byte[] stats = GameScreen.unitStats[unit];
        // The unit's sprite slot gets its first part image from stats[7] and a palette chosen by
        // the player id in stats[0].
        int sprite = gameData.getUnitSlot(unit, true);
        PartImageHelper.setLastPartImage(sprite, PartImageHelper.getFirstPartImage(stats[7], 0, 0));
        int[][] frames = gameData.buildPalette(sprite, stats[0]);
        renderer.loadWithPalette(sprite, frames[0], frames[1]);
        renderer.restoreUnloaded();
        return sprite;
    }

    /**
     * 对阵界面 - 处理输入（快速模式可选择双方球员）
     */
    private void handleSelectScreen() {
        if (pendingUpdate) {
            return;
        }
        if (gameMode == 2 && quickStep < 2) {
            // The grid is two rows of four. Up and down jump four cells to the other row, and left
            // and right wrap within the row: from cell 5, left gives 4 and left again gives 7.
            int row = quickCursor / 4;
            switch (gameData.pressedAction) {
                case 3:
                case 12:
                    quickCursor += quickCursor > 3 ? -4 : 4;
                    pendingUpdate = true;
                    break;
                case 4:
                case 18:
                    quickCursor += quickCursor < 4 ? 4 : -4;
                    pendingUpdate = true;
                    break;
                case 5:
                case 14: {
                    int first = row == 0 ? 0 : 4;
                    byte last = (byte) (row == 0 ? 3 : 7);
                    if (quickCursor > first) {
                        quickCursor--;
                    } else {
                        quickCursor = last;
                    }
                    pendingUpdate = true;
                    break;
                }
                case 6:
                case 16: {
                    int last = row == 0 ? 3 : 7;
                    byte first = (byte) (row == 0 ? 0 : 4);
                    if (quickCursor < last) {
                        quickCursor++;
                    } else {
                        quickCursor = first;
                    }
                    pendingUpdate = true;
                    break;
                }
                default:
                    break;
            }
        }
        if (isSelectPressed()) {
            // Career matches outside training switch to mode 0 first.
            if (gameMode == 1) {
                if (gameData.getLevelSlot() != 0) {
                    GameScreen.mode = 0;
                }
                endMatch(true);
            } else if (gameMode == 2) {
                // In quick mode, select at step 0 or 1 confirms a side and queues the sprite for
                // the next side; at step 2 it starts the match. quickStep increases in every case.
                if (quickStep >= 2) {
                    saveState(0, 0, 0);
                    GameScreen.mode = 0;
                    endMatch(true);
                } else {
                    pendingUpdate = true;
                }
                quickStep++;
            } else if (gameMode == 3) {
                // The challenge path saves phase 2 with the current level and starts mode 6.
                saveState(2, gameData.grade, 0);
                GameScreen.mode = 6;
                endMatch(true);
            }
        } else if (isBackPressed() && gameMode == 2) {
            // Back steps back one side, or from step 0 frees both sprites and returns to the quick
            // menu.
            if (quickStep > 0) {
                quickStep--;
            } else {
                renderer.unload(leftSprite);
                renderer.unload(rightSprite);
                gameData.setScreen(13);
            }
        }
    }

    private void advanceAnim() {
        tickCount++;
        gameData.dirty = true;
    }

    /**
     * 对阵界面 - 绘制
     */
    private void drawMatchPlay(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        int barWidth = 48;
        int barHeight = 3;
        if (gameMode == 2) {
            g.setColor(0);
            renderer.draw(g, 62, 0, 0, centerX, screenHeight / 5);
            if (quickStep != 2) {
                // The cursor box hides once both sides are chosen.
                renderer.draw(g, 54, 0, tickCount, quickSlots[quickCursor][0], quickSlots[quickCursor][1]);
            }
            for (int i = 0; i < quickPlayers.length; i++) {
                renderer.draw(g, 55, 0, quickPlayers[i], quickSlots[i][0], quickSlots[i][1]);
            }
            drawStatFrames(g);
            int side = quickStep == 0 ? 0 : 1;
            for (int s = 0; s < 3; s++) {
                int color = 0xFF0000;
                if (s == 1) {
                    color = 0x00FF00;
                } else if (s == 2) {
                    color = 0x0000FF;
                }
                g.setColor(color);
                int barY;
                if (gameMode == 2) {
                    barY = 224 + s * 13;
                } else {
                    barY = 207 + s * 13;
                }
                // Once the left side is chosen its bars stay. The bars of the player under the
                // cursor are drawn on the side being chosen.
                if (quickStep > 0) {
                    g.fillRect(11, barY, barWidth * GameScreen.abilityPresets[GameScreen.unitStats[0][0]][s] / 45, barHeight);
                }
                byte player = quickPlayers[quickCursor];
                g.fillRect(11 + side * (screenWidth - renderer.getBounds(63, 0, 0)[2] - 20), barY,
                        barWidth * GameScreen.abilityPresets[player][s] / 45, barHeight);
            }
            if (quickStep > 0) {
                renderer.draw(g, leftSprite, 0, 0, centerX - 53, centerY + 17);
            }
            try {
                renderer.draw(g, side == 0 ? leftSprite : rightSprite, 0, 0, centerX + (side == 0 ? -53 : 53), centerY + 17);
            } catch (Throwable e) {
            }
        } else {
            drawStatFrames(g);
            for (int u = 0; u < 2; u++) {
                for (int s = 0; s < 3; s++) {
                    int color = 0xFF0000;
                    if (s == 1) {
                        color = 0x00FF00;
                    } else if (s == 2) {
                        color = 0x0000FF;
                    }
                    g.setColor(color);
                    // Outside quick mode, bars come from each unit's actual abilities in bytes 3
                    // to 5.
                    g.fillRect(11 + u * (screenWidth - renderer.getBounds(63, 0, 0)[2] - 20), 207 + s * 13,
                            barWidth * GameScreen.unitStats[u][3 + s] / 45, barHeight);
                }
            }
            renderer.draw(g, leftSprite, 0, 0, centerX - 53, centerY + 5);
            renderer.draw(g, rightSprite, 0, 0, centerX + 53, centerY + 5);
            byte leftPlayer = GameScreen.unitStats[0][0];
            byte rightPlayer = GameScreen.unitStats[1][0];
            int nameY = centerY - 70;
            renderer.draw(g, 55, 0, leftPlayer, centerX - 53, nameY);
            renderer.draw(g, 55, 0, rightPlayer, centerX + 53, nameY);
            drawPlayerName(g, leftPlayer, centerX - 53, nameY);
            drawPlayerName(g, rightPlayer, centerX + 53, nameY);
        }
        renderer.draw(g, 64, 0, 0, centerX, screenHeight / 2);
        String[] softKeys = new String[2];
        if (gameMode == 2) {
            // Sprite updates queued by handleSelectScreen run here; the loaders touch only the
            // side being chosen.
            if (pendingUpdate) {
                loadQuickLeft();
                loadQuickRight();
                pendingUpdate = false;
            }
            // Left key is uiLabels[3] while choosing and uiLabels[8] when ready. Right key is
            // uiLabels[5] at step 0 and uiLabels[12] after that.
            softKeys[0] = uiLabels[quickStep < 2 ? 3 : 8];
            softKeys[1] = uiLabels[quickStep == 0 ? 5 : 12];
        } else {
            softKeys[0] = uiLabels[8];
            softKeys[1] = null;
        }
        drawSoftKeys(g, softKeys[0], softKeys[1]);
    }

    /**
     * 绘制双方能力条的边框
     */
    private void drawStatFrames(Graphics g) {
        // Three frames 13 px apart on each side. Quick mode sits one row lower (223 against 206),
        // matching the bar rows at 224 and 207.
        for (int i = 0; i < 39; i += 13) {
            int y = (gameMode == 2 ? 223 : 206) + i;
            renderer.draw(g, 63, 0, 0, 10, y);
            renderer.draw(g, 63, 0, 0, screenWidth - (10 + renderer.getBounds(63, 0, 0)[2]), y);
        }
    }

    private void initResult() {
        // Slot 26 holds the last match result, 0 for a win. Phase 2 lets a reload return here.
        matchResult = loadSlot(26)[0];
        setPhase(2);
    }

    private void clearResult() {
        // -1 marks that no result is stored.
        saveSlot(26, new byte[]{-1});
    }

    /**
     * 按阶段奖励技能点，总能力不超过该级别上限
     */
    private void addSkillPoints() {
        byte[] stats = GameScreen.unitStats[0];
        // Adds the level's bonus to the unspent points, then trims so that abilities plus unspent
        // stay within the grade cap. At grade 0, with abilities 11 + 11 + 11 and 0 unspent, level
        // 0 gives 1 point. With 52 spent, 2 unspent and a bonus of 3, the total of 5 is cut to 53
        // - 52 = 1.
        skillPoints = (byte) (stats[8] + stageBonusPoints[GameScreen.level]);
        int spent = stats[3] + stats[4] + stats[5];
        if (spent + skillPoints > skillCaps[gameData.grade]) {
            skillPoints = (byte) (skillCaps[gameData.grade] - spent);
        }
        stats[8] = skillPoints;
        saveSlot(11, stats);
    }

    private void setPhase(int value) {
        // Slot 21 holds the phase that loadGameData uses to pick the screen on reload.
        phase = (byte) value;
        saveSlot(21, new byte[]{phase});
    }

    private void setRoster(byte[] roster) {
        // The array is kept by reference and also saved to slot 15.
        this.teamRoster = roster;
        saveSlot(15, this.teamRoster);
    }

    private void saveProgress() {
        saveSlot(14, new byte[]{currentOpponent});
    }

    /**
     * 更新称号记录（联赛、锦标赛、大师赛），value 为 0 时只读取
     */
    private byte[] updateHonors(int index, int value) {
        // Slot 20 is {league, tournament, masters}. A zero value only reads, but the record is
        // still saved, so it is created on first use.
        byte[] data = loadSlot(20);
        if (isEmptyData(data)) {
            data = new byte[3];
        }
        if (value != 0) {
            data[index] = (byte) value;
        }
        saveSlot(20, data);
        return data;
    }

    /**
     * 比赛结果 - 处理输入
     */
    private void handleResultSelect() {
        if (isSelectPressed()) {
            // In training, a win opens point allocation (39) and a loss retries the item (32).
            if (gameData.getLevelSlot() == 0) {
                if (matchResult == 0) {
                    gameData.setScreen(39);
                } else {
                    gameData.setScreen(32);
                }
                return;
            }
            // Knockout losses end the tournament. At grade 1 this goes through phase 7 and screen
            // 45; at grade 2 it goes straight into the masters ladder at level 3, keeping the
            // first eight standings as the ladder.
            if (gameData.grade == 1) {
                if (gameData.getLevelSlot() == 2) {
                    if (matchResult == 0) {
                        gameData.setScreen(39);
                    } else {
                        setPhase(7);
                        gameData.setScreen(45);
                    }
                }
            } else if (gameData.grade == 2 && gameData.getLevelSlot() == 2) {
                if (matchResult == 0) {
                    gameData.setScreen(39);
                } else {
                    currentOpponent = 0;
                    trimRanking();
                    GameScreen.level = 3;
                    saveSlot(13, new byte[]{GameScreen.phase, gameData.grade, GameScreen.level});
                    setPhase(4);
                    gameData.setScreen(46);
                }
            }
        }
    }

    /**
     * 只保留排名的前 8 项
     */
    private void trimRanking() {
        // The knockout appends winners after the first eight entries. Cutting back to eight
        // restores the league order that the masters ladder uses.
        byte[] data = loadSlot(25);
        byte[] trimmed = new byte[8];
        System.arraycopy(data, 0, trimmed, 0, trimmed.length);
        saveSlot(25, trimmed);
    }

    private void updateCareerLoop() {
        gameData.dirty = true;
    }

    /**
     * 比赛结果 - 绘制
     */
    private void drawCareerResult(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        g.setColor(0xFFFF00);
        String title;
        // Training results use label 0 as the prefix, and match results use label 5.
        if (gameData.getLevelSlot() == 0) {
            title = new StringBuffer().append(resultLabels[0]).append(matchResult == 0 ? resultLabels[1] : resultLabels[2]).toString();
        } else {
            title = new StringBuffer().append(resultLabels[5]).append(matchResult == 0 ? resultLabels[1] : resultLabels[2]).toString();
        }
        g.drawString(title, centerX, 15, 17);
        g.setColor(0xFFFFFF);
        String line;
        if (matchResult == 0) {
            line = new StringBuffer().append(resultLabels[3]).append(stageBonusPoints[GameScreen.level])
                    .append(resultLabels[4]).toString();
        } else {
            line = resultLabels[7];
        }
        g.drawString(line, centerX, centerY - lineHeight / 2, 17);
        drawSoftKeys(g, uiLabels[9], null);
    }

    /**
     * 技能点分配 - 初始化
     */
    private void initRecruit() {
        // The pool is the unspent points in stats[8]; nothing is placed yet.
        skillDelta = new byte[3];
        skillPoints = GameScreen.unitStats[0][8];
        skillRemaining = skillPoints;
        skillFrame = 0;
        skillRow = 0;
    }

    /**
     * 技能点分配 - 处理输入，单项能力上限为 45
     */
    private void handleRecruitInput() {
        byte[] stats = GameScreen.unitStats[0];
        // heldAction is used so that holding left or right keeps changing the value.
        switch (gameData.heldAction) {
            case 5:
            case 14:
                if (skillDelta[skillRow] > 0) {
                    skillDelta[skillRow]--;
                    skillRemaining++;
                }
                break;
            case 6:
            case 16:
                // A point is placed only while the pool is not used up and the ability stays below
                // 45. With a pool of 3 and an ability at 44, one point raises it to 45, and the
                // next press on that row is refused.
                if (skillDelta[0] + skillDelta[1] + skillDelta[2] < skillPoints && skillDelta[skillRow] + stats[3 + skillRow] < 45) {
                    skillDelta[skillRow]++;
                    skillRemaining--;
                }
                break;
            default:
                break;
        }
        // Select commits the placed points, keeps the rest in stats[8] and saves the record to
        // slot 11.
        if (isSelectPressed()) {
            skillPoints = skillRemaining;
            stats[8] = skillPoints;
            stats[3] += skillDelta[0];
            stats[4] += skillDelta[1];
            stats[5] += skillDelta[2];
            setMatchData(11);
            skillDelta = null;
            // The flow then continues. Training moves to the league info screen (40) after the
            // last item, the league to the final standings (43) after the last round, and the
            // knockout to its result (45) after round 3; otherwise it returns to that stage's
            // screen.
            switch (gameData.getLevelSlot()) {
                case 0:
                    if (isLastTraining()) {
                        startTraining(gameData.grade == 2 ? 0 : gameData.grade + 1);
                        break;
                    }
                    gameData.setScreen(32);
                    break;
                case 1:
                    if (currentOpponent >= teamRoster.length) {
                        startLeague();
                        break;
                    }
                    gameData.setScreen(41);
                    break;
                case 2:
                    if (currentOpponent >= 3) {
                        startKnockout();
                        break;
                    }
                    gameData.setScreen(44);
                    break;
                default:
                    break;
            }
        }
        switch (gameData.pressedAction) {
            case 3:
            case 12:
                skillRow--;
                if (skillRow < 0) {
                    skillRow = 2;
                }
                break;
            case 4:
            case 18:
                skillRow++;
                if (skillRow > 2) {
                    skillRow = 0;
                }
                break;
            default:
                break;
        }
    }

    private void startTraining(int level) {
        currentOpponent = 0;
        saveProgress();
        setPhase(3);
        setRoster(GameScreen.trainingRuns[level]);
        gameData.setScreen(40);
    }

    private void startLeague() {
        currentOpponent = 0;
        saveProgress();
        setPhase(6);
        gameData.setScreen(43);
    }

    private void startKnockout() {
        currentOpponent = 0;
        saveProgress();
        setPhase(7);
        gameData.setScreen(45);
    }

    /**
     * 是否已完成最后一项训练
     */
    public boolean isLastTraining() {
        // True when the cursor is on the last item and that item's count has reached 0.
        // finishTraining keeps the cursor on the last item so that this test can succeed.
        return currentOpponent == teamRoster.length - 1 && teamRoster[currentOpponent] == 0;
    }

    private void tickPhase() {
        skillFrame++;
        gameData.dirty = true;
    }

    /**
     * 技能点分配 - 绘制
     */
    private void drawRecruit(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        byte[] stats = GameScreen.unitStats[0];
        byte player = stats[0];
        int y = screenHeight / 7;
        renderer.draw(g, 54, 0, player, centerX, y);
        renderer.draw(g, 55, 0, player, centerX, y);
        drawPlayerName(g, player, centerX, y);
        y += 45;
        g.setColor(0xFFFFFF);
        g.drawString(new StringBuffer().append("\u5269\u4f59\u6280\u80fd\u70b9 ").append(String.valueOf(skillRemaining))
                .toString(), centerX, y, 17);
        y += 27;
        int[] frame = renderer.getBounds(58, 0, 0);
        int frameWidth = frame[2];
        int margin = 32;
        int textOffset = (frame[3] - lineHeight) / 2;
        int rowStep = 28;
        for (int i = 0; i < 3; i++) {
            renderer.draw(g, 58, 0, i == skillRow ? 0 : 1, screenWidth - margin, y + rowStep * i);
            g.setColor(0xAFAFAF);
            g.drawString(statLabels[i], margin, y + textOffset + rowStep * i, 20);
            g.setColor(0xFFFF00);
            // Shown values include points placed but not yet committed.
            g.drawString(String.valueOf(stats[3 + i] + skillDelta[i]), screenWidth - margin - frameWidth / 2,
                    y + textOffset + rowStep * i, 17);
        }
        drawSoftKeys(g, uiLabels[9], null);
    }

    /**
     * 训练结束、即将进入联赛的说明
     */
    private void initLeagueInfo() {
        switch (gameData.grade) {
            case 0:
                titleText = "\u4e1a\u4f59\u7ea7\u8bad\u7ec3\u7ed3\u675f";
                menuItems = GraphicsUtil.wrapText("\u5373\u5c06\u8fdb\u5165\u4e1a\u4f59\u7ea7\u8054\u8d5b\u3002\u8054\u8d5b\u91c7\u7528\u5355\u5faa\u73af\u5236\uff0c\u53d6\u5f97\u524d2\u540d\u624d\u80fd\u664b\u7ea7\u4e3a\u804c\u4e1a\u7ea7\u3002",
                        200);
                break;
            case 1:
                titleText = "\u804c\u4e1a\u7ea7\u8bad\u7ec3\u7ed3\u675f";
                menuItems = GraphicsUtil.wrapText("\u5373\u5c06\u8fdb\u5165\u804c\u4e1a\u7ea7\u8054\u8d5b\u3002\u8054\u8d5b\u91c7\u7528\u5355\u5faa\u73af\u5236\uff0c\u83b7\u5f97\u597d\u7684\u540d\u6b21\u5c06\u6709\u5229\u4e8e\u63a5\u4e0b\u6765\u7684\u9526\u6807\u8d5b\u3002",
                        200);
                break;
            case 2:
                titleText = "\u4e13\u5bb6\u7ea7\u8bad\u7ec3\u7ed3\u675f";
                menuItems = GraphicsUtil.wrapText("\u5373\u5c06\u8fdb\u5165\u4e13\u5bb6\u7ea7\u8054\u8d5b\u3002\u8054\u8d5b\u91c7\u7528\u5355\u5faa\u73af\u5236\uff0c\u83b7\u5f97\u597d\u7684\u540d\u6b21\u5c06\u6709\u5229\u4e8e\u63a5\u4e0b\u6765\u7684\u9526\u6807\u8d5b\u3002",
                        200);
                break;
            default:
                break;
        }
    }

    /**
     * 联赛说明 - 处理输入
     */
    private void handleLeagueInfoInput() {
        if (isSelectPressed()) {
            // Raises GameScreen.level into the league stage and saves the state before the map.
            GameScreen.level++;
            byte[] state = new byte[3];
            state[0] = GameScreen.phase;
            state[1] = gameData.grade;
            state[2] = GameScreen.level;
            saveSlot(13, state);
            titleText = null;
            menuItems = null;
            gameData.setScreen(41);
        } else if (isBackPressed()) {
            titleText = null;
            gameData.setScreen(11);
        }
    }

    private void markDirtyLeagueInfo() {
        gameData.dirty = true;
    }

    /**
     * 联赛说明 - 绘制
     */
    private void drawLeagueInfo(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        g.setColor(0xFFFF00);
        g.drawString(titleText, centerX, 15, 17);
        int itemCount = menuItems.length;
        int rowHeight = lineHeight + 6;
        int boxMargin = (screenWidth - 200) / 2;
        int startY = (screenHeight - itemCount * rowHeight) / 2;
        g.setColor(0xFFFFFF);
        for (int i = 0; i < itemCount; i++) {
            g.drawString(menuItems[i], boxMargin, startY + 3, 20);
            startY += rowHeight;
        }
        drawSoftKeys(g, uiLabels[7], uiLabels[5]);
    }

    /**
     * 联赛对手地图 - 初始化
     */
    private void initTeamPick() {
        // The roster switches from training counts to the grade's opponents. Phase 4 reopens the
        // map on reload.
        teamRoster = getLevelData();
        setPhase(4);
        animating = false;
    }

    private void handleRoundInput() {
        // Input is ignored while the marker moves; select starts the move.
        if (animating) {
            return;
        }
        if (isSelectPressed()) {
            animating = true;
            moveFrame = 0;
        } else if (isBackPressed()) {
            gameData.setScreen(11);
        }
    }

    private void advanceRoundTimer() {
        moveFrame++;
        gameData.dirty = true;
    }

    /**
     * 联赛对手地图 - 绘制，确认后对手头像移到对阵位置
     */
    private void drawTeamPick(Graphics g) {
        int scaleXNum = 7;
        int scaleXDen = 5;
        int scaleYNum = 3;
        int scaleYDen = 2;
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        renderer.draw(g, 56, 0, 0, centerX, 30);
        for (int i = 0; i < teamRoster.length; i++) {
            if (i == currentOpponent && !animating) {
                renderer.draw(g, 55, 0, teamRoster[currentOpponent], mapPositions[teamRoster[i]][0] + 11,
                        mapPositions[teamRoster[i]][1] - 12);
            }
            // Map markers: the current opponent animates with moveFrame, beaten opponents use
            // frame 1, and later ones frame 0.
            renderer.draw(g, 56, 1, i == currentOpponent ? moveFrame : i < currentOpponent ? 1 : 0,
                    mapPositions[teamRoster[i]][0], mapPositions[teamRoster[i]][1]);
        }
        if (animating) {
            drawSoftKeyBar(g, screenHeight / 3 * 2 - 4);
            byte player = GameScreen.unitStats[0][0];
            // Base coordinates are scaled by 7/5 and 3/2, so the player sits at (54, 207) and the
            // opponent moves to (190, 207).
            int playerX = 39 * scaleXNum / scaleXDen;
            int playerY = 138 * scaleYNum / scaleYDen;
            renderer.draw(g, 55, 0, player, playerX, playerY);
            drawPlayerName(g, player, playerX, playerY);
            int targetX = 136 * scaleXNum / scaleXDen;
            int targetY = 138 * scaleYNum / scaleYDen;
            int steps = 8;
            int dx = targetX - (mapPositions[teamRoster[currentOpponent]][0] + 11);
            // Each axis moves one eighth of the distance per frame, at least one pixel, and is
            // clamped at the target. A marker 100 px left of the target steps 12 px and arrives on
            // frame 9.
            int stepX;
            if (dx < 0) {
                stepX = dx / steps;
                if (stepX == 0) {
                    stepX = -1;
                }
            } else {
                stepX = dx / steps;
                if (stepX == 0) {
                    stepX = 1;
                }
            }
            int dy = targetY - (mapPositions[teamRoster[currentOpponent]][1] - 12);
            int stepY;
            if (dy < 0) {
                stepY = dy / steps;
                if (stepY == 0) {
                    stepY = -1;
                }
            } else {
                stepY = dy / steps;
                if (stepY == 0) {
                    stepY = 1;
                }
            }
            int x = mapPositions[teamRoster[currentOpponent]][0] + 11 + moveFrame * stepX;
            int y = mapPositions[teamRoster[currentOpponent]][1] - 12 + moveFrame * stepY;
            if (stepX < 0) {
                if (x <= targetX) {
                    x = targetX;
                }
            } else if (x >= targetX) {
                x = targetX;
            }
            if (stepY < 0) {
                if (y <= targetY) {
                    y = targetY;
                }
            } else if (y >= targetY) {
                y = targetY;
            }
            byte opponent = teamRoster[currentOpponent];
            renderer.draw(g, 55, 0, opponent, x, y);
            if (x == targetX && y == targetY) {
                drawPlayerName(g, opponent, x, y);
            }
            // After 18 frames, about ten beyond arrival, the match select screen opens.
            if (moveFrame > steps + 10) {
                gameData.setScreen(36);
            }
        } else {
            drawSoftKeys(g, uiLabels[8], uiLabels[5]);
        }
    }

    /**
     * Draws the country name for the player id 16 px below the given point.
     */
    private void drawPlayerName(Graphics g, int player, int x, int y) {
        g.setColor(8378363);
        g.drawString(GameScreen.countryNames[player], x, y + 16, 17);
    }

    /**
     * 联赛积分榜 - 初始化并排序（积分、胜局、负局、能力）
     */
    private void initLeagueRound() {
        matchResult = loadSlot(26)[0];
        saveProgress();
        setPhase(5);
        byte[] own = loadSlot(24);
        byte[] levels = loadSlot(10);
        byte[] totals = loadSlot(16);
        byte[] pointsData = loadSlot(18);
        byte[] playedData = loadSlot(17);
        byte[] wonData = loadSlot(19);
        // One row per opponent plus the player, whose row index is count - 1. Slots 18, 17 and 19
        // hold the opponents' points, games played and games won; slot 24 holds the player's own
        // values at bytes 1, 2 and 3.
        int count = teamRoster.length + 1;
        byte[] points = new byte[count];
        System.arraycopy(pointsData, 0, points, 0, count - 1);
        points[count - 1] = own[1];
        byte[] gamesWon = new byte[count];
        System.arraycopy(wonData, 0, gamesWon, 0, count - 1);
        gamesWon[count - 1] = own[3];
        byte[] gamesPlayed = new byte[count];
        System.arraycopy(playedData, 0, gamesPlayed, 0, count - 1);
        gamesPlayed[count - 1] = own[2];
        ranking = new byte[count];
        for (byte i = 0; i < count; i++) {
            ranking[i] = i;
        }
        // Exchange sort on parallel arrays: more points first, then more games won, then fewer
        // games played.
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (points[j] > points[i]) {
                    swapRows(i, j, points, gamesWon, gamesPlayed);
                } else if (points[j] == points[i]) {
                    if (gamesWon[j] > gamesWon[i]) {
                        swapRows(i, j, points, gamesWon, gamesPlayed);
                    } else if (gamesWon[j] == gamesWon[i]) {
                        if (gamesPlayed[j] < gamesPlayed[i]) {
                            swapRows(i, j, points, gamesWon, gamesPlayed);
                        } else if (gamesPlayed[j] == gamesPlayed[i]) {
                            // On a full tie between the player and an opponent, the opponent goes
                            // first when its slot 10 value is below 2. Ties between two opponents
                            // put the lower ability sum first.
                            if (ranking[i] == count - 1) {
                                if (levels[ranking[j]] < 2) {
                                    swapRows(i, j, points, gamesWon, gamesPlayed);
                                }
                            } else if (ranking[j] == count - 1) {
                                if (levels[ranking[i]] < 2) {
                                    swapRows(i, j, points, gamesWon, gamesPlayed);
                                }
                            } else {
                                byte[] statsJ = GameScreen.abilityPresets[teamRoster[ranking[j]]];
                                byte[] statsI = GameScreen.abilityPresets[teamRoster[ranking[i]]];
                                if (statsJ[0] + statsJ[1] + statsJ[2] < statsI[0] + statsI[1] + statsI[2]) {
                                    swapRows(i, j, points, gamesWon, gamesPlayed);
                                }
                            }
                        }
                    }
                }
            }
            // Once every round is played, the order is saved to slot 25 for the final result
            // screen.
            if (currentOpponent >= teamRoster.length) {
                saveSlot(25, ranking);
            }
            matchStats = new byte[count][2];
            gameStats = new byte[count][2];
            for (int j = 0; j < count; j++) {
                matchStats[j][0] = points[j];
                // Match losses are totals[0] from slot 16 minus the points, and game losses are
                // games played minus games won.
                matchStats[j][1] = (byte) (totals[0] - points[j]);
                gameStats[j][0] = gamesWon[j];
                gameStats[j][1] = (byte) (gamesPlayed[j] - gamesWon[j]);
            }
        }
        menuItems = new String[]{"\u8054\u8d5b\u79ef\u5206", "\u56fd\u5bb6", "\u573a\u80dc/\u8d1f", "\u5c40\u80dc/\u8d1f"};
        // Six rows fit on page 0 and the rest go on page 1: 6 entries give 1 page, 8 entries give
        // 2.
        pageCount = ranking.length / 7 + 1;
        pageIndex = 0;
    }

    private void swapRows(int i, int j, byte[] points, byte[] gamesWon, byte[] gamesPlayed) {
        // Keeps ranking and the three stat arrays aligned by swapping the same two rows in each.
        byte rank = ranking[j];
        ranking[j] = ranking[i];
        ranking[i] = rank;
        byte point = points[j];
        points[j] = points[i];
        points[i] = point;
        byte won = gamesWon[j];
        gamesWon[j] = gamesWon[i];
        gamesWon[i] = won;
        byte played = gamesPlayed[j];
        gamesPlayed[j] = gamesPlayed[i];
        gamesPlayed[i] = played;
    }

    /**
     * 联赛积分榜 - 处理输入
     */
    private void handleRankResult() {
        if (isSelectPressed()) {
            // On select, ranking is kept only after the final round at a grade above 0; every
            // other path drops it.
            if (gameData.grade == 0) {
                ranking = null;
            } else if (currentOpponent != teamRoster.length) {
                ranking = null;
            }
            matchStats = null;
            gameStats = null;
            gameData.setScreen(39);
        }
        switch (gameData.pressedAction) {
            case 2:
                ranking = null;
                matchStats = null;
                gameStats = null;
                gameData.setScreen(11);
                break;
            case 3:
            case 12:
                if (pageIndex > 0) {
                    pageIndex--;
                }
                break;
            case 4:
            case 18:
                if (pageIndex < pageCount - 1) {
                    pageIndex++;
                }
                break;
            default:
                break;
        }
    }

    private void markDirtyStandings() {
        gameData.dirty = true;
    }

    /**
     * 联赛积分榜 - 绘制
     */
    private void drawStandings(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        renderer.draw(g, 57, 0, 0, centerX, centerY);
        g.setColor(0xFFFF00);
        g.drawString(menuItems[0], centerX, 10, 17);
        int[] table = renderer.getBounds(57, 0, 0);
        int left = centerX - table[2] / 2 + 3;
        int top = centerY - table[3] / 2 + 3;
        int rowHeight = 19;
        int gap = 1;
        int rankWidth = 24;
        int flagWidth = 48;
        int matchWidth = 68;
        int gameWidth = 70;
        int textOffset = (rowHeight - lineHeight) / 2;
        // Column centres follow fixed widths: place 24 px, flag 48, matches 68, games 70, with 1
        // px gaps.
        g.drawString(menuItems[1], left + rankWidth + gap + flagWidth / 2, top + textOffset + 1, 17);
        g.drawString(menuItems[2], left + rankWidth + gap * 2 + flagWidth + matchWidth / 2, top + textOffset + 1, 17);
        g.drawString(menuItems[3], left + rankWidth + gap * 3 + flagWidth + matchWidth + gameWidth / 2, top + textOffset + 1, 17);
        int first = 6;
        int last = ranking.length;
        // Page 0 shows rows 0 to 5, and page 1 shows row 6 onwards.
        if (pageIndex == 0) {
            first = 0;
            last = 6;
        }
        g.setColor(0xFFFFFF);
        int y = top + (rowHeight + gap);
        for (int i = first; i < last; i++) {
            byte player;
            // The player's row is highlighted and takes its player id from unitStats[0].
            if (ranking[i] == ranking.length - 1) {
                // 玩家所在行高亮
                g.setColor(6272987);
                g.fillRect(left, y, table[2] - 6, rowHeight);
                player = GameScreen.unitStats[0][0];
            } else {
                player = teamRoster[ranking[i]];
            }
            renderer.draw(g, 55, 0, player, left + rankWidth + gap + flagWidth / 2, y + rowHeight / 2);
            g.setColor(0xFFFF00);
            g.drawString(String.valueOf(i + 1), left + rankWidth / 2, y + textOffset, 17);
            g.setColor(0xFFFFFF);
            g.drawString(new StringBuffer().append(matchStats[i][0]).append("/").append(matchStats[i][1]).toString(),
                    left + rankWidth + gap * 2 + flagWidth + matchWidth / 2, y + textOffset + 1, 17);
            g.drawString(new StringBuffer().append(gameStats[i][0]).append("/").append(gameStats[i][1]).toString(),
                    left + rankWidth + gap * 3 + flagWidth + matchWidth + gameWidth / 2, y + textOffset + 1, 17);
            y += rowHeight + gap;
        }
        drawPageArrows(g);
        drawSoftKeys(g, uiLabels[9], uiLabels[5]);
    }

    /**
     * 联赛结束 - 初始化
     */
    private void initLeagueResult() {
        ranking = loadSlot(25);
        leagueRank = 0;
        // The player's entry is teamRoster.length; its index plus one is the final place.
        for (int i = 0; i < ranking.length; i++) {
            if (ranking[i] == teamRoster.length) {
                leagueRank = i + 1;
                break;
            }
        }
        StringBuffer buffer = new StringBuffer();
        switch (gameData.grade) {
            case 0: {
                buffer.append("\u4e1a\u4f59\u7ea7\u8054\u8d5b\u7ed3\u675f/\u60a8\u7684\u6392\u540d\u4e3a\u7b2c ");
                buffer.append(leagueRank);
                buffer.append(" \u540d\u3002/");
                if (leagueRank < 3) {
                    buffer.append("\u606d\u559c\u60a8\u6210\u529f\u664b\u7ea7\uff01");
                    break;
                }
                if (leagueRank == 3) {
                    buffer.append("\u5f88\u9057\u61be\uff0c\u60a8\u672a\u80fd\u664b\u7ea7\u3002");
                    break;
                }
                buffer.append("\u5f88\u9057\u61be\uff0c\u60a8\u672a\u80fd\u664b\u7ea7\uff0c\u9700\u91cd\u65b0\u8fdb\u884c\u4e1a\u4f59\u7ea7\u8054\u8d5b\u3002");
                break;
            }
            case 1: {
                buffer.append("\u804c\u4e1a\u7ea7\u8054\u8d5b\u7ed3\u675f/\u60a8\u7684\u6392\u540d\u4e3a\u7b2c ");
                buffer.append(leagueRank);
                buffer.append(" \u540d\u3002/");
                buffer.append("\u8fdb\u5165\u9526\u6807\u8d5b\uff0c\u9526\u6807\u8d5b\u4e3a\u6dd8\u6c70\u8d5b\u3002");
                break;
            }
            case 2: {
                buffer.append("\u4e13\u5bb6\u7ea7\u8054\u8d5b\u7ed3\u675f/\u60a8\u7684\u6392\u540d\u4e3a\u7b2c ");
                buffer.append(leagueRank);
                buffer.append(" \u540d\u3002/");
                buffer.append("\u8fdb\u5165\u9526\u6807\u8d5b\uff0c\u9526\u6807\u8d5b\u4e3a\u6dd8\u6c70\u8d5b\u3002");
                break;
            }
            default:
                break;
        }
        menuItems = GraphicsUtil.wrapText(buffer.toString(), 200);
        // Music plays when the player moves on: top two at grade 0, first place at other grades.
        if (gameData.grade == 0) {
            if (ranking[0] == teamRoster.length || ranking[1] == teamRoster.length) {
                GameCanvas.playMusic((byte) 0, 1);
            }
        } else if (ranking[0] == teamRoster.length) {
            GameCanvas.playMusic((byte) 0, 1);
        }
        trophyFrame = 0;
    }

    /**
     * 联赛结束 - 处理输入
     */
    private void handleLeagueResultInput() {
        // Acts only in the league level slot.
        if (gameData.getLevelSlot() != 1) {
            return;
        }
        if (isSelectPressed()) {
            // A first place records grade + 1 in the league honour.
            if (ranking[0] == teamRoster.length) {
                updateHonors(0, gameData.grade + 1);
            }
            if (gameData.grade == 0) {
                // At grade 0, places 1 and 2 promote to the next grade's training intro, and other
                // places replay the league from round 0. The standings are then cleared.
                if (leagueRank < 3) {
                    gameData.grade++;
                    GameScreen.level = 0;
                    setPhase(0);
                    gameData.setScreen(34);
                } else {
                    currentOpponent = 0;
                    saveProgress();
                    GameScreen.level = 1;
                    gameData.setScreen(41);
                }
                clearRanking();
            } else {
                // Higher grades keep slot 25 as the seeding for the knockout bracket.
                GameScreen.level++;
                setPhase(4);
                gameData.setScreen(44);
            }
            saveSlot(13, new byte[]{GameScreen.phase, gameData.grade, GameScreen.level});
            // The league records in slots 24, 10 and 16 to 19 are emptied on both paths.
            clearLeagueSlots();
        } else if (isBackPressed()) {
            ranking = null;
            gameData.setScreen(11);
        }
    }

    /**
     * 清空联赛的战绩存档
     */
    private void clearLeagueSlots() {
        byte[] empty = new byte[0];
        saveSlot(24, empty);
        saveSlot(10, empty);
        saveSlot(16, empty);
        saveSlot(17, empty);
        saveSlot(18, empty);
        saveSlot(19, empty);
    }

    private void clearRanking() {
        ranking = null;
        saveSlot(25, new byte[0]);
    }

    private void handleLeagueResultTick() {
        trophyFrame++;
        gameData.dirty = true;
    }

    /**
     * 联赛结束 - 绘制，前三名显示领奖台
     */
    private void drawLeagueResult(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        int offsetY = 14;
        // Places 1 to 3 show the podium with the player's spot animated; other places show the
        // text alone.
        if (leagueRank < 4) {
            renderer.draw(g, 53, 0, trophyFrame, centerX, centerY + offsetY);
            for (int i = 0; i < 3; i++) {
                renderer.draw(g, 52, i, i == leagueRank - 1 ? (int) trophyFrame : 0, podiumPositions[i][0],
                        podiumPositions[i][1] + offsetY);
            }
            g.setColor(0xFF0000);
            for (int i = 0; i < menuItems.length; i++) {
                g.drawString(menuItems[i], centerX, 5 + lineHeight * i, 17);
            }
        } else {
            g.setColor(0xFFFF00);
            g.drawString(menuItems[0], centerX, 15, 17);
            int count = menuItems.length;
            int rowHeight = lineHeight + 5;
            int y = (screenHeight - rowHeight * (count - 1)) / 2;
            int x = (screenWidth - 200) / 2;
            g.setColor(0xFF0000);
            for (int i = 1; i < count; i++) {
                g.drawString(menuItems[i], x, y + 3, 20);
                y += rowHeight;
            }
        }
        drawSoftKeys(g, uiLabels[7], uiLabels[5]);
    }

    /**
     * 锦标赛对阵图 - 初始化，按轮次扩展对阵表
     */
    private void initRound() {
        ranking = loadSlot(25);
        int size = 8;
        // The bracket grows by the winners that simulateBracket appends: 8 entries in round 0, 12
        // after round 1 and 14 after round 2. A shorter stored array is padded with zeros.
        if (currentOpponent == 1) {
            size = 12;
        } else if (currentOpponent == 2) {
            size = 14;
        }
        if (ranking.length != size) {
            byte[] grown = new byte[size];
            System.arraycopy(ranking, 0, grown, 0, ranking.length);
            ranking = new byte[size];
            System.arraycopy(grown, 0, ranking, 0, size);
        }
        teamRoster = getLevelData();
        setPhase(4);
        tickCount = 0;
    }

    private void handleCredits() {
        if (isSelectPressed()) {
            // Select waits until this round's reveal is done (more than currentOpponent × 10
            // ticks), then shows the match banner from tick 25. drawRound opens the match at tick
            // 35.
            if (!animating && tickCount > currentOpponent * 10) {
                animating = true;
                tickCount = 25;
            }
        } else if (isBackPressed()) {
            ranking = null;
            gameData.setScreen(11);
        }
    }

    private void advanceBracketTimer() {
        tickCount++;
        gameData.dirty = true;
    }

    /**
     * 锦标赛对阵图 - 绘制
     */
    private void drawRound(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        drawSoftKeys(g, uiLabels[8], uiLabels[5]);
        // Nodes, lines and stems appear over time. In round 1 the second-round nodes show after 10
        // ticks; in round 2 the final pair shows after 20.
        int nodes = currentOpponent == 2 ? 12 : 8;
        if (currentOpponent == 1 && tickCount > 10) {
            nodes = 12;
        } else if (currentOpponent == 2 && tickCount > 20) {
            nodes = bracketPositions.length;
        }
        byte player = GameScreen.unitStats[0][0];
        int playerSlot = 0;
        for (int i = 0; i < nodes; i++) {
            byte entry = ranking[bracketSlot(i)];
            // Entry 7 marks the player.
            boolean isPlayer = entry == 7;
            if (isPlayer) {
                playerSlot = i;
            }
            // The player's node is highlighted only among the current round's slots. The lower
            // bound currentOpponent × (10 - 2 × currentOpponent) is 0, 8 and 12 for rounds 0, 1
            // and 2.
            drawBracketNode(g, 0, bracketPositions[i][0], bracketPositions[i][1], false,
                    isPlayer & i >= currentOpponent * (10 - currentOpponent * 2));
            drawBracketNode(g, isPlayer ? player : teamRoster[entry], bracketPositions[i][0],
                    bracketPositions[i][1], true, isPlayer);
        }
        int lineEnd = currentOpponent == 2 ? bracketPositions.length : 9;
        if (currentOpponent == 1 && tickCount > 10) {
            lineEnd = bracketPositions.length;
        } else if (currentOpponent == 2 && tickCount > 20) {
            lineEnd = bracketPositions.length;
        }
        // One connector per pair of nodes. Pairs 0, 2 and 8 open downward and the rest upward, and
        // each connector's width is the spacing within its pair.
        for (int i = 0; i < lineEnd - 2; i += 2) {
            int offset = -10;
            boolean up = true;
            if (i == 0 || i == 2 || i == 8) {
                offset = 10;
                up = false;
            }
            int width = i < 8 ? bracketPositions[1][0] - bracketPositions[0][0] : bracketPositions[9][0] - bracketPositions[8][0];
            drawBracketLine(g, bracketPositions[i][0], bracketPositions[i][1] + offset, width, up);
        }
        int stems = currentOpponent == 2 ? 4 : 0;
        if (currentOpponent == 1 && tickCount > 5) {
            stems = 4;
        } else if (currentOpponent == 2 && tickCount > 15) {
            stems = bracketLinks.length;
        }
        for (int i = 0; i < stems; i++) {
            drawBracketStem(g, bracketPositions[bracketLinks[i]][0],
                    bracketPositions[bracketLinks[i]][1] + (i != 0 && i != 1 && i != 4 ? 10 : -10),
                    i != 4 && i != 5 ? 23 : 34, i == 0 || i == 1 || i == 4);
        }
        if (animating) {
            int bannerY = centerY - renderer.getBounds(47, 1, 0)[3] / 2;
            drawSoftKeyBar(g, bannerY);
            renderer.draw(g, 55, 0, player, 39, bannerY);
            // 对手是同一组中的另一方
            if (playerSlot % 2 == 0) {
                playerSlot++;
            } else {
                playerSlot--;
            }
            // opponentId feeds setupOpponent for the coming match.
            opponentId = teamRoster[ranking[bracketSlot(playerSlot)]];
            renderer.draw(g, 55, 0, opponentId, 185, bannerY);
            g.setColor(0x444444);
            g.fillRect(165, bannerY + 15, 40, 20);
            g.fillRect(19, bannerY + 15, 40, 20);
            drawPlayerName(g, player, 39, bannerY);
            drawPlayerName(g, opponentId, 185, bannerY);
            if (tickCount >= 35) {
                gameData.setScreen(36);
                animating = false;
            }
        }
    }

    /**
     * 首轮的位置按对阵顺序映射
     */
    private int bracketSlot(int i) {
        // First-round positions go through bracketOrder; later positions index ranking directly.
        return i < 8 ? bracketOrder[i] : i;
    }

    /**
     * 绘制对阵横幅
     */
    private void drawSoftKeyBar(Graphics g, int y) {
        renderer.draw(g, 47, 0, 0, centerX, y);
        renderer.draw(g, 64, 0, 0, centerX, y);
    }

    /**
     * 锦标赛结束 - 初始化
     */
    private void initMasterResult() {
        matchResult = loadSlot(26)[0];
        StringBuffer buffer = new StringBuffer();
        if (gameData.grade == 2) {
            buffer.append("\u4e13\u5bb6\u7ea7\u9526\u6807\u8d5b\u7ed3\u675f/");
            if (matchResult == 0) {
                buffer.append("\u60a8\u83b7\u5f97\u4e86\u51a0\u519b\uff01/");
                buffer.append("\u5373\u5c06\u8fdb\u5165\u5927\u5e08\u8d5b\u3002");
            } else {
                buffer.append("\u60a8\u672a\u80fd\u83b7\u5f97\u51a0\u519b\u3002/");
                buffer.append("\u5373\u5c06\u8fdb\u5165\u5927\u5e08\u8d5b\uff0c\u8054\u8d5b\u51a0\u519b\u5c06\u63a5\u53d7\u5176\u4ed6\u5bf9\u624b\u7684\u6311\u6218\u3002");
            }
        } else {
            buffer.append("\u804c\u4e1a\u7ea7\u9526\u6807\u8d5b\u7ed3\u675f/");
            buffer.append(matchResult == 0
                    ? "\u60a8\u83b7\u5f97\u4e86\u51a0\u519b\uff01/\u606d\u559c\u60a8\u6210\u529f\u664b\u7ea7\uff01"
                    : "\u5f88\u9057\u61be\uff0c\u60a8\u672a\u80fd\u83b7\u5f97\u51a0\u519b\uff0c\u9700\u91cd\u65b0\u8fdb\u884c\u804c\u4e1a\u7ea7\u8054\u8d5b\u3002");
        }
        menuItems = GraphicsUtil.wrapText(buffer.toString(), 200);
        // Music plays on a tournament win.
        if (matchResult == 0) {
            GameCanvas.playMusic((byte) 0, 1);
        }
        trophyFrame = 0;
    }

    /**
     * 锦标赛结束 - 处理输入
     */
    private void handleMasterResult() {
        if (isSelectPressed()) {
            // A win records grade + 1 in the tournament honour.
            if (matchResult == 0) {
                updateHonors(1, gameData.grade + 1);
            }
            // Grade 2 moves to the masters ladder with the league order and clears the stored
            // match result. Grade 1 promotes on a win or replays the league on a loss.
            if (gameData.grade == 2) {
                trimRanking();
                currentOpponent = 0;
                saveProgress();
                GameScreen.level++;
                setPhase(4);
                gameData.setScreen(46);
                clearResult();
            } else {
                if (matchResult == 0) {
                    gameData.grade++;
                    GameScreen.level = 0;
                    currentOpponent = 0;
                    saveProgress();
                    setPhase(0);
                    gameData.setScreen(34);
                } else {
                    clearRanking();
                    GameScreen.level = 1;
                    currentOpponent = 0;
                    saveProgress();
                    setPhase(4);
                    gameData.setScreen(41);
                }
                clearRanking();
            }
            // The new phase, grade and level are saved to slot 13 on every select path.
            byte[] state = new byte[3];
            state[0] = GameScreen.phase;
            state[1] = gameData.grade;
            state[2] = GameScreen.level;
            saveSlot(13, state);
        } else if (isBackPressed()) {
            ranking = null;
            gameData.setScreen(11);
        }
    }

    private void advanceMasterTimer() {
        trophyFrame++;
        gameData.dirty = true;
    }

    /**
     * 锦标赛结束 - 绘制
     */
    private void drawMasterResult(Graphics g) {
        int offsetY = 14;
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        if (matchResult == 0) {
            renderer.draw(g, 53, 0, trophyFrame, centerX, centerY + offsetY);
            for (int i = 0; i < 3; i++) {
                // Podium rows 3 to 5 of set 52, with the winner's spot animated.
                renderer.draw(g, 52, i + 3, i == 0 ? (int) trophyFrame : 0, podiumPositions[i][0], podiumPositions[i][1] + offsetY);
            }
            g.setColor(0xFF0000);
            for (int i = 0; i < menuItems.length; i++) {
                g.drawString(menuItems[i], centerX, 5 + lineHeight * i, 17);
            }
        } else {
            g.setColor(0xFFFF00);
            g.drawString(menuItems[0], centerX, 15, 17);
            int count = menuItems.length;
            int rowHeight = lineHeight + 6;
            int y = (screenHeight - rowHeight * (count - 1)) / 2;
            int x = (screenWidth - 200) / 2;
            g.setColor(0xFF0000);
            for (int i = 1; i < count; i++) {
                g.drawString(menuItems[i], x, y + 3, 20);
                y += rowHeight;
            }
        }
        drawSoftKeys(g, uiLabels[7], uiLabels[5]);
    }

    /**
     * 大师赛挑战阶梯 - 初始化
     */
    private void initGroup() {
        // The ladder is read from slot 25 only when it is not already in memory. Phase 4 and the
        // current challenger are saved.
        if (ranking == null) {
            ranking = loadSlot(25);
        }
        teamRoster = getLevelData();
        setPhase(4);
        saveProgress();
        tickCount = 0;
    }

    /**
     * 大师赛挑战阶梯 - 处理输入
     */
    private void handleGroupPlay() {
        if (isSelectPressed()) {
            if (!animating && tickCount > 6) {
                animating = true;
                tickCount = 10;
                // The challenger is ladder place currentOpponent + 1, and the champion is place 0.
                // When the player is the challenger, the opponent is the champion.
                opponentId = teamRoster[ranking[ranking[currentOpponent + 1] == teamRoster.length ? 0 : currentOpponent + 1]];
            }
        } else if (isBackPressed()) {
            ranking = null;
            gameData.setScreen(11);
        }
    }

    /**
     * 按双方能力总和的比例模拟擂主与挑战者的比赛
     */
    private void simulateMatch() {
        byte champion = teamRoster[ranking[0]];
        byte[] championStats = GameScreen.abilityPresets[champion];
        byte[] challengerStats = GameScreen.abilityPresets[opponentId];
        int championSum = championStats[0] + championStats[1] + championStats[2];
        int challengerSum = challengerStats[0] + challengerStats[1] + challengerStats[2];
        // The champion's chance is its share of the two ability sums: 120 against 80 passes 120 ×
        // 100 / 200 = 60 to Rally.rollChance.
        boolean championWins = Rally.rollChance(Rally.randomPercent(),
                championSum * 100 / (championSum + challengerSum));
        // Slot 27 holds the winner's ladder place, taken before currentOpponent moves.
        saveSlot(27, new byte[]{championWins ? (byte) 0 : (byte) (currentOpponent + 1)});
        // A champion win moves on to the next challenger; a challenger win resets the position to
        // 0.
        if (championWins) {
            currentOpponent++;
        } else {
            currentOpponent = 0;
        }
        saveProgress();
    }

    private void advanceCounterZ() {
        tickCount++;
        gameData.dirty = true;
    }

    /**
     * 大师赛挑战阶梯 - 绘制
     */
    private void drawGroupPlay(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        drawSoftKeys(g, uiLabels[8], uiLabels[5]);
        int[] node = renderer.getBounds(54, 0, 0);
        int half = (ladderPositions[1][0] - ladderPositions[0][0] - node[2]) / 2;
        g.setColor(0x00FF00);
        int startX = ladderPositions[0][0] + node[2] / 2;
        int lineX = startX + half;
        int startY = ladderPositions[0][1];
        g.drawLine(startX, startY, lineX, startY);
        g.drawLine(lineX, ladderPositions[1][1], lineX, ladderPositions[7][1]);
        int count = ladderPositions.length;
        byte player = GameScreen.unitStats[0][0];
        for (int i = 0; i < count; i++) {
            int y = ladderPositions[i][1];
            // Connectors run to every challenger already faced, and to the next one after 5 ticks.
            if (i > 0 && (i < currentOpponent + 1 || i == currentOpponent + 1 && tickCount > 5)) {
                g.drawLine(lineX, y, lineX + half, y);
            }
            // Entry 7 marks the player.
            boolean isPlayer = ranking[i] == 7;
            byte entry = isPlayer ? player : teamRoster[ranking[i]];
            drawLadderNode(g, 0, ladderPositions[i][0], y, false, isPlayer);
            drawLadderNode(g, entry, ladderPositions[i][0], y, true, isPlayer);
        }
        if (animating) {
            int bannerY = centerY - renderer.getBounds(47, 1, 0)[3] / 2;
            drawSoftKeyBar(g, bannerY);
            renderer.draw(g, 55, 0, player, 39, bannerY);
            renderer.draw(g, 55, 0, opponentId, 185, bannerY);
            g.setColor(0x444444);
            g.fillRect(165, bannerY + 15, 40, 23);
            g.fillRect(19, bannerY + 15, 40, 23);
            drawPlayerName(g, player, 39, bannerY);
            drawPlayerName(g, opponentId, 185, bannerY);
            // After 20 ticks a match without the player is simulated and shows its result (49). A
            // match involving the player is played (36).
            if (tickCount >= 20) {
                int rosterSize = teamRoster.length;
                if (ranking[0] != rosterSize && ranking[currentOpponent + 1] != rosterSize) {
                    simulateMatch();
                    gameData.setScreen(49);
                } else {
                    gameData.setScreen(36);
                }
                animating = false;
            }
        }
    }

    /**
     * 模拟比赛结果界面 - 初始化
     */
    private void initFinal() {
        ranking = loadSlot(25);
        teamRoster = getLevelData();
        setPhase(9);
        // Slot 27 holds the winner's ladder place from simulateMatch. Phase 9 reopens this screen
        // on reload.
        finalIndex = loadSlot(27)[0];
    }

    private void handleFinal() {
        if (isSelectPressed()) {
            // If the champion held, the ladder continues; if a challenger won, the masters end.
            if (finalIndex == 0) {
                gameData.setScreen(46);
            } else {
                gameData.setScreen(47);
            }
        }
    }

    private void updateFinal() {
        gameData.dirty = true;
    }

    private void drawFinal(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        // Shows the winner's icon by its ladder place.
        renderer.draw(g, 55, 0, teamRoster[ranking[finalIndex]], centerX, centerY);
        g.setColor(0xFFFF00);
        g.drawString(resultLabels[2], centerX, screenHeight * 3 / 5, 17);
        drawSoftKeys(g, uiLabels[7], null);
    }

    /**
     * 大师赛结束 - 初始化，判断是否成为三冠王
     */
    private void initMasterEnd() {
        matchResult = loadSlot(26)[0];
        StringBuffer buffer = new StringBuffer();
        buffer.append("\u4e13\u5bb6\u7ea7\u5927\u5e08\u8d5b\u7ed3\u675f/");
        if (matchResult == 0) {
            // A win stores 3 in the masters honour. The grand slam needs all three honours at 3,
            // meaning league, tournament and masters each won at grade 2.
            updateHonors(2, 3);
            buffer.append("\u60a8\u83b7\u5f97\u4e86\u51a0\u519b\uff01/");
            GameCanvas.playMusic((byte) 0, 1);
        } else {
            buffer.append("\u60a8\u672a\u80fd\u83b7\u5f97\u51a0\u519b\u3002/");
        }
        byte[] honors = loadSlot(20);
        grandSlam = honors[0] == 3 && honors[1] == 3 && honors[2] == 3;
        if (grandSlam) {
            buffer.append("\u606d\u559c\u60a8\u6210\u4e3a\u4e13\u5bb6\u7ea7\u4e09\u51a0\u738b\uff01");
        } else {
            buffer.append("\u5f88\u9057\u61be\uff0c\u60a8\u672a\u80fd\u6210\u4e3a\u4e13\u5bb6\u7ea7\u4e09\u51a0\u738b\uff0c\u9700\u91cd\u65b0\u8fdb\u884c\u4e13\u5bb6\u7ea7\u8054\u8d5b\u3002");
        }
        menuItems = GraphicsUtil.wrapText(buffer.toString(), 200);
        trophyFrame = 0;
        // Phase 8 reopens this screen on reload.
        setPhase(8);
    }

    /**
     * 大师赛结束 - 处理输入
     */
    private void handleMasterEnd() {
        if (isSelectPressed()) {
            // Without the grand slam, the expert league restarts at level 1. With it the credits
            // play, and leaving them resets the career because actionId is not 6.
            if (!grandSlam) {
                GameScreen.level = 1;
                setPhase(4);
                gameData.setScreen(41);
            } else {
                gameData.setScreen(48);
            }
            clearRanking();
            currentOpponent = 0;
            saveProgress();
            byte[] state = new byte[3];
            state[0] = GameScreen.phase;
            state[1] = gameData.grade;
            state[2] = GameScreen.level;
            saveSlot(13, state);
        } else if (isBackPressed()) {
            ranking = null;
            gameData.setScreen(11);
        }
    }

    private void advanceCounterK() {
        trophyFrame++;
        gameData.dirty = true;
    }

    /**
     * 大师赛结束 - 绘制
     */
    private void drawMasterLoop(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        int offsetY = 14;
        if (matchResult == 0) {
            renderer.draw(g, 53, 0, trophyFrame, centerX, centerY + offsetY);
            for (int i = 0; i < 3; i++) {
                renderer.draw(g, 52, i + 6, i == 0 ? (int) trophyFrame : 0, podiumPositions[i][0], podiumPositions[i][1] + offsetY);
            }
            g.setColor(0xFF0000);
            for (int i = 0; i < menuItems.length; i++) {
                g.drawString(menuItems[i], centerX, 5 + lineHeight * i, 17);
            }
        } else {
            g.setColor(0xFFFF00);
            g.drawString(menuItems[0], centerX, 15, 17);
            int count = menuItems.length;
            int rowHeight = lineHeight + 6;
            int y = (screenHeight - rowHeight * (count - 1)) / 2;
            int x = (screenWidth - 200) / 2;
            g.setColor(0xFF0000);
            for (int i = 1; i < count; i++) {
                g.drawString(menuItems[i], x, y + 3, 20);
                y += rowHeight;
            }
        }
        drawSoftKeys(g, uiLabels[7], uiLabels[5]);
    }

    /**
     * 制作人员名单 - 初始化
     */
    private void initCredits() {
        menuItems = GraphicsUtil.wrapText("\u706b\u7206\u4e52\u4e53//\u661f\u706b\u5de5\u4f5c\u5ba4//\u5ba2\u670d\u7535\u8bdd:5550100//\u5ba2\u670d\u90ae\u7bb1:help@studio.example",
                200);
        // Scrolling starts a third of a screen below the final baseline.
        scrollY = -screenHeight / 3;
        creditsDone = false;
        GameCanvas.playMusicLoop((byte) 3);
    }

    private void handleSemiWin() {
        // After the end card, back leaves once scrollY has passed 5. Before it, select skips the
        // scroll after about ten paints, once scrollY drops below -height / 3 - 20.
        if (creditsDone) {
            if (isBackPressed() && scrollY > 5) {
                leaveCredits();
            }
        } else if (isSelectPressed() && scrollY < -screenHeight / 3 - 20) {
            showEnd();
        }
    }

    private void updateCredits() {
        gameData.dirty = true;
    }

    /**
     * 绘制制作人员名单（向上滚动的文字）
     */
    private void drawCredits(Graphics g) {
        renderer.draw(g, 48, 0, 0, centerX, centerY);
        String leftKey = null;
        String rightKey = null;
        if (creditsDone) {
            g.setColor(0xFFFF00);
            g.drawString(menuItems[0], centerX, centerY - lineHeight / 2, 17);
            // The end card leaves by itself after scrollY passes 20.
            scrollY++;
            if (scrollY > 20) {
                leaveCredits();
            }
            // The right key uses uiLabels[5] when the credits were opened from the main menu
            // (actionId 6), otherwise uiLabels[4].
            rightKey = uiLabels[actionId == 6 ? 5 : 4];
        } else {
            int count = menuItems.length;
            int margin = screenHeight / 10;
            int baseY = screenHeight - margin;
            // Visible range: line i sits at baseY + i × lineHeight + scrollY and is clipped to the
            // band between the margins. With height 320, margin 32, lineHeight 16 and scrollY
            // -400, first = (64 - 320 + 400) / 16 = 9, and that line's y is 32, the top of the
            // band.
            int first = (margin * 2 - screenHeight - scrollY) / lineHeight;
            int last = -scrollY / lineHeight;
            if (first < 0) {
                first = 0;
            }
            if (last > count - 1) {
                last = count - 1;
            }
            g.setClip(0, margin, screenWidth, screenHeight - margin * 2);
            g.setColor(8378363);
            for (int i = first; i <= last; i++) {
                g.drawString(menuItems[i], centerX, baseY + i * lineHeight + scrollY, 17);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Once the last line is a full line above the band, the end card replaces the text.
            if (baseY + (count - 1) * lineHeight + scrollY < margin - lineHeight) {
                showEnd();
            }
            scrollY -= 2;
            leftKey = uiLabels[7];
        }
        drawSoftKeys(g, leftKey, rightKey);
    }

    /**
     * 离开名单：从主菜单进入时返回，否则通关后重置职业进度
     */
    private void leaveCredits() {
        if (actionId == 6) {
            gameData.setScreen(11);
            actionId = 0;
        } else {
            resetCareer();
        }
    }

    private void showEnd() {
        menuItems = new String[]{"\u5b8c"};
        creditsDone = true;
        scrollY = 0;
    }

    private void resetCareer() {
        // Clears the career state in memory and in slots 8 to 27, then returns to the main menu.
        menuItems = null;
        GameScreen.phase = 0;
        gameData.grade = 0;
        GameScreen.level = 0;
        currentOpponent = 0;
        clearRankData();
        gameData.setScreen(11);
    }

    /**
     * 比赛结束后按模式记录成绩，并决定下一个界面
     */
    public void advanceGame(boolean newMatch) {
        // A career match reads its result from slot 26.
        if (GameScreen.phase == 1) {
            byte[] result = loadSlot(26);
            if (!isEmptyData(result)) {
                matchResult = result[0];
            }
        }
        // Tutorial or plain matches return to help when started from there (actionId 1), otherwise
        // to the main menu.
        if (gameMode == 0) {
            if (actionId == 1) {
                GameScreen.pendingState = 18;
            } else {
                GameScreen.pendingState = 11;
            }
        } else if (gameMode == 1) {
            switch (gameData.getLevelSlot()) {
                case 0:
                    finishTraining();
                    break;
                case 1:
                    finishLeagueRound();
                    break;
                case 2:
                    finishKnockoutRound();
                    break;
                case 3:
                    finishGroupRound();
                    break;
                default:
                    break;
            }
        } else if (gameMode == 2) {
            // Quick matches insert the score into slot 5 and return to the quick post-match menu.
            GameScreen.pendingState = 25;
            ensureRecord(5);
        } else if (gameMode == 3) {
            // Coming from the challenge result menu or the match screen 33 returns to the
            // challenge menu without recording a score.
            if (gameData.screenId == 31 || gameData.screenId == 33) {
                GameScreen.pendingState = 15;
            } else {
                boolean recordScore = false;
                switch (challengeMode) {
                    case 1:
                        // A one-shot win raises the level and reopens screen 33 with the next
                        // opponent. A loss, or any endless result, records the score in slot 6 or
                        // 7 and shows the challenge post-match menu.
                        if (matchResult == 0) {
                            GameScreen.pendingState = 33;
                            gameData.grade++;
                            break;
                        }
                        recordScore = true;
                        break;
                    case 2:
                        recordScore = true;
                        break;
                    default:
                        break;
                }
                if (recordScore) {
                    GameScreen.pendingState = 31;
                    if (challengeMode == 1) {
                        ensureRecord(6);
                    } else if (challengeMode == 2) {
                        ensureRecord(7);
                    }
                }
            }
        }
        // true goes through the loading screen. false returns directly to pendingState.
        if (newMatch) {
            gameData.setScreen(60);
            gameData.startWorker();
        } else {
            gameData.setScreen(GameScreen.pendingState);
        }
    }

    /**
     * 训练赛结束：获胜时减少剩余次数并加技能点
     */
    private void finishTraining() {
        // Coming from the league info screen means training is over, so the map comes next. Any
        // other result shows screen 38.
        if (gameData.screenId == 40) {
            GameScreen.pendingState = 41;
        } else {
            if (matchResult == 0) {
                // A win spends one run. An exhausted item moves the cursor on, except the last
                // item, which keeps it there for isLastTraining. Counts {2, 2, 1}: two wins on
                // item 0 give {0, 2, 1} with the cursor on item 1.
                teamRoster[currentOpponent]--;
                if (teamRoster[currentOpponent] == 0 && currentOpponent < teamRoster.length - 1) {
                    currentOpponent++;
                    saveProgress();
                }
                setRoster(teamRoster);
                addSkillPoints();
            }
            GameScreen.pendingState = 38;
        }
    }

    private void finishLeagueRound() {
        // The other pairs of the round are simulated first, with currentOpponent as the round
        // index, before it advances.
        simulateRound();
        if (matchResult == 0) {
            addSkillPoints();
        }
        currentOpponent++;
        GameScreen.pendingState = 42;
    }

    private void updateMisc() {
        gameData.dirty = true;
    }

    /**
     * 模拟本轮联赛中其他选手之间的比赛
     */
    private void simulateRound() {
        // Each round lists the pairs among the opponents who do not face the player, and the one
        // missing is currentOpponent. In round 1 of the five-opponent schedule, pairs {0, 3} and
        // {2, 4} leave opponent 1 for the player.
        byte[][] pairs = gameData.grade > 0 ? schedule7[currentOpponent] : schedule5[currentOpponent];
        byte[] points = loadSlot(18);
        byte[] played = loadSlot(17);
        byte[] won = loadSlot(19);
        int matches = teamRoster.length / 2;
        for (int i = 0; i < matches; i++) {
            byte[] pair = pairs[i];
            byte first = teamRoster[pair[0]];
            byte second = teamRoster[pair[1]];
            byte[] firstStats = GameScreen.abilityPresets[first];
            byte[] secondStats = GameScreen.abilityPresets[second];
            int firstSum = firstStats[0] + firstStats[1] + firstStats[2];
            int secondSum = secondStats[0] + secondStats[1] + secondStats[2];
            // The first player's win chance is its share of the two ability sums.
            boolean firstWins = Rally.rollChance(Rally.randomPercent(), firstSum * 100 / (firstSum + secondSum));
            // With count 11 a match is won 3 games to 0, 1 or 2; otherwise 2 games to 0 or 1.
            // Example: the first wins 3-1, so it gains a point, both record 4 games played, and
            // their games won rise by 3 and 1.
            boolean longGame = GameScreen.count == 11;
            byte loserGames = (byte) gameData.randomRange(0L, longGame ? 2L : 1L);
            points[pair[firstWins ? 0 : 1]]++;
            byte winnerGames = (byte) (longGame ? 3 : 2);
            played[pair[0]] += winnerGames + loserGames;
            played[pair[1]] += winnerGames + loserGames;
            won[pair[0]] += firstWins ? winnerGames : loserGames;
            won[pair[1]] += !firstWins ? winnerGames : loserGames;
        }
        saveSlot(17, played);
        saveSlot(18, points);
        saveSlot(19, won);
    }

    private void finishKnockoutRound() {
        // A win advances the round, adds skill points and simulates the other matches; a loss
        // leaves the round unchanged. The result screen 38 follows either way.
        if (matchResult == 0) {
            tickCount = currentOpponent * 10;
            currentOpponent++;
            addSkillPoints();
            simulateBracket();
        }
        saveProgress();
        GameScreen.pendingState = 38;
    }

    /**
     * 模拟锦标赛本轮其他场次，晋级者追加到对阵表（7 表示玩家）
     */
    private void simulateBracket() {
        byte[] bracket = loadSlot(25);
        // After the first win, the four first-round pairs (taken through bracketOrder) produce
        // winners at 8 to 11. After the second, the two pairs at 8 to 11 produce winners at 12 and
        // 13. The player's pair records 7, since this runs only after a win.
        int start = currentOpponent == 2 ? 8 : 0;
        int end = currentOpponent == 2 ? 12 : 8;
        byte[] pair = new byte[2];
        byte[] winners = new byte[(end - start) / 2];
        for (int i = start; i < end; i += 2) {
            pair[0] = bracket[i < 8 ? bracketOrder[i] : i];
            pair[1] = bracket[i < 8 ? bracketOrder[i + 1] : i + 1];
            int index = (i - start) / 2;
            if (pair[0] != 7 && pair[1] != 7) {
                byte first = teamRoster[pair[0]];
                byte second = teamRoster[pair[1]];
                byte[] firstStats = GameScreen.abilityPresets[first];
                byte[] secondStats = GameScreen.abilityPresets[second];
                int firstSum = firstStats[0] + firstStats[1] + firstStats[2];
                int secondSum = secondStats[0] + secondStats[1] + secondStats[2];
                winners[index] = pair[Rally.rollChance(Rally.randomPercent(),
                        firstSum * 100 / (firstSum + secondSum)) ? 0 : 1];
            } else {
                winners[index] = 7;
            }
        }
        ranking = new byte[bracket.length + winners.length];
        System.arraycopy(bracket, 0, ranking, 0, bracket.length);
        System.arraycopy(winners, 0, ranking, bracket.length, winners.length);
        saveSlot(25, ranking);
    }

    private void finishGroupRound() {
        // A match resumed from a save skips screen 46, so the ladder is read here when missing.
        if (ranking == null) {
            ranking = loadSlot(25);
        }
        if (matchResult == 0 && ranking[0] == teamRoster.length && currentOpponent < 6) {
            currentOpponent++;
            GameScreen.pendingState = 46;
            return;
        }
        currentOpponent = 0;
        GameScreen.pendingState = 47;
    }

    /**
     * 移动主菜单动画中的球，碰到边缘反弹，第三次反弹后吸附到标志位置
     */
    private void moveBall(int radius, int width, int height) {
        // After three bounces, a ball within radius + 10 of the logo point is snapped onto it
        // before moving, and one within radius + 18 after moving is snapped and ends the intro.
        if (bounceCount == 3 && (ballX - (centerX + 28)) * (ballX - (centerX + 28))
                + (ballY - (centerY - 14)) * (ballY - (centerY - 14)) < (radius + 10) * (radius + 10)) {
            ballX = centerX + 28;
            ballY = centerY - 14;
        }
        ballX += ballVX;
        ballY += ballVY;
        // Edges reflect the position. With width 240 and radius 2, a ball at x 250 becomes -250 +
        // 2 × 238 = 226, and its horizontal speed flips.
        if (ballX + radius < 0) {
            speedUpBall();
            ballX = -ballX + 2 * radius;
            ballVX = -ballVX;
        } else if (ballX + radius > width) {
            speedUpBall();
            ballX = -ballX + 2 * (width - radius);
            ballVX = -ballVX;
        }
        if (ballY + radius < 0) {
            speedUpBall();
            ballY = -ballY + 2 * radius;
            ballVY = -ballVY;
        } else if (ballY + radius > height) {
            speedUpBall();
            ballY = -ballY + 2 * (height - radius);
            ballVY = -ballVY;
        }
        if (bounceCount == 3 && (ballX - (centerX + 28)) * (ballX - (centerX + 28))
                + (ballY - (centerY - 14)) * (ballY - (centerY - 14)) < (radius + 18) * (radius + 18)) {
            ballX = centerX + 28;
            ballY = centerY - 14;
            introDone = true;
        }
    }

    /**
     * 每次反弹改变球的速度
     */
    private void speedUpBall() {
        // The first three bounces set new speeds while keeping each sign. From the fourth bounce
        // on, the speeds stay as they are.
        switch (bounceCount) {
            case 0:
                ballVX = ballVX > 0 ? 20 : -20;
                ballVY = ballVY > 0 ? 60 : -60;
                bounceCount++;
                break;
            case 1:
                ballVX = ballVX > 0 ? 50 : -50;
                ballVY = ballVY > 0 ? 40 : -40;
                bounceCount++;
                break;
            case 2:
                ballVX = ballVX > 0 ? 30 : -30;
                ballVY = ballVY > 0 ? 60 : -60;
                bounceCount++;
                break;
            default:
                break;
        }
    }

    private void drawBracketNode(Graphics g, int player, int x, int y, boolean showPlayer, boolean highlight) {
        // With showPlayer set, draws the player's icon from set 55. Otherwise it draws set 54,
        // animated by tickCount when highlighted and at frame 0 when not.
        renderer.draw(g, showPlayer ? 55 : 54, 0, showPlayer ? player : highlight ? tickCount : 0, x, y);
    }

    private void drawBracketLine(Graphics g, int x, int y, int width, boolean up) {
        // A three-segment connector joining two nodes, bent 5 px up or down.
        g.setColor(0x00FF00);
        int offset = up ? -5 : 5;
        g.drawLine(x, y, x, y + offset);
        g.drawLine(x, y + offset, width + x, y + offset);
        g.drawLine(width + x, y + offset, width + x, y);
    }

    private void drawBracketStem(Graphics g, int x, int y, int length, boolean up) {
        g.setColor(0x00FF00);
        g.drawLine(x, y, x, y + (up ? -length : length));
    }

    private void drawLadderNode(Graphics g, int player, int x, int y, boolean showPlayer, boolean highlight) {
        renderer.draw(g, showPlayer ? 55 : 54, 0, showPlayer ? player : highlight ? tickCount : 0, x, y);
    }

    /**
     * 初始化主菜单和进场动画
     */
    private void initMainMenu() {
        // Resets the intro, with the ball starting at (166, 37) and moving (-20, 60) per frame.
        bounceCount = 0;
        animFrame = 0;
        cursorFrame = 0;
        ballX = 166;
        ballY = 37;
        ballVX = -20;
        ballVY = 60;
        if (hasCareer) {
            menuItems = new String[]{"\u65b0\u624b\u6559\u5b66", "\u9009\u9879", "\u5e2e\u52a9", "\u5173\u4e8e"};
        } else {
            menuItems = new String[]{"\u5feb\u901f\u5f00\u59cb", "\u804c\u4e1a\u751f\u6daf", "\u8fc7\u5173\u65a9\u5c06",
                    "\u9009\u9879", "\u5e2e\u52a9", "\u5173\u4e8e"};
        }
        boolean[] zArr = new boolean[menuItems.length];
        for (int i = 0; i < zArr.length; i++) {
            zArr[i] = true;
        }
        int layoutY = centerY + 2;
        // Rows start just below the centre and use the space above the soft-key bar. The shorter
        // menu gets wider spacing.
        menuPositions = GraphicsUtil.layoutSlots(layoutY, screenHeight - renderer.getBounds(47, 1, 0)[3] - layoutY,
                lineHeight + (hasCareer ? 8 : 6), zArr);
    }

    /**
     * 后台线程：有加载请求时预加载精灵资源
     */
    public void run() {
        // preloadSprites runs once, and the loop ends when GameScreen.worker is cleared.
        while (GameScreen.worker != null) {
            preloadSprites();
            GameScreen.worker = null;
        }
    }

    private void preloadSprites() {
        // Reloads sets 65 down to 47 and reports 100 percent progress at the end.
        renderer.setPacing(2, 3);
        renderer.load();
        renderer.clearLoaded();
        for (int i = 65; i >= 47; i--) {
            renderer.preload(i);
        }
        renderer.restoreUnloaded();
        renderer.setProgress(100);
    }

    /**
     * 设置职业阶段、级别和关卡
     */
    public void saveState(int careerPhase, int grade, int stage) {
        // Sets only the static fields. Callers that need the state to survive a reload save slot
        // 13 themselves.
        GameScreen.phase = (byte) careerPhase;
        gameData.grade = (byte) grade;
        GameScreen.level = (byte) stage;
    }

    /**
     * 进入比赛：新比赛先加载，否则重开当前比赛
     */
    private void endMatch(boolean noAdvance) {
        // Clears the shared text so the next screen builds its own, and resets the match scores.
        titleText = null;
        menuItems = null;
        gameData.initGameScores();
        // true creates a new PingPongGame behind the loading screen 60 and returns to 80. false
        // requires gameData.match to exist and restarts it at once.
        if (noAdvance) {
            gameData.setScreen(60);
            GameScreen.pendingState = 80;
            // A new PingPongGame replaces any existing one.
            gameData.match = new PingPongGame();
            gameData.startWorker();
        } else {
            PingPongGame match = gameData.match;
            match.startRound();
            match.initArrays();
            match.showReadyPrompt();
            gameData.setScreen(80);
        }
    }

    /**
     * 绘制左右软键
     */
    public void drawSoftKeys(Graphics g, String left, String right) {
        // A null label hides that key and its background. The keys are drawn from the bottom
        // corners.
        int[] softBar = renderer.getBounds(47, 1, 0);
        if (left != null) {
            renderer.draw(g, 47, 1, 0, 0, screenHeight);
            drawSoftKey(g, left, softBar, true);
        }
        if (right != null) {
            renderer.draw(g, 47, 1, 1, screenWidth, screenHeight);
            drawSoftKey(g, right, softBar, false);
        }
    }

    private void drawSoftKey(Graphics g, String label, int[] softBar, boolean left) {
        g.setColor(0);
        // Each label is centred in half the bar width from its edge and vertically within the bar.
        int x = softBar[2] / 2;
        int y = screenHeight - (softBar[3] + lineHeight) / 2;
        g.drawString(label, left ? x : screenWidth - x, y + 2, 17);
    }

    /**
     * 设置过关斩将类型和游戏模式
     */
    private void setMode(int challenge, int mode) {
        // The main menu passes challenge 0 with mode 2 or 1, and challenge 1 with mode 3 before a
        // challenge type is picked.
        challengeMode = (byte) challenge;
        gameMode = (byte) mode;
    }
}
