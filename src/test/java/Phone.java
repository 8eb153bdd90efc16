import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs GameMidlet in MicroEmulator's headless phone (240x320, records in memory) inside the test
 * JVM, and drives it as a player would: through the game's own key entry points. Each test class
 * gets a JVM of its own (see the surefire settings in pom.xml), so each starts a fresh phone.
 */
public final class Phone {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int STAR = Canvas.KEY_STAR;
    public static final int POUND = Canvas.KEY_POUND;

    public static GameScreen game;

    private Phone() {
    }

    /** Starts the MIDlet once and waits for the intro to show. */
    public static synchronized GameScreen launch() {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            Thread phone = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320",
                            "--appclassloader", "system", "GameMidlet"});
                }
            });
            phone.setDaemon(true);
            phone.start();
            // The instance is made by the MIDlet's own thread; asking for it earlier would make it
            // outside the phone.
            waitFor("the MIDlet to start", 20000, new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return GameCanvas.state != null && GameCanvas.state.screenId >= 59;
                }
            });
            game = GameCanvas.state;
        }
        return game;
    }

    /** Launches, answers the music prompt with yes and waits for the main menu. */
    public static GameScreen toMainMenu() {
        launch();
        waitScreen(10, 10000);
        key(Canvas.KEY_NUM5);
        waitScreen(11, 20000);
        return game;
    }

    public static void key(int code) {
        game.keyPressed(code);
        sleep(250);
        game.keyReleased(code);
        sleep(250);
    }

    /** Presses the keys in turn. */
    public static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    public static void hold(int code, long ms) {
        game.keyPressed(code);
        sleep(ms);
        game.keyReleased(code);
        sleep(250);
    }

    public static void waitScreen(final int id, long ms) {
        waitFor("screen " + id + " (now " + game.screenId + ")", ms, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return game.screenId == id && game.currentScreen == id;
            }
        });
        sleep(300);
    }

    public static void waitFor(String what, long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(50);
        }
    }

    /** Reads slot n (record n + 1) of the game's record store "x". */
    public static byte[] slot(int n) {
        try {
            RecordStore rs = RecordStore.openRecordStore("x", false);
            try {
                return rs.getRecord(n + 1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Writes slot n as the game itself would. */
    public static void writeSlot(int n, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("x", false);
            try {
                rs.setRecord(n + 1, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Marks the tutorial done as its end writes it (slot 0 = {0}); leaving 选项 rebuilds the main
     * menu with its six items.
     */
    public static void fullMenu() {
        writeSlot(0, new byte[]{0});
        // The first key only ends the menu's intro animation; '0' selects nothing after it.
        key(Canvas.KEY_NUM0);
        waitFor("the menu intro", 10000, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return (Boolean) field(game.world, "introDone");
            }
        });
        choose(items().indexOf("选项"));
        waitScreen(19, 5000);
        key(RIGHT_SOFT);
        waitScreen(11, 5000);
    }

    /** Selects item index of the world's current menu with 2/8 and confirms it with 5. */
    public static void choose(int index) {
        int[] layout = (int[]) field(game.world, "menuPositions");
        for (int i = 0; i < 8 && GraphicsUtil.selectedItem(layout) != index; i++) {
            key(GraphicsUtil.selectedItem(layout) < index ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        }
        assertEquals(index, GraphicsUtil.selectedItem(layout));
        key(Canvas.KEY_NUM5);
    }

    /** The items of the world's current menu. */
    public static List<String> items() {
        return Arrays.asList((String[]) field(game.world, "menuItems"));
    }

    /** The message the match shows, its wrapped lines joined. */
    public static String text(PingPongGame match) {
        String[] lines = (String[]) field(match, "messages");
        return lines == null ? "" : String.join("", lines);
    }

    /** Reads a field of the game's own objects that the game keeps private. */
    public static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
