import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: shows the game canvas and starts its loop
public final class Midlet extends MIDlet {
    private static Midlet instance;
    private boolean started;

    public Midlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause; the game thread is still running then
        if (started) {
            return;
        }
        started = true;
        // The canvas is shown before its loop starts.
        Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
        GameCanvas.getInstance().startGame();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // ends the application
    public static void quit() {
        // destroyApp runs first because notifyDestroyed does not call it.
        instance.destroyApp(true);
        // Relies on the constructor having set instance.
        instance.notifyDestroyed();
    }
}
