/*
 * Drives one media player through the states BEGIN, OPENED, PLAYING, PAUSED, STOPPED and
 * COMPLETED. open() checks the state and starts a thread that executes run(), which builds an
 * MMAPI Player from the locator, calls the onOpen and onPrepare hooks and then marks the player
 * OPENED. play, pause, resume and stop each check the current state, call the matching protected
 * hook, and store the new state, holding the busy flag while they work. A play that arrives during
 * an open only records the repeat count and sets replayPending for run() to act on.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class MediaPlayback implements Runnable {
    /**
     * Reset to 0 each time run() opens new media; setMediaTime lets a subclass update it.
     */
    private long mediaTime;
    /**
     * Defaults to 0; VideoPlayback sets TYPE_PLATFORM (1), and PlayerGroup reads this value to
     * tell audio from video.
     */
    private int playerKind;
    private Player player;
    /**
     * Holds one of the STATE_PLAYER_ constants; after construction it goes through the
     * synchronized accessors, since run() changes it on its own thread while callers poll it.
     */
    private int state;
    private int repeats;
    private boolean replayPending;
    private int playerId;
    /**
     * True from open() until run() finishes, whether the open succeeded or failed; it makes a
     * second open() throw and diverts play() to replayPending.
     */
    private boolean opening;
    /**
     * Set while a transition is in progress so callers can poll isBusy().
     */
    private boolean busy;
    private String locator;
    private final MediaTask task;



    public static final int STATE_PLAYER_COMPLETED = 5;
    public static final int STATE_PLAYER_BEGIN = 0;
    public static final int STATE_PLAYER_PAUSED = 3;
    public static final int STATE_PLAYER_PLAYING = 2;
    public static final int STATE_PLAYER_OPENED = 1;
    public static final int STATE_PLAYER_STOPPED = 4;
    /**
     * Player kind value that PlayerGroup.isVideoPlaying counts as video.
     */
    public static final int TYPE_PLATFORM = 1;

    /**
     * Maps the state to a lowercase name; any value outside the six constants gives "unknown".
     */
    public final String getStateName() {
        String type;
        switch (getState()) {
        case STATE_PLAYER_BEGIN:
            type = "begin";
            break;
        case STATE_PLAYER_OPENED:
            type = "opened";
            break;
        case STATE_PLAYER_PAUSED:
            type = "paused";
            break;
        case STATE_PLAYER_PLAYING:
            type = "playing";
            break;
        case STATE_PLAYER_STOPPED:
            type = "stopped";
            break;
        case STATE_PLAYER_COMPLETED:
            type = "completed";
            break;
        default:
            type = "unknown";
            break;
        }
        return type;
    }



    public MediaPlayback(MediaTask task, int id) {
        this.task = task;
        this.opening = false;
        this.busy = false;
        this.playerId = id;
        this.replayPending = false;
        this.player = null;
        this.state = 0;
    }



    public final int getPlayerId() {
        return this.playerId;
    }



    private synchronized void clearBusy() {
        this.busy = false;
    }



    public final void setReplayPending(boolean enabled) {
        this.replayPending = enabled;
    }



    protected void setPlayerKind(int kind) {
        this.playerKind = kind;
    }



    public final int getPlayerKind() {
        return this.playerKind;
    }



    public final synchronized boolean isBusy() {
        return this.busy;
    }



    public final synchronized int getState() {
        return this.state;
    }



    public final synchronized void setState(int newState) {
        this.state = newState;
    }



    /**
     * Executes on the thread open() starts. On any exception busy is cleared and the state is
     * never set to OPENED.
     */
    public void run() {
        try {
            setBusy();
            // An earlier player is closed first so the onClose hook sees it; this also resets the
            // state to BEGIN.
            if (this.player != null) {
                close();
                this.player = null;
            }
            if (this.locator.startsWith("file:")) {
                String contentType = "";
                if (this.locator.endsWith(".wav")) {
                    contentType = "audio/x-wav";
                } else if (this.locator.endsWith(".mid")) {
                    contentType = "audio/midi";
                } else if (this.locator.endsWith(".mp3")) {
                    contentType = "audio/mpeg";
                }
                this.player = Manager.createPlayer(((FileConnection) Connector.open(this.locator)).openInputStream(), contentType);
            } else if (this.locator.startsWith("http:") || this.locator.startsWith("rtp:")) {
                // Network locators go to Manager.createPlayer as they are.
                this.player = Manager.createPlayer(this.locator);
            }
            this.mediaTime = 0L;
            onOpen();
            prepare();
            setState(MediaPlayback.STATE_PLAYER_OPENED);
            clearBusy();
            // a play requested while opening is replayed once the player is ready
            if (isReplayPending()) {
                try {
                    play(getRepeats());
                } catch (Exception e) {
                }
                // Cleared after the attempt whether play() returned or threw; the exception itself
                // is dropped.
                setReplayPending(false);
            }
        } catch (Exception e) {
            clearBusy();
        }
        // Reached after both success and failure, so a later open() is not refused with "Already
        // opening".
        opening = false;
    }



    public final boolean isReplayPending() {
        return this.replayPending;
    }



    private synchronized void setBusy() {
        this.busy = true;
    }



    /**
     * Runs onClose and returns to BEGIN from any state, without a state check.
     */
    public final void close() {
        onClose();
        setState(MediaPlayback.STATE_PLAYER_BEGIN);
    }



    public final int getRepeats() {
        return this.repeats;
    }



    protected final void setMediaTime(long time) {
        this.mediaTime = time;
    }



    /**
     * Returns at once while the player opens on a new thread. Allowed only from BEGIN, OPENED or
     * STOPPED; PLAYING, PAUSED or COMPLETED throw "Player must be in stopped state", and a call
     * during an open throws "Already opening".
     */
    public final void open(String uri) {
        try {
            if (opening) {
                throw new Exception("Already opening");
            } else {
                if (getState() == MediaPlayback.STATE_PLAYER_BEGIN || getState() == MediaPlayback.STATE_PLAYER_OPENED
                    || getState() == MediaPlayback.STATE_PLAYER_STOPPED) {
                    // Locator and flag are set before the thread starts so run() reads them.
                    this.locator = uri;
                    opening = true;
                    new Thread(this).start();
                } else {
                    throw new Exception("Player must be in stopped state");
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }



    private void prepare() throws MediaException {
        onPrepare();
    }



    /**
     * The repeat count is stored before the state check, so it changes even when the play is
     * rejected. OPENED or STOPPED starts playback, PAUSED resumes, and PLAYING keeps playing; any
     * other state throws.
     */
    public final void play(int repeats) {
        try {
            this.repeats = repeats;
            // a play that comes while the player opens is replayed once it is open
            if (this.opening) {
                this.setReplayPending(true);
                return;
            }
            this.setBusy();
            if (this.getState() != MediaPlayback.STATE_PLAYER_OPENED && this.getState() != MediaPlayback.STATE_PLAYER_STOPPED) {
                if (this.getState() == MediaPlayback.STATE_PLAYER_PAUSED) {
                    this.onResume();
                    this.setState(MediaPlayback.STATE_PLAYER_PLAYING);
                } else if (this.getState() != MediaPlayback.STATE_PLAYER_PLAYING) {
                    // Busy is cleared before throwing so a rejected call does not leave the player
                    // marked busy.
                    this.clearBusy();
                    throw new Exception("Wrong player state");
                }
            } else {
                this.onPlay();
                this.setState(MediaPlayback.STATE_PLAYER_PLAYING);
            }

            // Marks the play for replay by run() once the open finishes.
            if (this.opening) {
                this.setReplayPending(true);
            }

            this.clearBusy();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }



    /**
     * PLAYING moves to PAUSED through onPause; a player already PAUSED is left alone, and any
     * other state throws.
     */
    public final void pause() {
        try {
            setBusy();
            if (getState() == MediaPlayback.STATE_PLAYER_PLAYING) {
                onPause();
                setState(MediaPlayback.STATE_PLAYER_PAUSED);
            } else {
                if (getState() != MediaPlayback.STATE_PLAYER_PAUSED) {
                    clearBusy();
                    throw new Exception("Wrong player state");
                }
            }

            clearBusy();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }



    /**
     * Gives the same result as play() on a PAUSED or PLAYING player, but OPENED and STOPPED are
     * refused here.
     */
    public final void resume() {
        try {
            this.setBusy();
            if (this.getState() == MediaPlayback.STATE_PLAYER_PAUSED) {
                this.onResume();
                this.setState(MediaPlayback.STATE_PLAYER_PLAYING);
            } else if (this.getState() != MediaPlayback.STATE_PLAYER_PLAYING) {
                this.clearBusy();
                throw new Exception("Wrong player state");
            }

            this.clearBusy();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }



    /**
     * PLAYING or PAUSED moves to STOPPED through onStop; STOPPED is a no-op, and BEGIN, OPENED or
     * COMPLETED throw.
     */
    public final void stop() {
        try {
            setBusy();
            if (getState() == MediaPlayback.STATE_PLAYER_PAUSED || getState() == MediaPlayback.STATE_PLAYER_PLAYING) {
                onStop();
                setState(MediaPlayback.STATE_PLAYER_STOPPED);
            } else {
                if (getState() != MediaPlayback.STATE_PLAYER_STOPPED) {
                    clearBusy();
                    throw new Exception("Wrong player state");
                }
            }

            clearBusy();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }



    protected final Player getPlayer() {
        return this.player;
    }



    public final long getMediaTime() {
        return this.mediaTime;
    }



    /**
     * Empty hooks a subclass may override; run() and the transition methods call them before
     * changing state.
     */
    protected void onOpen() {
    }



    protected void onPrepare() throws MediaException {
    }



    protected void onPlay() throws MediaException {
    }



    protected void onPause() throws MediaException {
    }



    protected void onResume() throws MediaException {
    }



    protected void onStop() throws MediaException {
    }



    protected void onClose() {
    }



    /**
     * The cast to the inferred type parameter lets a checked exception leave a method without a
     * throws clause; callers write "throw rethrow(t)" so the compiler sees the path end. It never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
