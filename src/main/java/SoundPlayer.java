/*
 * Plays game sounds through MMAPI Players on one channel, driven by a command queue. Callers post
 * events (types 1 to 6: prepare, close, play, stop, pause, resume) under the object lock, and a
 * worker thread started by initialize drains the queue every 83 ms, dispatching each event to
 * prepare, closePlayer, play, stopPlayer, pause or resume. Sounds are registered per index with
 * setMedia or loadMedia and kept as a preloaded Player or as raw bytes. Channel state runs 0 (no
 * player), 1 (prepared or stopped), 2 (started), 3 (paused). initialize must come first, and
 * release stops the worker and clears everything.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable {
    GameWorld owner;
    Thread thread;
    boolean active;
    int soundCount;
    /**
     * Raw sound bytes per index, held when no preloaded Player was built or none was asked for;
     * prepare builds a channel Player from them on demand.
     */
    byte[][] mediaData;
    /**
     * Format code per sound index from getSoundFormat, handed back to getMimeType whenever a
     * Player is built.
     */
    int[] formats;
    Player[] players;
    /**
     * Players built at load time, one per sound index; they are reused across plays, so
     * closePlayer only stops and deallocates them, and only unload and release close them.
     */
    Player[] preloaded;
    /**
     * Sound index held by each channel Player, -1 when none; prepare skips rebuilding when it
     * already matches.
     */
    int[] currentSource;
    /**
     * Priority of the sound last started on each channel; while it plays, prepare accepts only a
     * new priority number that is equal or lower.
     */
    int[] priorities;
    int[] states;
    int[] levels;
    int[] loopCounts;
    /**
     * Master volume in percent, 100 after initialize; play scales every level by it.
     */
    int volume;
    /**
     * Volatile so the unlocked first check in processQueue sees a value written by the other
     * thread.
     */
    volatile boolean busy;

    // ring buffer: 5 ints per event, 7 slots per channel
    // event layout: type, sound, priority, level, loop count
    int[] eventQueue;
    /**
     * Slot of the oldest queued event per channel, in 0..6.
     */
    int[] readIndex;
    /**
     * Number of queued events per channel, in 0..7.
     */
    int[] queueSize;
    /**
     * Scratch buffer for poll: the five event fields, then at index 5 the queue size seen before
     * taking the event, so 0 means nothing was dequeued.
     */
    int[] pending;

    SoundPlayer(GameWorld owner) {
        this.owner = owner;
    }

    /**
     * Folds a slot into 0..6 by steps of 7, so wrap(9) is 2 and wrap(-1) is 6; enqueue needs the
     * negative case when it walks back from the tail.
     */
    final int wrap(int slot) {
        while(slot >= 7) {
            slot -= 7;
        }

        while(slot < 0) {
            slot += 7;
        }

        return slot;
    }

    /**
     * Channel 0, slot 3 gives offset 15: the type sits at 15 and the loop count at 19.
     */
    final int indexOf(int channel, int slot) {
        return channel * 7 * 5 + slot * 5;
    }

    /**
     * Writes the event at the tail slot. On a full queue the new event takes the oldest event's
     * slot and the read index moves past it, so the 7 newest events stay in order.
     */
    final void enqueue(int channel, int type, int sound, int priority, int level, int loops) {
        if(!this.active) {
            return;
        }

        int start = this.readIndex[channel];
        int size = this.queueSize[channel];
        int tail = this.wrap(start + size);

        // drop earlier queued events of the same type that the new one supersedes
        for(int i = 0; i < size; ++i) {
            int slot = this.wrap(tail - i - 1);
            int offset = this.indexOf(channel, slot);
            if(this.eventQueue[offset + 0] == type) {
                // Prepare (1) and play (3) cancel only queued requests whose priority number is
                // not below the new one, so priority 2 cancels a queued 2 or 5 but not a queued 1;
                // other types cancel every earlier event of their type.
                if(type == 3 || type == 1) {
                    if(this.eventQueue[offset + 2] >= priority) {
                        // Type 0 stays in the queue but matches no case in processQueue, so it is
                        // dequeued and ignored.
                        this.eventQueue[offset + 0] = 0;
                    }
                } else {
                    this.eventQueue[offset + 0] = 0;
                }
            }
        }

        int offset = this.indexOf(channel, tail);
        this.eventQueue[offset + 0] = type;
        this.eventQueue[offset + 1] = sound;
        this.eventQueue[offset + 2] = priority;
        this.eventQueue[offset + 3] = level;
        this.eventQueue[offset + 4] = loops;
        if(size == 7) {
            this.readIndex[channel] = this.wrap(start + 1);
        } else {
            ++this.queueSize[channel];
        }
    }

    /**
     * Locking here keeps posts from other threads and polls by the worker from interleaving on the
     * shared indexes.
     */
    final synchronized void enqueueLocked(int channel, int type, int sound, int priority, int level, int loops) {
        this.enqueue(channel, type, sound, priority, level, loops);
    }

    final void post(int channel, int type, int sound, int priority, int level, int loops) {
        this.enqueueLocked(channel, type, sound, priority, level, loops);
    }

    /**
     * Commands carry -1 in the sound, priority, level and loop fields, which stop, pause and
     * resume never read.
     */
    final void postCommand(int channel, int type) {
        this.post(channel, type, -1, -1, -1, -1);
    }

    final void dequeue(int channel, int[] event) {
        // On an empty queue only this size field is written, as 0; the other fields keep the
        // previous event.
        event[5] = this.queueSize[channel];
        if(this.queueSize[channel] > 0) {
            int offset = this.indexOf(channel, this.readIndex[channel]);
            System.arraycopy(this.eventQueue, offset, event, 0, 5);
            this.readIndex[channel] = this.wrap(this.readIndex[channel] + 1);
            --this.queueSize[channel];
        }
    }

    final synchronized void dequeueLocked(int channel, int[] event) {
        this.dequeue(channel, event);
    }

    final void poll(int channel, int[] event) {
        this.dequeueLocked(channel, event);
    }

    /**
     * Until this runs the channel arrays are null. Sizes fit one channel: 35 ints is 1 channel
     * times 7 slots times 5 fields, and pending holds 5 fields plus a size.
     */
    final void initialize(int count) {
        this.players = new Player[1];
        this.preloaded = new Player[count];
        this.currentSource = new int[1];
        this.priorities = new int[1];
        this.states = new int[1];
        this.levels = new int[1];
        this.loopCounts = new int[1];
        this.eventQueue = new int[35];
        this.readIndex = new int[1];
        this.queueSize = new int[1];
        this.pending = new int[6];

        for(int i = 0; i < 1; ++i) {
            // With no source and state 0, the first prepare on the channel always builds a player.
            this.currentSource[i] = -1;
            this.readIndex[i] = 0;
            this.queueSize[i] = 0;
        }

        this.soundCount = count;
        this.mediaData = new byte[this.soundCount][];
        this.formats = new int[this.soundCount];
        this.volume = 100;
        // Set before the worker starts, so its first processQueue does not return early.
        this.active = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * The worker loop ends once thread is null, so clearing it here stops the polling thread after
     * its current sleep; release waits for that before it closes and clears what the worker uses.
     */
    final void release() {
        // A second call, or one before initialize, does nothing.
        if(!this.active) {
            return;
        }

        Thread worker = this.thread;
        this.thread = null;
        try {
            worker.join();
        } catch(Exception e) {
        }

        // The stop queued here runs at once only while GameWorld.paused is set; otherwise
        // closePlayer below stops the player directly.
        this.stopAll();

        for(int channel = 0; channel < 1; ++channel) {
            this.closePlayer(channel);
        }

        this.players = null;
        // With active false, later loadMedia, unload and closePlayer calls return early instead of
        // touching the arrays cleared below.
        this.active = false;

        for(int i = 0; i < this.soundCount; ++i) {
            this.mediaData[i] = null;
        }

        this.mediaData = null;
        this.formats = null;

        for(int i = 0; i < this.soundCount; ++i) {
            if(this.preloaded[i] != null) {
                this.preloaded[i].close();
            }

            this.preloaded[i] = null;
        }

        this.currentSource = null;
        this.priorities = null;
        this.states = null;
        this.levels = null;
        this.loopCounts = null;
        this.eventQueue = null;
        this.readIndex = null;
        this.queueSize = null;
        this.pending = null;
        System.gc();
    }

    final void setMedia(byte[] data, int index) {
        this.loadMedia(data, index, true);
    }

    final void loadMedia(byte[] data, int index, boolean createNow) {
        if(!this.active) {
            return;
        }

        // With createNow the bytes are dropped once a player is built; a failed create keeps them,
        // so prepare can build the player from them later.
        this.mediaData[index] = data;
        this.formats[index] = this.owner.getSoundFormat(index);
        if(createNow) {
            try {
                this.preloaded[index] = Manager.createPlayer(new ByteArrayInputStream(this.mediaData[index]), this.owner.getMimeType(this.formats[index]));
            } catch(Exception e) {
            }

            if(this.preloaded[index] != null) {
                this.mediaData[index] = null;
            }
        }

    }

    final boolean isLoaded(int index) {
        // The null and length checks make this answer false after release or for an index past the
        // table, instead of failing.
        return this.mediaData != null && index < this.mediaData.length && this.mediaData[index] != null || this.preloaded != null && index < this.preloaded.length && this.preloaded[index] != null;
    }

    final void unload(int index) {
        if(!this.active) {
            return;
        }

        // A negative index is a no-op.
        if(index < 0) {
            return;
        }

        this.mediaData[index] = null;
        if(this.preloaded != null && this.preloaded[index] != null) {
            this.preloaded[index].close();
        }

        this.preloaded[index] = null;

        for(int channel = 0; channel < 1; ++channel) {
            // A player built from bytes is not the preloaded one closed above, so closePlayer
            // stops and closes it.
            if(index == this.getCurrentSource(channel)) {
                this.closePlayer(channel);
            }
        }

        System.gc();
    }

    /**
     * A negative sound or a level of 0 posts nothing; the arguments are reordered into the event
     * layout of priority, level, then loops.
     */
    final void queuePlay(int channel, int sound, int loops, int level, int priority) {
        if(sound >= 0) {
            if(level != 0) {
                this.post(channel, 3, sound, priority, level, loops);
            }
        }
    }

    final void queueStop(int channel) {
        this.postCommand(channel, 4);
    }

    final void queuePause(int channel) {
        this.postCommand(channel, 5);
    }

    final void queueResume(int channel) {
        this.postCommand(channel, 6);
    }

    /**
     * A started channel is taken over only when the new priority number is not above the current
     * one. The player is rebuilt unless it already holds this sound and is not closed; realize and
     * prefetch failures are ignored and state 1 is still set.
     */
    final void prepare(int channel, int sound, int priority) {
        if(this.states[channel] != 2 || this.priorities[channel] >= priority) {
            if(this.currentSource[channel] != sound || this.states[channel] == 0) {
                this.closePlayer(channel);
                // The preloaded player is shared by reference, and closePlayer later leaves it
                // open for its next use.
                this.players[channel] = this.preloaded[sound];
                if(this.players[channel] == null) {
                    if(this.mediaData[sound] == null) {
                        return;
                    }

                    try {
                        this.players[channel] = Manager.createPlayer(new ByteArrayInputStream(this.mediaData[sound]), this.owner.getMimeType(this.formats[sound]));
                    } catch(Exception e) {
                    }
                }

                if(this.players[channel] == null) {
                    return;
                }

                try {
                    this.players[channel].realize();
                } catch(Exception e) {
                }

                try {
                    this.players[channel].prefetch();
                } catch(Exception e) {
                }

                this.states[channel] = 1;
                this.currentSource[channel] = sound;
            }
        }
    }

    final void play(int channel, int sound, int priority, int loops, int level) {
        if(GameWorld.paused) {
            return;
        }

        this.prepare(channel, sound, priority);
        // Checked again because realize and prefetch can block, so a pause set meanwhile keeps the
        // sound from starting.
        if(GameWorld.paused) {
            return;
        }

        // Nothing starts unless prepare left state 1: a refused request, or the same sound still
        // playing, keeps state 2, so a repeat request does not restart a playing sound.
        if(this.states[channel] == 1 && this.players[channel] != null) {
            // Loop count 0 means play without end, since MMAPI takes -1 as loop forever.
            if(loops == 0) {
                this.players[channel].setLoopCount(-1);
            } else {
                this.players[channel].setLoopCount(loops);
            }

            ((VolumeControl)this.players[channel].getControl("VolumeControl")).setLevel(level * this.volume * 80 / 10000);

            try {
                // Rewinding makes a reused, stopped player start from the beginning.
                this.players[channel].setMediaTime(0L);
            } catch(Exception e) {
            }

            try {
                this.players[channel].start();
            } catch(Exception e) {
            }

            this.states[channel] = 2;
            this.levels[channel] = level;
            this.loopCounts[channel] = loops;
            this.priorities[channel] = priority;
            this.currentSource[channel] = sound;
        }
    }

    /**
     * The player and its source are kept, so with state 1 the next play of the same sound reuses
     * it without rebuilding.
     */
    final void stopPlayer(int channel) {
        if(this.players[channel] == null) {
            return;
        }

        try {
            this.players[channel].stop();
        } catch(Exception e) {
        }

        this.states[channel] = 1;
    }

    /**
     * Only a started channel is paused; resume restarts it without rewinding, unlike play.
     */
    final void pause(int channel) {
        if(this.states[channel] == 2) {
            if(this.players[channel] == null) {
                return;
            }

            try {
                this.players[channel].stop();
            } catch(Exception e) {
            }

            this.states[channel] = 3;
        }
    }

    final void resume(int channel) {
        if(this.states[channel] == 3) {
            if(this.players[channel] == null) {
                return;
            }

            try {
                this.players[channel].start();
            } catch(Exception e) {
            }

            this.states[channel] = 2;
        }
    }

    final void ensureRunning() {
        if(this.thread != null && !this.thread.isAlive()) {
            this.thread.start();
        }

    }

    /**
     * The busy flag keeps processQueue from running twice at once, on the worker and on a thread
     * that calls stopAll while paused; it is tested and set under the lock, and set only once the
     * player is active, so a call while inactive does not stop later calls.
     */
    final void processQueue() {
        // The unlocked check lets a call return without the lock while another pass runs; the
        // locked check below settles the case where both pass it.
        if(!this.busy) {
            if(!this.active) {
                return;
            }

            synchronized(this) {
                if(this.busy) {
                    return;
                }

                this.busy = true;
            }

            for(int channel = 0; channel < 1; ++channel) {
                this.poll(channel, this.pending);
                // Before any event runs, a state 2 channel whose player stopped by itself, as a
                // finished sound does, drops to state 1, so prepare no longer guards it by
                // priority.
                if(this.pending[5] > 0) {
                    if(this.states[channel] == 2) {
                        boolean playing = false;

                        try {
                            playing = this.isPlaying(channel);
                        } catch(Exception e) {
                        }

                        if(!playing) {
                            this.states[channel] = 1;
                        }
                    }

                    // Drains the whole queue in one pass; each command's exception is caught
                    // inside the loop so the following events still run.
                    while(this.pending[5] > 0) {
                        try {
                            switch(this.pending[0]) {
                            case 1:
                                this.prepare(channel, this.pending[1], this.pending[2]);
                                break;
                            case 2:
                                this.closePlayer(channel);
                                break;
                            case 3:
                                // The event stores level at index 3 and loops at 4, while play
                                // takes loops before level.
                                this.play(channel, this.pending[1], this.pending[2], this.pending[4], this.pending[3]);
                                break;
                            case 4:
                                this.stopPlayer(channel);
                                break;
                            case 5:
                                this.pause(channel);
                                break;
                            case 6:
                                this.resume(channel);
                            }
                        } catch(Exception e) {
                        }

                        this.poll(channel, this.pending);
                    }
                }
            }

            this.busy = false;
        }
    }

    public final void run() {
        // Polls every 83 ms until release clears thread, ending after the current sleep.
        while(this.thread != null) {
            this.processQueue();

            try {
                Thread.sleep(83L);
            } catch(Exception e) {
            }
        }

    }

    // true while the channel's player is in the STARTED state
    protected final boolean isPlaying(int channel) {
        if(!this.active) {
            return false;
        } else if(channel < 1 && this.players[channel] != null) {
            return this.players[channel].getState() == Player.STARTED;
        } else {
            return false;
        }
    }

    /**
     * Stops, deallocates and drops the channel player, then resets to state 0 with no source so
     * the next prepare rebuilds. Players built from bytes are closed; preloaded ones stay open for
     * reuse.
     */
    final void closePlayer(int channel) {
        if(!this.active) {
            return;
        }

        if(this.players[channel] != null) {
            try {
                try {
                    this.players[channel].stop();
                } catch(Exception e) {
                }

                try {
                    this.players[channel].deallocate();
                } catch(Exception e) {
                }

                int source = this.currentSource[channel];
                if(source < 0 || this.preloaded[source] == null) {
                    try {
                        this.players[channel].close();
                    } catch(Exception e) {
                    }
                }
            } catch(Exception e) {
            }

            this.players[channel] = null;
            System.gc();
        }

        this.states[channel] = 0;
        this.currentSource[channel] = -1;
    }

    /**
     * Queues a stop on each channel; while the game is paused it also drains the queue at once on
     * the calling thread instead of waiting for the worker.
     */
    final void stopAll() {
        for(int channel = 0; channel < 1; ++channel) {
            this.queueStop(channel);
        }

        if(GameWorld.paused) {
            this.processQueue();
        }

    }

    /**
     * Returns -1 when inactive or once release has cleared the array.
     */
    final int getCurrentSource(int channel) {
        if(!this.active) {
            return -1;
        } else {
            return this.currentSource != null?this.currentSource[channel]:-1;
        }
    }
}
