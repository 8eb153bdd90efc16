/*
 * Drives the real game through the Phone helpers, reading and writing its numbered save slots and
 * reflected fields to check each career stage. JUnit runs the methods in name order over one
 * shared game, so each test starts on the screen the previous one left, and several tests replace
 * slots first so they do not depend on earlier progress. Matches are never played out: playMatch
 * and endMatch jump to the result. Slot contents are compared as byte arrays built by b, which
 * truncates each int to a byte.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The career jobs, in the order a career runs: create player, training, amateur league, skill
 * points, promotion, pro tournament, then the expert masters ladder, a match saved mid-play and
 * skill points kept over a resume.
 * Later stages are reached by writing the slots the game itself writes at that point. Career
 * matches are ended with the game's own * # 0 0 8 toggle, then '*' (win) or '#' (lose).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    /**
     * Seed tables indexed by seat number, compared against GameScreen.unitStats[1][0] to check who
     * the opponent is.
     */
    private static final byte[] PRO = GameScreen.orderGroups[1];
    private static final byte[] EXPERT = GameScreen.orderGroups[2];
    /**
     * Reading order for round 0 of slot 25, so that nodes[2k] and nodes[2k+1] form a pair; with
     * slot 25 as 4,0,6,2,7,5,1,3 the nodes become 4,3,2,7,0,5,6,1.
     */
    private static final byte[] BRACKET_ORDER = {0, 7, 3, 4, 1, 6, 2, 5};
    /**
     * Set once in sixItemMenu and shared by every test, since each test continues the state the
     * one before left.
     */
    private static GameScreen game;

    @BeforeClass
    public static void sixItemMenu() throws Exception {
        // Later tests depend on this menu being screen 11, which openCareer waits for.
        game = Phone.toMainMenu();
        Phone.fullMenu();
    }

    @Test
    public void a_createPlayerSavesSlotsAndOpensTrainingIntro() {
        openCareer();
        Phone.waitScreen(14, 5000);
        Phone.keys(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, '5');
        Phone.waitScreen(34, 5000);
        // look 1, gender 1, human, 11/11/11, tint 18 + 3 × gender, no points yet
        assertArrayEquals(b(1, 1, 0, 11, 11, 11, 0, 21, 0), Phone.slot(11));
        // Slot 13 is checked again after the league (1,0,1) and the promotion (1,1,0), so its last
        // two bytes track the stage.
        assertArrayEquals("phase 1, amateur, training", b(1, 0, 0), Phone.slot(13));
        assertArrayEquals(b(0), Phone.slot(21));
    }

    @Test
    public void b_trainingWonRunsCountDownAndTheLastLeadsToLeagueInfo() {
        Phone.key('5');
        Phone.waitScreen(32, 5000);
        // Slot 15 counts down the runs still to win in each of the three events.
        assertArrayEquals("runs of 接发球, 五分球, 友谊赛", b(2, 2, 1), Phone.slot(15));
        playMatch(false);
        Phone.waitScreen(38, 30000);
        Phone.key('5');
        Phone.waitScreen(32, 5000);
        assertArrayEquals("a lost run is not counted", b(2, 2, 1), Phone.slot(15));
        // Each row is slot 15 after one more win: the first event empties first, then the second,
        // then the third, so five wins are needed (2+2+1).
        int[][] left = {{1, 2, 1}, {0, 2, 1}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}};
        for (int[] runs : left) {
            Phone.waitScreen(32, 5000);
            playMatch(true);
            Phone.waitScreen(38, 30000);
            assertArrayEquals(b(runs), Phone.slot(15));
            Phone.key('5');
            Phone.waitScreen(39, 5000);
            Phone.key('5');
        }
        // After the fifth win the loop's final '5' leads to screen 40 instead of back to 32.
        Phone.waitScreen(40, 5000);
        assertArrayEquals(b(3), Phone.slot(21));
    }

    @Test
    public void c_leagueRoundRecordsPlayerAndSimulatesOthers() {
        Phone.key('5');
        Phone.waitScreen(41, 5000);
        assertArrayEquals("the league is stage 1", b(1, 0, 1), Phone.slot(13));
        playLeagueRound();
        byte[] played = Phone.slot(17);
        byte[] points = Phone.slot(18);
        byte[] won = Phone.slot(19);
        assertArrayEquals(b(1), Phone.slot(16));
        // Round 0 gives seat 0 to the player and pairs seats 1-2 and 3-4.
        assertArrayEquals("seat 0 was beaten by the player", b(1, 0, 0, 0, 0), Phone.slot(10));
        assertEquals(0, points[0]);
        // The player won 3 games against seat 0, so seat 0's played count is its own wins plus 3.
        assertEquals(3, played[0] - won[0]);
        assertArrayEquals(b(1, 1, played[0], 3), Phone.slot(24));
        // Runs for s = 1 and 3, checking the simulated pairs 1-2 and 3-4: exactly one point
        // between them, equal matches played, and 3 games for the winner.
        for (int s = 1; s < 5; s += 2) {
            assertEquals("one winner in the simulated match " + s, 1, points[s] + points[s + 1]);
            assertEquals(played[s], played[s + 1]);
            assertEquals(played[s], won[s] + won[s + 1]);
            assertEquals(3, won[points[s] == 1 ? s : s + 1]);
        }
        // Finds the standings row holding 5, the value the assertions below treat as the player.
        byte[] ranking = (byte[]) Phone.field(game.world, "ranking");
        int row = 0;
        while (ranking[row] != 5) {
            row++;
        }
        byte[][] matches = (byte[][]) Phone.field(game.world, "matchStats");
        byte[][] games = (byte[][]) Phone.field(game.world, "gameStats");
        assertArrayEquals("standings: player 1 won / 0 lost", b(1, 0), matches[row]);
        assertArrayEquals(b(3, won[0]), games[row]);
        Phone.key('5');
    }

    @Test
    public void d_skillPointsGivenOn39AreSavedInSlot11() {
        Phone.waitScreen(39, 5000);
        // Five training wins at 1 point each plus one league win at 3 gives 8.
        assertEquals("1 point a training win, 3 a league win", 8, Phone.slot(11)[8]);
        Phone.key(Phone.DOWN);
        // Holding RIGHT long enough puts every point into one attribute; the check below shows
        // byte 4 rising from 11 to 19 and the points reaching 0.
        Phone.hold(Phone.RIGHT, 2500);
        Phone.key('5');
        Phone.waitScreen(41, 5000);
        byte[] player = Phone.slot(11);
        assertArrayEquals("all 8 points went to 力量, no more", b(11, 19, 11, 0),
                b(player[3], player[4], player[5], player[8]));
    }

    @Test
    public void e_lastLeagueRoundLeadsToResultAndPromotion() {
        // Round 1 was played in c, so rounds 2 to 5 finish the league.
        for (int round = 2; round <= 5; round++) {
            playLeagueRound();
            assertArrayEquals(b(round), Phone.slot(16));
            Phone.key('5');
            Phone.waitScreen(39, 5000);
            Phone.key('5');
        }
        Phone.waitScreen(43, 5000);
        assertArrayEquals(b(6), Phone.slot(21));
        assertEquals(1, Phone.field(game.world, "leagueRank"));
        Phone.key('5');
        Phone.waitScreen(34, 5000);
        assertEquals("职业级训练开始", Phone.field(game.world, "titleText"));
        assertArrayEquals("promoted to pro, training", b(1, 1, 0), Phone.slot(13));
        assertArrayEquals(b(0), Phone.slot(21));
        // Promotion clears the league round slot 16 and the bracket slot 25.
        assertTrue(game.world.isEmptyData(Phone.slot(16)) && game.world.isEmptyData(Phone.slot(25)));
    }

    @Test
    public void f_resumeAfterPromotionOpensTrainingIntro() {
        Phone.key('5');
        Phone.waitScreen(32, 5000);
        // Leaves screen 32 so openCareer can find the main menu again.
        Phone.key(Phone.RIGHT_SOFT);
        // 32 wrote phase 10; put back the phase 0 the promotion left.
        write(21, 0);
        openCareer();
        Phone.waitScreen(34, 5000);
        assertEquals("职业级训练开始", Phone.field(game.world, "titleText"));
        Phone.key('5');
        Phone.waitScreen(32, 5000);
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void g_tournamentWonRoundsGrowTheBracket() {
        // The pro league is over: its final standings are the seeds (7 is the player).
        write(13, 1, 1, 2);
        write(21, 4);
        write(14, 0);
        write(25, 4, 0, 6, 2, 7, 5, 1, 3);
        openCareer();
        for (int round = 0; round < 2; round++) {
            final int r = round;
            Phone.waitScreen(44, 5000);
            byte[] bracket = Phone.slot(25);
            // 8 >> round gives 8 nodes in round 0 and 4 in round 1; round 1 reads the winners that
            // round 0 appended from index 8.
            byte[] nodes = new byte[8 >> round];
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = bracket[round == 0 ? BRACKET_ORDER[i] : 8 + i];
            }
            int me = 0;
            while (nodes[me] != 7) {
                me++;
            }
            // Waits for the bracket screen to draw this round's lines before the key press; the
            // tick threshold grows by 10 per round.
            Phone.waitFor("the round's lines", 5000, () -> TennisScreen.tickCount > r * 10);
            Phone.key('5');
            Phone.waitScreen(36, 10000);
            playMatch(true);
            // me ^ 1 flips the lowest bit, giving the other index of the player's pair.
            assertEquals("the other one of the pair", PRO[nodes[me ^ 1]], GameScreen.unitStats[1][0]);
            Phone.waitScreen(38, 30000);
            byte[] grown = Phone.slot(25);
            // Each round appends one winner per pair, so the bracket grows from 8 to 12 and then
            // to 14 bytes.
            assertEquals(bracket.length + nodes.length / 2, grown.length);
            for (int k = 0; k < nodes.length / 2; k++) {
                byte winner = grown[bracket.length + k];
                // The player won, so its pair must record 7; every other pair's winner must be one
                // of its two members.
                assertTrue("winner of pair " + k, k == me / 2 ? winner == 7
                        : winner == nodes[2 * k] || winner == nodes[2 * k + 1]);
            }
            Phone.key('5');
            Phone.waitScreen(39, 5000);
            Phone.key('5');
        }
        Phone.waitScreen(44, 5000);
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void h_savedMastersMatchResumesScoresGamesAndServe() {
        assertNull("the ladder is not loaded before the resume", Phone.field(game.world, "ranking"));
        // Puts the player (7) first with challenger 0.
        writeMasters(b(7, 0, 1, 2, 3, 4, 5, 6), 0);
        // The champion's match against place 1 (player 15), saved at 3:5 in games 1:2 with the
        // opponent serving, as the in-match 保存 writes it.
        write(9, 1);
        // Byte 6 of slots 11 and 12 holds each side's score, 3 for the player and 5 for the
        // opponent, as the later check on the save shows.
        write(11, 3, 0, 0, 30, 30, 30, 3, 18, 0);
        write(12, 15, 0, 1, 23, 30, 23, 5, 12, 0);
        write(22, 0, 1, 2);
        write(23, 1, 0, 1);
        openCareer();
        assertResumed(b(3, 5), false);
        // The opponent serves and the player lets it pass; the serve changes after two points.
        Phone.key('5');
        // The resumed score totals 8, so a sum above 8 means one more point was played.
        Phone.waitFor("a point", 20000, () -> PingPongGame.gameScores[0] + PingPongGame.gameScores[1] > 8);
        // Waits until the serve has passed to the player, which assertResumed expects after the
        // second resume.
        Phone.waitFor("the next rally", 10000, () -> GameData.rallyPhase == 5 && game.match.serveFirst);
        // Copied because gameScores keeps changing while the match continues.
        byte[] scores = PingPongGame.gameScores.clone();
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("保存", ((String[]) Phone.field(game.match, "menuItems"))[1]);
        Phone.keys(Phone.DOWN, '5');
        Phone.waitFor("the save", 5000, () -> !(Boolean) Phone.field(game.match, "savingInProgress"));
        assertArrayEquals(b(1), Phone.slot(9));
        assertArrayEquals(scores, b(Phone.slot(11)[6], Phone.slot(12)[6]));
        assertArrayEquals(b(0, 1, 2), Phone.slot(22));
        assertArrayEquals(b(1, 1, 0), Phone.slot(23));
        // Leaves the match through the menu so openCareer finds screen 11 again.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, '5');
        openCareer();
        assertResumed(scores, true);
        // The resumed match skipped 46, so the ladder is read from slot 25 when it is won.
        endMatch(true);
        Phone.waitScreen(46, 30000);
        // Winning the resumed match moves the ladder to the next challenger, stored in slot 14.
        assertEquals("the champion defends against place 2", 1, game.world.currentOpponent);
        assertArrayEquals(b(1), Phone.slot(14));
    }

    @Test
    public void i_championLosingEndsTheMasters() {
        startLadderMatch();
        // Follows on from the screen-46 state h left behind.
        assertEquals(EXPERT[1], GameScreen.unitStats[1][0]);
        endMatch(false);
        Phone.waitScreen(47, 30000);
        assertEquals(0, game.world.currentOpponent);
        // Losing as champion ends the masters with slot 21 at 8.
        assertArrayEquals(b(8), Phone.slot(21));
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void j_challengerMeetsTheChampion() {
        // Champion seat 3 beat place 1; the player at place 2 is next.
        writeMasters(b(3, 0, 7, 1, 2, 4, 5, 6), 1);
        openCareer();
        Phone.waitScreen(46, 5000);
        // The opponent of the last match played, which must not be the champion about to be met.
        int last = (Integer) Phone.field(game.world, "opponentId");
        assertNotEquals("the last opponent was someone else", EXPERT[3], last);
        startLadderMatch();
        assertEquals(EXPERT[3], GameScreen.unitStats[1][0]);
        endMatch(true);
        Phone.waitScreen(47, 30000);
        // writeMasters sets byte 2 of slot 20 to 0, so 3 shows the win was added.
        assertEquals("a masters win is recorded", 3, Phone.slot(20)[2]);
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void k_unspentPointsSavedBeforeAResumeAreKept() {
        // Amateur training left on 32 with 6 points unspent, as a restarted game finds it.
        write(13, 1, 0, 0);
        write(21, 10);
        write(14, 0);
        write(15, 2, 2, 1);
        // Byte 8 holds the 6 unspent points.
        write(11, 1, 1, 0, 11, 11, 11, 0, 21, 6);
        openCareer();
        Phone.waitScreen(32, 5000);
        playMatch(true);
        Phone.waitScreen(38, 30000);
        assertEquals("6 saved + 1 for a training win", 7, Phone.slot(11)[8]);
        Phone.key('5');
        Phone.waitScreen(39, 5000);
        Phone.key('5');
        Phone.waitScreen(32, 5000);
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void l_simulatedBoutShowsItsWinner() {
        // The weakest player is champion; the player waits at the last place.
        byte[] ladder = b(0, 6, 5, 4, 3, 2, 1, 7);
        writeMasters(ladder, 1);
        openCareer();
        // One pass per bout: bouts between other seats are simulated and shown on 49, until the
        // champion falls or the player's turn comes.
        while (true) {
            Phone.waitScreen(46, 5000);
            int c = game.world.currentOpponent;
            Phone.waitFor("the ladder", 5000, () -> TennisScreen.tickCount > 6);
            // Pressed and released directly so the ladder can be checked while the bout banner
            // animates with the key still down.
            game.keyPressed('5');
            Phone.waitFor("the bout banner", 2000, () -> game.world.animating);
            assertEquals("the ladder holds until the bout is shown", c, game.world.currentOpponent);
            game.keyReleased('5');
            // When the next place holds the player, the bout is the player's own match on screen
            // 36.
            if (ladder[c + 1] == 7) {
                Phone.waitScreen(36, 5000);
                return;
            }
            Phone.waitScreen(49, 5000);
            int winner = Phone.slot(27)[0];
            assertEquals("49 shows the winner", winner, ((Byte) Phone.field(game.world, "finalIndex")).intValue());
            // Winner 0 means the champion held, so the next place challenges; any other winner
            // leaves current opponent 0.
            assertEquals("next challenger, or none", winner == 0 ? c + 1 : 0, game.world.currentOpponent);
            assertArrayEquals(b(game.world.currentOpponent), Phone.slot(14));
            assertTrue("the winner's place", winner == 0 || winner == c + 1);
            Phone.key('5');
            if (winner != 0) {
                Phone.waitScreen(47, 5000);
                return;
            }
        }
    }

    /** Chooses 职业生涯 on the six-item main menu. */
    private static void openCareer() {
        Phone.waitScreen(11, 30000);
        Phone.key(Phone.DOWN);
        // Reads which item the DOWN press highlighted, so the test fails if the menu order is not
        // the six-item one.
        int item = GraphicsUtil.selectedItem((int[]) Phone.field(game.world, "menuPositions"));
        assertEquals("职业生涯", ((String[]) Phone.field(game.world, "menuItems"))[item]);
        Phone.key('5');
        // Screen 11 stays up until loading finishes, so any other screen means the career opened.
        Phone.waitFor("the career to load", 10000, () -> game.screenId != 11);
    }

    private static void playMatch(boolean win) {
        Phone.key('5');
        endMatch(win);
    }

    /** Ends the career match with the game's * # 0 0 8 toggle, then '*' wins or '#' loses. */
    private static void endMatch(boolean win) {
        Phone.waitScreen(80, 30000);
        // The key sequence toggles the mode, so it is only entered when the mode is off.
        if (!GameCanvas.cheatMode) {
            Phone.keys(Phone.STAR, Phone.POUND, '0', '0', '8');
        }
        Phone.key(win ? Phone.STAR : Phone.POUND);
    }

    private static void playLeagueRound() {
        Phone.waitScreen(41, 5000);
        Phone.key('5');
        Phone.waitScreen(36, 10000);
        playMatch(true);
        Phone.waitScreen(42, 30000);
    }

    /** From the ladder (46), the bout banner leads to the player's match (36, then 80). */
    private static void startLadderMatch() {
        Phone.waitScreen(46, 5000);
        Phone.waitFor("the ladder", 5000, () -> TennisScreen.tickCount > 6);
        Phone.key('5');
        Phone.waitScreen(36, 5000);
        Phone.key('5');
        Phone.waitScreen(80, 30000);
    }

    private static void assertResumed(byte[] scores, boolean playerServes) {
        Phone.waitScreen(80, 30000);
        assertArrayEquals("scores", scores, PingPongGame.gameScores);
        assertArrayEquals("games", b(1, 2), game.match.playerPoints);
        assertEquals("server", playerServes, game.match.serveFirst);
    }

    /** The expert masters stage as the tournament result (45) and the ladder (46) leave it. */
    private static void writeMasters(byte[] ladder, int challenger) {
        write(13, 1, 2, 3);
        write(21, 4);
        write(14, challenger);
        // The ladder holds 8 seat numbers in place order, with index 0 as champion.
        Phone.writeSlot(25, ladder);
        write(26, -1);
        write(20, 0, 2, 0);
        if (challenger > 0) {
            // Slot 27 is written only for a challenger past the first, where a bout has already
            // been shown; l reads its first byte as a bout's winner.
            write(27, 0);
        }
    }

    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values above 127 wrap, and negatives such as -1 keep their value.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static void write(int n, int... values) {
        Phone.writeSlot(n, b(values));
    }
}
