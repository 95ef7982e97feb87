import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp creates the game canvas once, makes it current and runs its loop on a
 * thread of its own; the loop calls destroyApp when its state goes negative.
 */
public final class GloftASP4 extends MIDlet {

    /**
     * Receives the releases that BoxPointerTracker reports: a box stands for the key code it was
     * added with, so a release inside it releases that key on the canvas.
     */
    static final class BoxListener {
        void onBoxReleased(int key) {
            if (canvas != null) {
                canvas.keyReleased(key);
            }
        }
    }

    static GloftASP4 instance;
    static Display display;
    static BoxListener boxListener;
    // The game canvas; null until the first startApp.
    static GameView canvas;
    // Set once the application has asked to be destroyed, so notifyDestroyed runs only once.
    private static boolean destroyed;

    public GloftASP4() {
        instance = this;
        boxListener = new BoxListener();
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameView();
            display.setCurrent(canvas);
            new Thread(canvas).start();
            return;
        }
        // A resume after pauseApp: the canvas runs its own resume path, which restarts the frame
        // clock and the sound. The display is set only when another screen is current: setting
        // the current canvas again makes the host send a hideNotify later, which would pause the
        // game after this resume.
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        canvas.showNotify();
    }

    protected void pauseApp() {
        // The canvas pauses its loop and sound as it does when it is hidden.
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    /**
     * Public, because the game loop calls it when it ends. Called by the application manager
     * instead, it also stops the loop.
     */
    public void destroyApp(boolean unconditional) {
        GameView.exitGame();
        if (destroyed) {
            return;
        }
        destroyed = true;
        notifyDestroyed();
    }
}
