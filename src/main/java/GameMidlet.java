import javax.microedition.midlet.MIDlet;

/**
 * Every lifecycle callback is handed to the object GameScreen2.getState() returns.
 */
public class GameMidlet extends MIDlet {
    public void startApp() {
        ((GameScreen2) GameScreen2.getState()).start2(this);
    }

    public void pauseApp() {
        GameScreen2.getState().pause();
    }

    public void destroyApp(boolean conditional) {
        ((GameScreen2) GameScreen2.getState()).stop();
    }
}
