import static org.junit.Assert.*;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator as a phone does: start, pause and resume, then exit, in that order
 * on the one game that the host started.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KoDHXTest {
    @BeforeClass
    public static void startHost() {
        // the system class loader lets the test read the game's static fields
        Headless.main(new String[]{"--usesystemclassloader", "KoDHX"});
    }

    static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    }

    // the host shows screens and the sound worker runs events on threads of their own
    static boolean eventually(BooleanSupplier condition) throws Exception {
        // This polls at most 100 times, 20 ms apart, about 2 s in all. The last check is returned,
        // so a late success still counts.
        for(int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(20L);
        }
        return condition.getAsBoolean();
    }

    /**
     * The tests treat state 2 as playing and state 3 as paused.
     */
    static boolean channelIn(int state) throws Exception {
        return eventually(() -> GameWorld.soundPlayer.states[0] == state);
    }

    static boolean screenShown() throws Exception {
        return eventually(() -> KoDHX.display.getCurrent() == KoDHX.screen);
    }

    // the screen's thread, found by the GameWorld.run frame on its stack
    static Thread screenThread() {
        for(Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for(StackTraceElement frame : entry.getValue()) {
                if(frame.getClassName().equals("GameWorld") && frame.getMethodName().equals("run")) {
                    return entry.getKey();
                }
            }
        }
        // This returns null once run has returned.
        return null;
    }

    @Test
    public void test1StartShowsTheScreenAndPlaysTheFirstSound() throws Exception {
        assertTrue(screenShown());
        assertNotNull(screenThread());
        assertTrue(channelIn(2));
        assertTrue(GameWorld.soundPlayer.isLoaded(0));
        assertEquals(0, GameWorld.soundPlayer.getCurrentSource(0));
    }

    @Test
    public void test2PauseAndResume() throws Exception {
        GameWorld screen = KoDHX.screen;
        host().pauseApp();
        assertTrue(GameWorld.paused);
        assertTrue(channelIn(3));

        // A second startApp must resume the existing screen rather than build a new one.
        host().startApp();
        assertSame(screen, KoDHX.screen);
        assertTrue(screenShown());
        assertFalse(GameWorld.paused);
        assertTrue(channelIn(2));
    }

    @Test
    public void test3ExitReleasesTheSoundAndEndsTheScreen() throws Exception {
        SoundPlayer sound = GameWorld.soundPlayer;
        // The threads are captured before destroyApp, because screenThread finds nothing after run
        // ends.
        Thread worker = sound.thread;
        Thread screen = screenThread();
        host().destroyApp(true);
        assertFalse(sound.active);
        // The timeouts mean a stuck thread fails the assertions below instead of hanging the test.
        worker.join(2000L);
        screen.join(2000L);
        assertFalse(worker.isAlive());
        assertFalse(screen.isAlive());
    }
}
