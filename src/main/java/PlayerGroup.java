/*
 * Named collection of MediaPlayback objects, looked up by player id. Each control method finds the
 * player and forwards the call, turning an unknown id into the exception "Player not found. Try
 * player.open", while exceptions from the player pass through unchanged via rethrow. The audio and
 * video checks look for a player of a given kind that is PLAYING.
 */
import java.util.Vector;

class PlayerGroup {
	private String name;
	/**
	 * Package-visible so PlayerManager.stopAll can walk the players directly; kept in insertion
	 * order.
	 */
	Vector players;
	private final MediaTask task;
	
    public PlayerGroup(MediaTask task,String name) {
    	this.task = task;
        this.players = new Vector();
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }
    
    public boolean hasPlayer(int playerid) {
        MediaPlayback mp = findPlayer(playerid);
        if (mp != null)	{
            return true;
        }
        return false;
    }

    /**
     * Appends without checking the id; the add methods of PlayerManager call hasPlayer first so an
     * id appears once per group.
     */
    public void addPlayer(MediaPlayback player) {
        this.players.addElement(player);
    }

    /**
     * Audio means a player kind of 0 and state PLAYING; every other player is skipped.
     */
    public boolean isAudioPlaying() {
        // Returns on the first match; an empty group gives false.
        MediaPlayback mp = null;
        int i = 0;
        for (i = 0; i < this.players.size(); ++i) {
            mp = (MediaPlayback)this.players.elementAt(i);
            if (mp.getPlayerKind() != 0 || mp.getState() != MediaPlayback.STATE_PLAYER_PLAYING) continue;
            return true;
        }
        return false;
    }

    /**
     * Video means a player kind of 1, the value VideoPlayback sets.
     */
    public boolean isVideoPlaying() {
        MediaPlayback mp = null;
        int i = 0;
        for (i = 0; i < this.players.size(); ++i) {
            mp = (MediaPlayback)this.players.elementAt(i);
            if (mp.getPlayerKind() != 1 || mp.getState() != MediaPlayback.STATE_PLAYER_PLAYING) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns once the player's open thread has started, not when the media is ready; isPlayerBusy
     * and getPlayerState show progress.
     */
    public void openPlayer(int playerid, String url) {
        try {
            MediaPlayback mp = this.findPlayer(playerid);
            if (mp != null) {
                mp.open(url);
            } else {
                throw new Exception("Player not found. Try player.open");
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * A play that arrives while the player is still opening is deferred by MediaPlayback.play, so
     * this can return before playback starts.
     */
    public void playPlayer(int playerid, int repeats) {
        try {
            MediaPlayback mp = this.findPlayer(playerid);
            if (mp != null) {
                mp.play(repeats);
            } else {
                throw new Exception("Player not found. Try player.open");
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void pausePlayer(int playerid) {
        try {
            MediaPlayback mp = this.findPlayer(playerid);
            if (mp != null) {
                mp.pause();
            } else {
                throw new Exception("Player not found. Try player.open");
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void resumePlayer(int playerid) {
        try {
            MediaPlayback mp = this.findPlayer(playerid);
            if (mp != null) {
                mp.resume();
            } else {
                throw new Exception("Player not found. Try player.open");
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void stopPlayer(int playerid) {
        try {
            MediaPlayback mp = this.findPlayer(playerid);
            if (mp != null) {
                mp.stop();
            } else {
                throw new Exception("Player not found. Try player.open");
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * An unknown id throws rather than returning false.
     */
    public boolean isPlayerBusy(int playerid) {
        try {
            MediaPlayback mp = this.findPlayer(playerid);
            if (mp != null) {
                return mp.isBusy();
            }
            throw new Exception("Player not found. Try player.open");
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Returns a name such as "playing" or "stopped" from getStateName.
     */
    public String getPlayerState(int playerid) {
        try {
            MediaPlayback mp = this.findPlayer(playerid);
            if (mp != null) {
                return mp.getStateName();
            }
            throw new Exception("Player not found. Try player.open");
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Linear scan returning the first player with that id, or null. The found flag is needed
     * because mp still holds the last element after a miss.
     */
    private MediaPlayback findPlayer(int playerid) {
        MediaPlayback mp = null;
        int i = 0;
        boolean found = false;
        for (i = 0; i < this.players.size(); ++i) {
            mp = (MediaPlayback)this.players.elementAt(i);
            if (playerid != mp.getPlayerId()) continue;
            found = true;
            break;
        }
        if (found == true) {
            return mp;
        }
        return null;
    }

    /**
     * Same unchecked rethrow as in MediaPlayback, keeping the original exception type.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
