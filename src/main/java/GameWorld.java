import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen. It loads every sound into the shared static soundPlayer, then repaints until
 * terminate clears running.
 */
final class GameWorld extends Canvas implements Runnable, GameTables, MimeTypes {
    static boolean paused;
    static boolean resourcePending;
    static InputStream resource;
    static SoundPlayer soundPlayer;

    // The game's sounds in the jar and their format codes, which index mimeTypes. The one file is
    // a blank placeholder until the game's own sounds are added.
    static final String[] soundFiles = {"/placeholder.mid"};
    /**
     * This array runs parallel to soundFiles and must stay the same length, since getSoundFormat
     * takes a sound's index.
     */
    static final int[] soundFormats = {1};

    boolean running = true;

    GameWorld() {
        soundPlayer = new SoundPlayer(this);
        soundPlayer.initialize(soundFiles.length);
    }

    final int getSoundFormat(int index) {
        return soundFormats[index];
    }

    final String getMimeType(int format) {
        return mimeTypes[format];
    }

    static boolean isResourceOpen(InputStream stream) {
        return stream != null;
    }

    static void closeResource(InputStream stream) {
        try {
            stream.close();
        } catch(Exception e) {
        }
    }

    /**
     * Loads every sound, starts the first one looping on channel 0, then repaints until terminate.
     */
    public final void run() {
        // If terminate is called during loading, the loop stops early and the remaining sounds are
        // never given to the player.
        for(int i = 0; i < soundFiles.length && this.running; ++i) {
            // resourcePending and resource let destroyApp close the stream if the game ends here
            resourcePending = true;
            resource = this.getClass().getResourceAsStream(soundFiles[i]);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int count;
                // A missing file leaves resource null. The read then throws, the exception is
                // swallowed, and setMedia receives an empty array.
                while((count = resource.read(buffer)) > 0) {
                    data.write(buffer, 0, count);
                }
            } catch(Exception e) {
            }

            // Nulling resource after closing it means destroyApp will not close the same stream a
            // second time.
            if(isResourceOpen(resource)) {
                closeResource(resource);
                resource = null;
            }
            resourcePending = false;
            soundPlayer.setMedia(data.toByteArray(), i);
        }

        // This is only queued, so the sound worker starts channel 0 with sound 0 on its own
        // thread.
        soundPlayer.queuePlay(0, 0, 0, 100, 0);

        while(this.running) {
            if(!paused) {
                this.repaint();
            }

            try {
                // A 50 ms sleep gives about 20 repaints a second, and terminate takes effect
                // within one pass.
                Thread.sleep(50L);
            } catch(Exception e) {
            }
        }
    }

    // The game's own drawing is not in these sources; the screen is only cleared.
    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

    final void pauseGame() {
        paused = true;
        soundPlayer.queuePause(0);
    }

    final void resumeGame() {
        paused = false;
        soundPlayer.queueResume(0);
    }

    final void terminate() {
        this.running = false;
    }

    static void cleanup() {
        soundPlayer.stopAll();
    }

    static void release(boolean releaseSound) {
        if(releaseSound) {
            soundPlayer.release();
        }
    }
}
