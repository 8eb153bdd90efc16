import javax.microedition.midlet.MIDlet;

/**
 * Every lifecycle callback is handed to the object GameCanvas.getState() returns.
 */
public class GameMidlet extends MIDlet {
    public void startApp() {
        GameCanvas.getState().start(this);
    }

    public void pauseApp() {
        GameCanvas.getState().pause();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.getState().stop();
    }
}
