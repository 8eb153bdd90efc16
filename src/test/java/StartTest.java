import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start job: intro, music prompt, loading screen with a tip, first-run main menu. */
public class StartTest {

    @Test
    public void startsThroughMusicPromptAndLoadingToFirstRunMenu() throws Exception {
        GameScreen game = Phone.launch();
        assertEquals(59, game.screenId);
        // No key: the intro moves on to the music prompt by itself after 3 s.
        Phone.waitScreen(10, 8000);
        game.keyPressed('5');
        Phone.waitFor("the loading screen", 5000, () -> game.screenId == 60);
        String[] tip = null;
        while (game.screenId == 60) {
            String[] lines = (String[]) Phone.field(game, "lines");
            tip = lines != null ? lines : tip;
        }
        game.keyReleased('5');
        // The tips are read back through a second SpriteSet of the game's own, as the loading
        // screen reads them.
        java.lang.reflect.Constructor<SpriteSet> make = SpriteSet.class.getDeclaredConstructor();
        make.setAccessible(true);
        SpriteSet pack = make.newInstance();
        pack.load();
        pack.clearLoaded();
        for (int t = 2; t <= 15; t++) {
            pack.markLoaded(t);
        }
        pack.restoreUnloaded();
        int shown = 0;
        for (int t = 2; t <= 15; t++) {
            shown += Arrays.equals(GraphicsUtil.wrapText(pack.getStrings(t)[0], 184), tip) ? 1 : 0;
        }
        assertEquals("the loading screen shows one tip of sections 2..15", 1, shown);
        Phone.waitScreen(11, 10000);
        assertTrue(TennisScreen.soundOn);
        assertEquals(Arrays.asList("新手教学", "选项", "帮助", "关于"),
                Arrays.asList((String[]) Phone.field(game.world, "menuItems")));
        assertTrue("slot 0 empty on a first run", game.world.isEmptyData(Phone.slot(0)));
    }
}
