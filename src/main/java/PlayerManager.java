/*
 * Keeps named PlayerGroup objects and routes player commands to them by group name and player id.
 * The add methods create a group on first use and a player only if that id is not yet in the
 * group, so repeated adds change nothing; a video player is a VideoPlayback and an audio player a
 * LoopingPlayerListener. Each command finds the group and forwards the call, throwing when the
 * group is missing, while errors from the group or player pass through unchanged. The aggregate
 * checks and stopAll walk every group.
 */
import java.util.Vector;

public class PlayerManager {
	/**
	 * Groups in creation order; names stay unique because the add methods reuse an existing group.
	 */
	Vector groups;
	private final MediaTask task;

	

    /**
     * Linear scan by exact, case-sensitive name; returns null when absent, and a null name throws
     * NullPointerException from equals.
     */
    private PlayerGroup findGroup(String name) {
        PlayerGroup pr = null;
        int i = 0;
        boolean found = false;
        for (i = 0; i < groups.size(); ++i) {
            pr = (PlayerGroup)groups.elementAt(i);
            if (!name.equals(pr.getName())) continue;
            found = true;
            break;
        }
        if (found == true) {
            return pr;
        }
        return null;
    }


    /**
     * True as soon as any group has a kind-0 player in PLAYING; false when there are no groups.
     */
    public boolean isAudioPlaying() {
        PlayerGroup pr = null;
        int i = 0;
        for (i = 0; i < groups.size(); ++i) {
            pr = (PlayerGroup)groups.elementAt(i);
            if (!pr.isAudioPlaying()) continue;
            return true;
        }
        return false;
    }

    /**
     * Same scan as isAudioPlaying, looking for a PLAYING player of kind 1.
     */
    public boolean isVideoPlaying() {
        PlayerGroup pr = null;
        int i = 0;
        for (i = 0; i < groups.size(); ++i) {
            pr = (PlayerGroup)groups.elementAt(i);
            if (!pr.isVideoPlaying()) continue;
            return true;
        }
        return false;
    }

    /** Stops every playing or paused player of every group. */
    public void stopAll() {
        for (int i = 0; i < groups.size(); ++i) {
            Vector group = ((PlayerGroup) groups.elementAt(i)).players;
            for (int j = 0; j < group.size(); ++j) {
                MediaPlayback player = (MediaPlayback) group.elementAt(j);
                // Other states are skipped because stop() throws for BEGIN, OPENED and COMPLETED.
                if (player.getState() == MediaPlayback.STATE_PLAYER_PLAYING
                        || player.getState() == MediaPlayback.STATE_PLAYER_PAUSED)
                    player.stop();
            }
        }
    }

    /**
     * Starts with no groups; the task is handed to every group and player created later.
     */
    public PlayerManager(MediaTask task)
	{
		this.task = task;
		this.groups = new Vector();
	}

    /**
     * Calling twice with ("bg", 3) creates group "bg" and player 3 once; the second call changes
     * nothing. Ids are looked up only within the named group, so one id may exist in two groups.
     */
    public void addVideoPlayer(String name, int playerid) {
        PlayerGroup pr = findGroup(name);
        if (pr == null) {
            pr = new PlayerGroup(task,name);
            groups.addElement(pr);
        }
        if (pr.hasPlayer(playerid) == false) {
            System.out.println("Creating new video player, id: " + playerid);
            VideoPlayback mp = new VideoPlayback(task,playerid);
            pr.addPlayer(mp);
        }
    }

    /**
     * Same steps as addVideoPlayer, building a LoopingPlayerListener instead.
     */
    public void addAudioPlayer(String name, int playerid) {
        PlayerGroup pr = this.findGroup(name);
        if (pr == null) {
            pr = new PlayerGroup(task,name);
            this.groups.addElement(pr);
        }
        if (pr.hasPlayer(playerid) == false) {
            System.out.println("Creating new audio player, id: " + playerid);
            LoopingPlayerListener player = new LoopingPlayerListener(task,playerid);
            pr.addPlayer(player);
        }
    }

    /**
     * A missing group here throws "Couldn't open the player" rather than the not-found message;
     * the open itself continues on the player's own thread.
     */
    public void openPlayer(String name, int playerid, String url) {
        try {
            PlayerGroup pr = this.findGroup(name);
            if (pr != null) {
                pr.openPlayer(playerid, url);
            } else {
                throw new Exception("Couldn't open the player");
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void playPlayer(String name, int playerid, int repeats) {
        try {
            PlayerGroup pr = this.findGroup(name);
            if (pr != null) {
                pr.playPlayer(playerid, repeats);
            } else {
                throw new Exception("Player not found. Try player.open");
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void pausePlayer(String name, int playerid) {
        try {
            PlayerGroup pr = this.findGroup(name);
            if (pr != null) {
                pr.pausePlayer(playerid);
            } else {
                throw new Exception("Player not found. Try player.open");
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void resumePlayer(String name, int playerid) {
        try {
            PlayerGroup pr = this.findGroup(name);
            if (pr != null) {
                pr.resumePlayer(playerid);
            } else {
                throw new Exception("Player not found. Try player.open");
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void stopPlayer(String name, int playerid) {
        try {
            PlayerGroup pr = this.findGroup(name);
            if (pr != null) {
                pr.stopPlayer(playerid);
            } else {
                throw new Exception("Player not found. Try player.open");
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * A missing group or player id throws rather than returning false.
     */
    public boolean isPlayerBusy(String name, int playerid) {
        try {
            PlayerGroup pr = this.findGroup(name);
            if (pr != null) {
                return pr.isPlayerBusy(playerid);
            }
            throw new Exception("Player not found. Try player.open");
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public String getPlayerState(String name, int playerid) {
        try {
            PlayerGroup pr = this.findGroup(name);
            if (pr != null) {
                return pr.getPlayerState(playerid);
            }
            throw new Exception("Player not found. Try player.open");
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Same unchecked rethrow used by PlayerGroup and MediaPlayback.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
