/*
 * Plays whole matches on one emulated phone through the Phone helper and checks screen ids, match
 * fields and record slots after each step. The tests run in name order and share the static game
 * handle, so each starts on the screen the one before left. a ends on the results menu, b and c
 * continue the replayed match, d goes back to the main menu, and e and f go through the challenge
 * menu. autoPlay, tryReturn and waitB poll the live match every 50 ms, and g needs no phone state.
 */
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The match jobs on one phone, in this order: the first quick match after launch, match play,
 * pause and the in-match menu in a second quick match, then the two challenge modes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    /**
     * Set only by the first test and reused by all later ones, so running a later test on its own
     * finds it null.
     */
    private static GameScreen game;

    @Test
    public void a_firstQuickMatchNeedsThreeGamesAndRecordsTheScore() throws Exception {
        game = Phone.toMainMenu();
        Phone.fullMenu();
        assertEquals(Arrays.asList("快速开始", "职业生涯", "过关斩将", "选项", "帮助", "关于"), Phone.items());
        Phone.choose(0);
        Phone.waitScreen(13, 5000);
        Phone.choose(0);
        Phone.waitScreen(36, 5000);
        // Left player from cell 0, right player from cell 1, then start.
        Phone.keys('5', '6', '5', '5');
        // Loading the match may take up to 20 seconds; waitScreen fails the test at its timeout.
        Phone.waitScreen(80, 20000);
        assertEquals(0, GameScreen.unitStats[0][0]);
        assertEquals(4, GameScreen.unitStats[1][0]);
        PingPongGame match = game.match;
        assertEquals("slot 4 holds the 11-point rule", 11, Phone.slot(4)[0]);
        // The field is private and read by reflection as a Byte: three games to win out of five.
        assertEquals("best of five on the first match", 3, ((Byte) Phone.field(match, "pointsToWin")).intValue());

        // autoPlay never returns a ball, so points that hinge on a return go to the computer;
        // seven minutes is the budget for the whole match.
        autoPlay(420000);
        Phone.waitScreen(25, 20000);
        byte[] games = match.playerPoints;
        assertEquals("the winner has three games", 3, Math.max(games[0], games[1]));
        assertTrue("the loser has fewer", Math.min(games[0], games[1]) < 3);
        assertEquals(Arrays.asList("重新比赛", "更换球队", "查看排行", "返回菜单"), Phone.items());
        byte[] table = Phone.slot(5);
        assertEquals("six 4-byte rows", 24, table.length);
        assertEquals("本次成绩 is the first row", Rally.points, game.readInt(table, 0));
        byte[] totals = Phone.slot(3);
        assertEquals("matches played", 1, game.readInt(totals, 0));
        // The player is side 0, so a match counts as won only when games[0] reached 3.
        assertEquals("matches won", games[0] == 3 ? 1 : 0, game.readInt(totals, 4));
    }

    @Test
    public void b_readyPromptServeReturnPointsAndServeChange() throws Exception {
        // Item 0 of the results menu starts a second match with the same players.
        Phone.choose(0);
        Phone.waitScreen(80, 20000);
        PingPongGame match = game.match;
        Rally rally = match.rally;
        waitB(5);
        assertEquals("准备好了吗？", Phone.text(match));
        // A second later the phase is still 5, which shows the serve waits for a key.
        Phone.sleep(1000);
        assertEquals("the serve waits for 5", 5, GameData.rallyPhase);
        boolean served = false;
        boolean returned = false;
        boolean changed = false;
        int sinceChange = 0;
        // At most 10 points, leaving early once a serve, a return and a serve change have all been
        // seen.
        for (int point = 0; point < 10 && !(served && returned && changed); point++) {
            waitB(5);
            boolean playerServes = match.serveFirst;
            // A copy is needed because the score array is read again after the point for
            // comparison.
            byte[] before = PingPongGame.gameScores.clone();
            Phone.key('5');
            Phone.waitFor("the serve", 3000, () -> GameData.rallyPhase != 5);
            if (playerServes) {
                Phone.waitFor("the aim sweep", 3000, () -> rally.state == 1);
                Phone.hold('6', 300);
                Phone.waitFor("the serve in play", 5000, () -> GameData.rallyPhase >= 7);
                assertTrue("digit 6 puts side spin on the serve", rally.flightSpin[0] != 0);
                served = true;
            } else {
                // The random aim can pick 0; the computer still serves.
                Phone.waitFor("the computer's aim", 3000, () -> GameData.rallyPhase == 6);
                rally.threshold = 0;
                // The |= keeps the flag true once any return has landed, even if later tries fail.
                returned |= tryReturn(rally);
            }
            waitB(9);
            String result = Phone.text(match);
            byte[] after = PingPongGame.gameScores.clone();
            if (result.equals("重发球！")) {
                assertArrayEquals("a let scores nothing", before, after);
                // A let skips the serve-change count, so it never moves the server.
                continue;
            }
            // Only "玩家1 得分！" credits side 0; any other scoring text credits side 1, whose count
            // must rise by one while side 0 stays put.
            int side = result.equals("玩家1 得分！") ? 0 : 1;
            assertEquals(result, before[side] + 1, after[side]);
            assertEquals(result, before[1 - side], after[1 - side]);
            sinceChange++;
            // A one-element array lets the lambda record that the prompt appeared at any poll
            // before the next ready phase.
            boolean[] shown = {false};
            Phone.waitFor("the next ready prompt", 5000, () -> {
                shown[0] |= "换发球！".equals(Phone.text(match));
                return GameData.rallyPhase == 5;
            });
            // Under the 11-point rule the serve changes after every two points.
            assertEquals("换发球！ after point " + point, sinceChange == 2, shown[0]);
            assertEquals("server after point " + point, sinceChange == 2, match.serveFirst != playerServes);
            if (sinceChange == 2) {
                changed = true;
                sinceChange = 0;
            }
        }
        assertTrue("served " + served + ", returned " + returned + ", serve changed " + changed,
                served && returned && changed);
    }

    @Test
    public void c_pauseShowsResumeScreenUntilStar() throws Exception {
        PingPongGame match = game.match;
        waitB(5);
        GameMidlet midlet = (GameMidlet) game.getMidlet();
        // A phone may send both; the second call must not replace the saved screen with 81.
        game.hideNotify();
        midlet.pauseApp();
        assertEquals(81, game.screenId);
        // The phone gives the MIDlet back: startApp again.
        midlet.startApp();
        Phone.key('5');
        // Digit 5, which serves during play, leaves the pause screen in place.
        assertEquals("only * resumes", 81, game.screenId);
        Phone.key(Phone.STAR);
        Phone.waitScreen(80, 3000);
        // The pause keeps the same match object rather than building a new one.
        assertSame(match, game.match);
        assertEquals("the match waits at its ready prompt", 5, GameData.rallyPhase);
        Phone.key('5');
        Phone.waitFor("the serve after the pause", 3000, () -> GameData.rallyPhase != 5);
    }

    @Test
    public void d_inMatchMenuContinuesAndLeavesForMainMenu() throws Exception {
        PingPongGame match = game.match;
        Phone.key(Phone.LEFT_SOFT);
        // Left soft opens the in-match menu, which playState 14 marks.
        assertEquals(14, GameData.playState);
        assertEquals(Arrays.asList("继续", "帮助", "选项", "回主菜单"),
                Arrays.asList((String[]) Phone.field(match, "menuItems")));
        int state = GameData.rallyPhase;
        // The ball position is copied so it can be compared after 600 ms; with play frozen it must
        // not change.
        long[] ball = GameData.ballPos[0].clone();
        Phone.sleep(600);
        assertEquals("play stands still behind the menu", state, GameData.rallyPhase);
        assertArrayEquals(ball, GameData.ballPos[0]);
        Phone.key('5');
        assertEquals("继续 closes the menu", 13, GameData.playState);
        Phone.key(Phone.LEFT_SOFT);
        // Three presses of 8 move the selection from 继续 at index 0 to 回主菜单 at index 3.
        Phone.keys('8', '8', '8');
        assertEquals(3, ((Integer) Phone.field(match, "menuIndex")).intValue());
        Phone.key('5');
        Phone.waitScreen(11, 20000);
        // Leaving clears the match and shows the six-item main menu again.
        assertNull(game.match);
        assertEquals(6, Phone.items().size());
    }

    @Test
    public void e_oneShotChallengeIsDecidedByOnePointAndLossIsRecorded() throws Exception {
        Phone.choose(2);
        Phone.waitScreen(15, 5000);
        assertEquals(Arrays.asList("一球定胜负", "极限挑战赛", "排行榜"), Phone.items());
        Phone.choose(0);
        // Each won match shows the level screen again with grade one higher, and the first loss
        // reaches screen 31.
        for (int level = 0; game.screenId != 31; level++) {
            Phone.waitScreen(33, 5000);
            assertEquals("a win raises the level", level, game.grade);
            Phone.key('5');
            Phone.waitScreen(80, 20000);
            assertEquals(6, GameScreen.mode);
            playOnePointMatch(game.match);
            // Twenty levels is a cap so that a run which never loses fails instead of looping.
            assertTrue(level < 20);
        }
        // The one-shot challenge keeps its score table in slot 6, with the last score in its first
        // row.
        byte[] table = Phone.slot(6);
        assertEquals(24, table.length);
        assertEquals(Rally.points, game.readInt(table, 0));
        assertEquals(Arrays.asList("重新挑战", "查看排行", "返回菜单"), Phone.items());
    }

    @Test
    public void f_extremeChallengeEndsAtTheFirstLostPoint() throws Exception {
        Phone.choose(2);
        Phone.waitScreen(15, 20000);
        Phone.choose(1);
        Phone.waitScreen(33, 5000);
        Phone.key('5');
        Phone.waitScreen(80, 20000);
        assertEquals(7, GameScreen.mode);
        PingPongGame match = game.match;
        assertTrue("the player serves first", match.serveFirst);
        playOnePointMatch(match);
        // Index 1 is the computer, so its single point ends the match.
        assertEquals("the unbeatable opponent takes the point", 1, match.playerPoints[1]);
        Phone.waitScreen(31, 5000);
        assertTrue("the serve earned points", Rally.points > 0);
        // The extreme challenge's score table is slot 7.
        assertEquals(Rally.points, game.readInt(Phone.slot(7), 0));
    }

    @Test
    public void g_aimRoundingAndViewTurnsTakeNegativeValues() {
        // The computer's aim angle is rounded half away from zero: -1.2 gives -1.
        assertEquals(-1, FixedMath.roundToInteger(-FixedMath.one * 6 / 5));
        // A view turned by -10 degrees is the one turned by 350.
        long[][] view = Projector.viewMatrix;
        // Both turns start from the saved matrix, which is put back at the end so later code sees
        // the original view.
        Projector.rotateView(350, 0, 0, view);
        long[][] turned = Projector.viewMatrix;
        Projector.rotateView(-10, 0, 0, view);
        assertArrayEquals(turned, Projector.viewMatrix);
        Projector.viewMatrix = view;
    }

    /** Plays a mode 6 or 7 match to its end and checks that its first point decided it. */
    private static void playOnePointMatch(PingPongGame match) {
        // One minute is enough because a single point decides these modes.
        autoPlay(60000);
        byte[] scores = PingPongGame.gameScores;
        assertEquals("one point played", 1, scores[0] + scores[1]);
        // Whichever side holds the only point must hold one game and the other none.
        int winner = scores[0] == 1 ? 0 : 1;
        assertEquals("and it won the match", 1, match.playerPoints[winner]);
        assertEquals(0, match.playerPoints[1 - winner]);
    }

    /** Answers each ready prompt and serves with 5, but never returns a ball, until the match ends. */
    private static void autoPlay(long ms) {
        long end = System.currentTimeMillis() + ms;
        Rally rally = game.match.rally;
        // The loop ends when the match leaves screen 80, and it fails once the time budget runs
        // out.
        while (game.screenId == 80) {
            assertTrue("the match is still running", System.currentTimeMillis() < end);
            // readyConfirmed stops 5 from being pressed twice at one prompt.
            if (GameData.playState == 13 && GameData.rallyPhase == 5 && !rally.readyConfirmed) {
                Phone.key('5');
            } else if (GameData.rallyPhase == 6 && rally.playerZeroTurn && rally.state == 1) {
                // Holding 5 for 300 ms during the player's aim sweep serves.
                Phone.hold('5', 300);
            } else {
                Phone.sleep(50);
            }
        }
    }

    /** Swings with 5 as the ball comes off the player's half; true if the ball went back. */
    private static boolean tryReturn(Rally rally) {
        // This waits either for the ball to bounce on the player's half in phase 7 or for the
        // point to end.
        Phone.waitFor("the ball on the player's half", 10000,
                () -> GameData.rallyPhase >= 8 || GameData.rallyPhase == 7 && rally.playerZeroTurn && rally.bounceZ != 0);
        if (GameData.rallyPhase != 7) {
            // The point ended before the ball reached the player, so there was nothing to return.
            return false;
        }
        // The key is pressed directly so it is released after 150 ms, sooner than the 250 ms
        // Phone.key uses.
        game.keyPressed('5');
        Phone.sleep(150);
        game.keyReleased('5');
        Phone.waitFor("the return", 10000, () -> PingPongGame.rallyCount > 0 || GameData.rallyPhase >= 8);
        // A return is counted only if the rally count went up before the point ended.
        return PingPongGame.rallyCount > 0;
    }

    private static void waitB(int state) {
        // The message is built once at the call, so "now" shows the phase at the start of the
        // wait, not at the timeout.
        Phone.waitFor("match state " + state + " (now " + GameData.rallyPhase + ")", 15000,
                () -> GameData.rallyPhase == state);
    }
}
