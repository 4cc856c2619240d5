/*
 * Starts the game in MicroEmulator once, then gives each test a fresh one-channel SoundPlayer that
 * is released afterwards. Queue tests hold the player's lock while posting and read the events
 * back through drain, so the worker takes none of them. Playback tests load the placeholder MIDI
 * and wait for channel 0 to reach a state, since the worker acts on its own thread.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The rules that playing a sound rests on, on a SoundPlayer owned by the running game's screen and
 * playing the placeholder MIDI through MicroEmulator's players.
 */
public class SoundPlayerTest {
    static byte[] placeholder;
    SoundPlayer player;

    @BeforeClass
    public static void startHost() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "KoDHX"});
        placeholder = Files.readAllBytes(Paths.get("src/main/resources/placeholder.mid"));
    }

    @Before
    public void createPlayer() {
        this.player = new SoundPlayer(KoDHX.screen);
        this.player.initialize(1);
    }

    @After
    public void releasePlayer() {
        // paused is static and shared with the running game, so a test that sets it must not leave
        // it set.
        GameWorld.paused = false;
        this.player.release();
    }

    // The events pending on channel 0, oldest first, as type:sound; the caller holds the player's
    // lock so that its worker takes none of them.
    static String drain(SoundPlayer player) {
        int[] event = new int[6];
        String events = "";
        // The loop ends when dequeue leaves event[5] at zero or below; each taken event adds its
        // type and sound.
        for(player.dequeue(0, event); event[5] > 0; player.dequeue(0, event)) {
            events += event[0] + ":" + event[1] + " ";
        }
        return events.trim();
    }

    @Test
    public void postingCancelsOlderTwinsAndSkipsSilentPlays() {
        synchronized(this.player) {
            this.player.queuePlay(0, 1, 0, 100, 9);
            this.player.queuePlay(0, 2, 0, 100, 9);
            this.player.post(0, 1, 3, 1, -1, -1);
            this.player.post(0, 1, 4, 2, -1, -1);
            // Of the two pauses only the second stays live, showing as 5:-1 after the cancelled
            // 0:-1.
            this.player.queuePause(0);
            this.player.queuePause(0);
            // Neither of the last two plays appears: one passes 0 as its fourth argument, the
            // other sound -1.
            this.player.queuePlay(0, 5, 0, 0, 99);
            this.player.queuePlay(0, -1, 0, 100, 99);
            // cancelled events stay in their slots with type 0
            assertEquals("0:1 3:2 1:3 1:4 0:-1 5:-1", drain(this.player));
        }
    }

    @Test
    public void aFullQueueKeepsItsSevenNewestEventsInOrder() {
        synchronized(this.player) {
            // Eight plays of different sounds: sound 1, the oldest, is dropped and sounds 2 to 8
            // remain.
            for(int sound = 1; sound <= 8; ++sound) {
                this.player.queuePlay(0, sound, 0, 100, sound);
            }
            assertEquals("3:2 3:3 3:4 3:5 3:6 3:7 3:8", drain(this.player));
        }
    }

    @Test
    public void whilePausedAPlayDoesNothing() {
        this.player.setMedia(placeholder, 0);
        GameWorld.paused = true;
        // With paused set, the channel stays in state 0 and no player is built.
        this.player.play(0, 0, 0, 0, 100);
        assertEquals(0, this.player.states[0]);
        assertNull(this.player.players[0]);
    }

    @Test
    public void theQueueRunsOnceInitializedAfterACallWhileInactive() throws Exception {
        SoundPlayer later = new SoundPlayer(KoDHX.screen);
        // processQueue before initialize must not stop a later queuePlay from running.
        later.processQueue();
        later.initialize(1);
        later.setMedia(placeholder, 0);
        later.queuePlay(0, 0, 0, 100, 0);
        assertTrue(KoDHXTest.eventually(() -> later.states[0] == 2));
        later.release();
    }

    @Test
    public void aFailedCreateKeepsTheBytes() {
        // audio/amr: MicroEmulator has no player for it
        GameWorld.soundFormats[0] = 3;
        // soundFormats is static, so the finally restores code 1 for the running game and later
        // tests.
        try {
            this.player.setMedia(placeholder, 0);
        } finally {
            GameWorld.soundFormats[0] = 1;
        }
        assertNull(this.player.preloaded[0]);
        assertTrue(this.player.isLoaded(0));
    }

    @Test
    public void unloadingThePlayingSoundClosesAPlayerBuiltFromBytes() throws Exception {
        this.player.loadMedia(placeholder, 0, false);
        this.player.queuePlay(0, 0, 0, 100, 0);
        assertTrue(KoDHXTest.eventually(() -> this.player.states[0] == 2));
        Player playing = this.player.players[0];
        // Unloading the sound channel 0 plays closes that player.
        this.player.unload(0);
        assertEquals(Player.CLOSED, playing.getState());
    }
}
