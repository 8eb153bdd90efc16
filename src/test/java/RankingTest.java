import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The one-point challenge (过关斩将 → 一球定胜负) as the short way through a match: a loss records
 * the score in the challenge table and its result menu shows the rankings; after a win, Back on
 * the challenge screen must let the kept match go, and confirm restarts it with its own play time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {

    /** Above any score a lost first point can bring, so the new score belongs in row six. */
    private static final int[] TABLE = {900, 800, 700, 600, 500, 0};

    private static GameScreen game;

    @Test
    public void a_lostChallengeRecordsTheScoreInRowSixAndRankingsShowTheTable() throws Exception {
        game = Phone.toMainMenu();
        Phone.fullMenu();
        Phone.choose(2);
        Phone.waitScreen(15, 3000);
        Phone.key('5');
        Phone.waitScreen(33, 3000);
        Phone.writeSlot(6, table(TABLE));

        // Serve, or return the first ball, then let the next ball pass: a lost point with a score.
        // A point lost on the opponent's serve scores 0 and changes no row, so it is played again.
        for (int round = 0; game.screenId != 31 || Rally.points == 0; round++) {
            assertTrue("no lost point with a score in 8 rounds", round < 8);
            playChallengePoint(false);
        }
        int score = Rally.points;
        assertTrue("a lost first point scores 1.." + TABLE[4] + ": " + score, score > 0 && score <= TABLE[4]);
        assertEquals(Arrays.asList("重新挑战", "查看排行", "返回菜单"), Phone.items());
        int[] expected = TABLE.clone();
        expected[5] = score;
        assertArrayEquals("the score takes row six of slot 6", table(expected), Phone.slot(6));

        Phone.keys(Phone.DOWN, '5');
        Phone.waitScreen(23, 3000);
        List<String> rows = rows(expected);
        assertEquals(rows, Phone.items());
        // Right shows the extreme challenge's table (slot 7, made empty on first view), left
        // comes back.
        Phone.key(Phone.RIGHT);
        assertEquals(rows(new int[6]), Phone.items());
        assertArrayEquals(new byte[24], Phone.slot(7));
        Phone.key(Phone.LEFT);
        assertEquals(rows, Phone.items());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(31, 3000);
    }

    @Test
    public void b_backAfterAOneShotWinReleasesTheMatch() throws Exception {
        for (int round = 0; game.screenId != 33 || game.grade == 0; round++) {
            assertTrue("no won point in 12 rounds", round < 12);
            playChallengePoint(true);
        }
        assertEquals("a win raises the level by one", 1, game.grade);
        assertNotNull("the match is kept for the next level", game.match);
        game.keyPressed(Phone.RIGHT_SOFT);
        Phone.waitFor("the loading screen", 5000, () -> game.screenId == 60);
        game.keyReleased(Phone.RIGHT_SOFT);
        Phone.waitScreen(15, 10000);
        assertNull("Back on 33 lets the match go", game.match);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(11, 3000);
        // With no match left, Back from Options stays in the menus.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, '5');
        Phone.waitScreen(19, 3000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(11, 3000);
    }

    @Test
    public void c_aMatchRestartedOn33AddsOnlyItsOwnPlayTime() throws Exception {
        Phone.choose(2);
        Phone.waitScreen(15, 3000);
        Phone.choose(0);
        for (int round = 0; game.screenId != 33 || game.grade == 0; round++) {
            assertTrue("no won point in 12 rounds", round < 12);
            playChallengePoint(true);
        }
        int before = seconds(Phone.slot(2));
        Phone.sleep(4000);
        long start = System.currentTimeMillis();
        playChallengePoint(true);
        long own = (System.currentTimeMillis() - start) / 1000;
        int added = seconds(Phone.slot(2)) - before;
        assertTrue(added + " s added for a match of " + own + " s", added >= own - 2 && added <= own + 1);
    }

    /** Play time in slot 2: hours in bytes 0-3, minutes in byte 4, seconds in byte 5. */
    private static int seconds(byte[] time) {
        return game.readInt(time, 0) * 3600 + time[4] * 60 + time[5];
    }

    /**
     * From 31 (retry) or 33, plays one point of the one-shot challenge with the game's keys and
     * waits for the screen it ends on (31 after a loss, 33 after a win). The player serves from
     * the middle and swings when the ball has bounced on his side, holding the key until the ball
     * reaches him. To win he drives a wide ball across the table (4 from the left, 6 from the
     * right), out of the opponent's reach; otherwise he returns straight, and to lose he swings
     * only until he has a score.
     */
    private static void playChallengePoint(boolean win) throws Exception {
        if (game.screenId == 31) {
            Phone.key('5');
        }
        Phone.waitScreen(33, 10000);
        Phone.key('5');
        Phone.waitScreen(80, 15000);
        char swing = 0;
        while (game.screenId == 80 && game.match != null) {
            Rally m = game.match.rally;
            long z = GameData.ballPos == null ? 0 : GameData.ballPos[0][2];
            if (GameData.rallyPhase == 5 && !m.readyConfirmed) {
                Phone.key('5');
            } else if (GameData.rallyPhase == 6 && m.state == 1 && m.playerZeroTurn) {
                Phone.waitFor("the aim to pass the middle", 5000, () -> GameData.aimPoint[0][0] == 0);
                Phone.hold('5', 400);
            } else if (swing == 0 && GameData.rallyPhase == 7 && m.playerZeroTurn && m.bounceZ != 0 && z > 0
                    && m.players[0].frameSequence == null && (win || Rally.points == 0)) {
                long x = m.paddleTargetX[0];
                swing = !win || Math.abs(x) < m.tableHalfWidth * 7 / 10 ? '5' : x < 0 ? '4' : '6';
                game.keyPressed(swing);
            } else if (swing != 0
                    && (GameData.rallyPhase != 7 || z >= m.players[0].position[0][2] - m.paddleReach)) {
                game.keyReleased(swing);
                swing = 0;
            }
            Phone.sleep(2);
        }
        if (swing != 0) {
            game.keyReleased(swing);
        }
        Phone.waitFor("the challenge screens", 10000, () -> game.screenId == 31 || game.screenId == 33);
        Phone.sleep(300);
    }

    private static byte[] table(int[] scores) {
        byte[] b = new byte[24];
        for (int i = 0; i < 6; i++) {
            game.writeInt(scores[i], b, i * 4);
        }
        return b;
    }

    private static List<String> rows(int[] scores) {
        String[] s = new String[6];
        for (int i = 0; i < 6; i++) {
            s[i] = String.valueOf(scores[i]);
        }
        return Arrays.asList(s);
    }
}
