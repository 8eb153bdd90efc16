import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A first run on a fresh phone: the tutorial from the first-run menu, then, with the full menu it
 * unlocks, the secret toggle in the first career match.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    private static GameScreen game;

    @Test
    public void a_tutorialStepsOnAndLeavingItUnlocksTheFullMenu() throws Exception {
        game = Phone.toMainMenu();
        Phone.key('0');
        Phone.waitFor("the menu intro", 10000, () -> (Boolean) Phone.field(game.world, "introDone"));
        assertEquals(Arrays.asList("新手教学", "选项", "帮助", "关于"), Phone.items());
        Phone.key('5');
        Phone.waitScreen(80, 20000);
        assertEquals(8, GameScreen.mode);
        PingPongGame match = game.match;
        Rally drill = match.rally;
        String[] texts = (String[]) Phone.field(match, "dialogTexts");
        Phone.waitFor("the first text", 5000, () -> GameData.rallyPhase == 13);
        assertEquals(0, drill.tutorialStep);
        assertEquals(shown(texts[0]), Phone.text(match));
        Phone.key('5');
        assertEquals("confirm steps on", 1, drill.tutorialStep);
        assertEquals(shown(texts[1]), Phone.text(match));
        // Back at a text jumps to the last one, whose only key is 确定.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(Rally.table.length - 1, drill.tutorialStep);
        assertEquals(-2, Rally.table[drill.tutorialStep]);
        assertEquals(shown(texts[drill.tutorialStep]), Phone.text(match));
        assertTrue("slot 0 stays empty until the tutorial is left", game.world.isEmptyData(Phone.slot(0)));
        Phone.key('5');
        Phone.waitScreen(11, 20000);
        assertArrayEquals(new byte[]{0}, Phone.slot(0));
        assertEquals(Arrays.asList("快速开始", "职业生涯", "过关斩将", "选项", "帮助", "关于"), Phone.items());
    }

    @Test
    public void b_secretToggleMakesStarWinACareerMatch() throws Exception {
        // 职业生涯 with no career: create the player, confirm the training intro and the first
        // training item's rules.
        Phone.keys('8', '5');
        Phone.waitScreen(14, 10000);
        Phone.key('5');
        Phone.waitScreen(34, 5000);
        Phone.key('5');
        Phone.waitScreen(32, 5000);
        Phone.key('5');
        Phone.waitScreen(80, 20000);
        assertEquals(1, GameScreen.phase);
        PingPongGame match = game.match;
        int runs = Phone.slot(15)[0];
        Phone.key(Phone.STAR);
        Phone.sleep(1000);
        assertEquals("* alone ends nothing", 13, GameData.rallyPhase);
        assertEquals(80, game.screenId);
        Phone.keys(Phone.STAR, Phone.POUND, '0', '0', '8');
        assertTrue(GameCanvas.cheatMode);
        Phone.key(Phone.STAR);
        Phone.waitScreen(38, 10000);
        int needed = ((Byte) Phone.field(match, "pointsToWin")).intValue();
        assertEquals("the player takes the match", needed, match.playerPoints[0]);
        assertTrue(match.playerPoints[1] < needed);
        assertArrayEquals("slot 26 holds the winner", new byte[]{0}, Phone.slot(26));
        assertEquals("a won training run is used up", runs - 1, Phone.slot(15)[0]);
    }

    /** The text as the match shows it: wrapped to the message width. */
    private static String shown(String text) {
        return String.join("", GraphicsUtil.wrapText(text, 184));
    }
}
