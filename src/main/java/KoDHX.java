/*
 * MIDlet entry point. On the first startApp it builds one GameWorld, shows it and runs it on its
 * own thread; later starts only show it again and resume it. pauseApp pauses it, and destroyApp
 * releases GameWorld state, ends the screen and closes a pending resource before reporting
 * destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KoDHX extends MIDlet {
    static GameWorld screen = null;
    static KoDHX instance = null;
    static Display display = null;

    public KoDHX() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // The static screen outlives pause and resume, so only the first start may create it and
        // launch its thread.
        if (screen == null) {
            screen = new GameWorld();
            display.setCurrent(screen);
            new Thread(screen).start();
        } else {
            display.setCurrent(screen);
            screen.resumeGame();
        }
    }

    public final void pauseApp() {
        notifyPaused();
        screen.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        if (screen != null) {
            GameWorld.cleanup();
            GameWorld.release(true);
            screen.terminate();
        }
        if (GameWorld.resourcePending) {
            GameWorld.resourcePending = false;
            if (GameWorld.isResourceOpen(GameWorld.resource)) {
                GameWorld.closeResource(GameWorld.resource);
                GameWorld.resource = null;
            }
        }
        notifyDestroyed();
    }
}
