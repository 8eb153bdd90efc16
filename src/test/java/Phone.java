import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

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
                    return GameScreen2.state != null && GameScreen2.state.screenId >= 59;
                }
            });
            game = GameScreen2.state;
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
    public static byte[] slot(int n) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("x", false);
        try {
            return rs.getRecord(n + 1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Writes slot n as the game itself would. */
    public static void writeSlot(int n, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("x", false);
        try {
            rs.setRecord(n + 1, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Reads a field of the game's own objects that the game keeps private. */
    public static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
