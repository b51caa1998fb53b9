package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet, the program's start: creates the game canvas, shows it and starts its frame thread.
 * GameView calls pauseApp and startApp when the canvas is hidden and shown again, so both are
 * public; the main menu's Exit calls quit.
 */
public class GameMidlet extends MIDlet {

    /** The colour behind the screens and the loading bar. */
    private static final int BACKGROUND = 0x000000;

    private ResourceUtil canvas;

    /** The first call starts the game; a later one (after a pause or hide) resumes it. */
    public void startApp() throws MIDletStateChangeException {
        if (canvas == null) {
            canvas = new ResourceUtil(BACKGROUND, this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else {
            canvas.resumeItems();
        }
    }

    public void pauseApp() {
        canvas.pauseItems();
    }

    /** Stops the frame loop; its items are disposed in its last frame. */
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.destroy();
        }
    }

    /** Ends the program. */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
