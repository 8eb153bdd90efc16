import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The menu jobs on one phone, in order: music prompt answered no, main menu before and after the
 * tutorial, options, help, about, and last the exit prompt, which ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static final List<String> MAIN_MENU = Arrays.asList("快速开始", "职业生涯", "过关斩将", "选项", "帮助", "关于");

    private static GameScreen game;

    @Test
    public void a_musicPromptNoReachesFirstRunMenu() throws Exception {
        game = Phone.launch();
        Phone.waitScreen(10, 10000);
        game.keyPressed(Phone.RIGHT_SOFT);
        Phone.waitFor("the loading screen", 5000, () -> game.screenId == 60);
        game.keyReleased(Phone.RIGHT_SOFT);
        Phone.waitScreen(11, 20000);
        assertFalse("no turns the music off", TennisScreen.soundOn);
        RecordStore rs = RecordStore.openRecordStore("x", false);
        try {
            assertEquals("the prompt makes the 28 records", 28, rs.getNumRecords());
        } finally {
            rs.closeRecordStore();
        }
        assertTrue(game.world.isEmptyData(Phone.slot(27)));
        assertEquals(Arrays.asList("新手教学", "选项", "帮助", "关于"), Phone.items());
        // The first visit of the menu writes the defaults: hit counter shown, 11-point rule.
        assertArrayEquals(new byte[]{1}, Phone.slot(1));
        assertArrayEquals(new byte[]{11}, Phone.slot(4));
        // The first key only ends the menu's opening animation; up leaves the selection alone.
        Phone.key(Phone.UP);
        assertTrue((Boolean) Phone.field(game.world, "introDone"));
    }

    @Test
    public void b_mainMenuHasSixItemsOnceTutorialIsDone() throws Exception {
        Phone.fullMenu();
        assertEquals(MAIN_MENU, Phone.items());
    }

    @Test
    public void c_optionsSaveSettingsResetProgressClearRankingsAndShowStatistics() throws Exception {
        for (int s = 5; s < 28; s++) {
            Phone.writeSlot(s, new byte[]{7});
        }
        Phone.choose(3);
        Phone.waitScreen(19, 3000);
        assertEquals("分制选择  11分5局3胜", Phone.items().get(1));
        Phone.keys(Phone.DOWN, '5', Phone.DOWN, '5');
        assertEquals(Arrays.asList("分制选择  21分3局2胜", "击球回合数显示  否"), Phone.items().subList(1, 3));

        // Reset progress asks first; Back cancels the question and keeps the career.
        Phone.keys(Phone.DOWN, '5');
        assertEquals("重设游戏进度  是  /  否", Phone.items().get(3));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("重设游戏进度", Phone.items().get(3));
        assertArrayEquals(new byte[]{7}, Phone.slot(8));
        Phone.keys('5', '5');
        for (int s = 8; s < 28; s++) {
            assertTrue("reset empties slot " + s, game.world.isEmptyData(Phone.slot(s)));
        }
        assertArrayEquals("reset keeps the score tables", new byte[]{7}, Phone.slot(5));

        Phone.keys(Phone.DOWN, '5');
        assertEquals("清空得分排行  是  /  否", Phone.items().get(4));
        Phone.key('5');
        for (int s = 5; s < 8; s++) {
            assertTrue("clear empties slot " + s, game.world.isEmptyData(Phone.slot(s)));
        }

        // Play time 1:02:03 (int hours, minute, second), 9 matches with 7 won, and both the
        // league and the tournament won at the professional level.
        Phone.writeSlot(2, new byte[]{0, 0, 0, 1, 2, 3});
        Phone.writeSlot(3, new byte[]{0, 0, 0, 9, 0, 0, 0, 7});
        Phone.writeSlot(20, new byte[]{2, 2, 0});
        Phone.keys(Phone.DOWN, '5');
        assertEquals(Arrays.asList("01:02:03", "9", "7", "2", "77", "职业级双冠王"),
                Arrays.asList((String[]) Phone.field(game.world, "statValues")));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Back leaves the statistics for the option list", 6, Phone.items().size());
        assertEquals(19, game.screenId);

        // Leaving the screen saves the rule and the counter.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(11, 3000);
        assertArrayEquals(new byte[]{21}, Phone.slot(4));
        assertArrayEquals(new byte[]{0}, Phone.slot(1));
    }

    @Test
    public void d_helpPagesOpenAndBackReturnsToListThenMenu() throws Exception {
        Phone.choose(4);
        Phone.waitScreen(18, 3000);
        List<String> list = Arrays.asList("新手教学", "按键控制", "游戏模式", "动作详解", "球员一览");
        assertEquals(list, Phone.items());
        // Each text page: id, title, and Back back to the list.
        String[] titles = {"按键控制", "快速模式", "动作详解"};
        for (int page = 0; page < 3; page++) {
            Phone.keys(Phone.DOWN, '5');
            assertEquals(page + 2, game.world.actionId);
            assertEquals(titles[page], Phone.field(game.world, "titleText"));
            if (page == 1) {
                // The mode page turns with left/right and wraps over its four modes.
                Phone.key(Phone.RIGHT);
                assertEquals("职业模式", Phone.field(game.world, "titleText"));
                Phone.keys(Phone.LEFT, Phone.LEFT);
                assertEquals("训练模式", Phone.field(game.world, "titleText"));
            }
            Phone.key(Phone.RIGHT_SOFT);
            assertEquals(0, game.world.actionId);
            assertEquals(list, Phone.items());
        }
        // Text that ends in spaces after a forced break, or in a space and a '/', still wraps.
        assertEquals(Arrays.asList("按键控制", ""), Arrays.asList(GraphicsUtil.wrapText("按键控制/ ", 200)));
        assertEquals(Arrays.asList("按键控制", ""), Arrays.asList(GraphicsUtil.wrapText("按键控制/ /", 200)));
        // The player list starts at player 0 and wraps over the 16 players.
        Phone.keys(Phone.DOWN, '5');
        assertEquals(5, game.world.actionId);
        assertEquals(0, GameScreen.unitStats[1][0]);
        Phone.key(Phone.RIGHT);
        assertEquals(1, GameScreen.unitStats[1][0]);
        Phone.keys(Phone.LEFT, Phone.LEFT);
        assertEquals(15, GameScreen.unitStats[1][0]);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(list, Phone.items());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitScreen(11, 3000);
    }

    @Test
    public void e_aboutRunsTheCreditsToTheEndAndBackToMenu() throws Exception {
        Phone.choose(5);
        Phone.waitScreen(48, 3000);
        assertEquals(6, game.world.actionId);
        Phone.waitFor("完", 30000, () -> Arrays.equals(new String[]{"完"}, (String[]) Phone.field(game.world, "menuItems")));
        Phone.waitScreen(11, 10000);
        assertEquals(0, game.world.actionId);
        assertEquals(MAIN_MENU, Phone.items());
    }

    @Test
    public void z_backOpensExitPromptAndConfirmEndsTheMidlet() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue((Boolean) Phone.field(game.world, "exitPrompt"));
        Phone.key(Phone.DOWN);
        assertEquals("the prompt holds the selection", 0, selected());
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse("Back again closes the prompt", (Boolean) Phone.field(game.world, "exitPrompt"));
        Phone.keys(Phone.DOWN, Phone.RIGHT_SOFT, '5');
        assertFalse((Boolean) Phone.field(game, "running"));
        Phone.waitFor("notifyDestroyed", 3000,
                () -> (Boolean) Phone.field(game.getMidlet(), "destroyed"));
    }

    private static int selected() throws Exception {
        return GraphicsUtil.selectedItem((int[]) Phone.field(game.world, "menuPositions"));
    }
}
