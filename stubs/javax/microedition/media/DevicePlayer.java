/*
 * Stand-in for the media device (MMAPI, javax.microedition.media), ahead of the host's Manager, which
 * gives no player for a locator and has no camera: players for file:, http: and capture://video
 * content that follow the Player states and post the PlayerListener events, a video control that
 * takes snapshots, with only the members the code calls. Playing is timed, not heard or seen.
 */
package javax.microedition.media;

import java.util.Vector;

/**
 * A player of some content: it plays for the content's duration (a WAV header gives it; other
 * content plays at 16 kB a second), loopCount times, posting "started" as each pass begins and
 * "endOfMedia" as it ends.
 */
class DevicePlayer implements Player, Runnable {
    private final byte[] content;
    private final String type;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private int loopCount = 1;
    /** Where playing is, in microseconds. */
    private long mediaTime;
    private Thread playing;
    private DeviceVideo video;

    DevicePlayer(byte[] content, String type) {
        this.content = content;
        this.type = type;
    }

    public synchronized void realize() throws MediaException {
        check();
        if (state == UNREALIZED)
            state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED)
            state = PREFETCHED;
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED)
            return;
        state = STARTED;
        playing = new Thread(this);
        playing.start();
    }

    public synchronized void stop() throws MediaException {
        check();
        if (state == STARTED) {
            state = PREFETCHED;
            playing = null;
            notifyAll();
            post(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    public synchronized void deallocate() {
        if (state == STARTED || state == PREFETCHED)
            state = REALIZED;
        playing = null;
        notifyAll();
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED)
                return;
            state = CLOSED;
            playing = null;
            notifyAll();
        }
        post(PlayerListener.CLOSED, null);
    }

    private void check() throws MediaException {
        if (state == CLOSED)
            throw new MediaException("Player is closed");
    }

    /** The passes: each runs from mediaTime to the end of the content. */
    public void run() {
        Thread self = Thread.currentThread();
        while (true) {
            synchronized (this) {
                if (playing != self)
                    return;
            }
            post(PlayerListener.STARTED, new Long(mediaTime));
            synchronized (this) {
                // a camera runs until it is stopped
                while (getDuration() == TIME_UNKNOWN && playing == self) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                long end = System.currentTimeMillis() + (getDuration() - mediaTime) / 1000;
                for (long left; playing == self && (left = end - System.currentTimeMillis()) > 0;) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (playing != self) {
                    mediaTime = Math.min(getDuration(), getDuration() - (end - System.currentTimeMillis()) * 1000);
                    return;
                }
                mediaTime = 0;
                if (loopCount > 0 && --loopCount == 0) {
                    state = PREFETCHED;
                    playing = null;
                    loopCount = 1;
                }
            }
            post(PlayerListener.END_OF_MEDIA, new Long(getDuration()));
        }
    }

    private void post(String event, Object data) {
        Vector copy;
        synchronized (this) {
            copy = (Vector) listeners.clone();
        }
        for (int i = 0; i < copy.size(); i++)
            ((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, data);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        check();
        mediaTime = Math.max(0, Math.min(now, getDuration()));
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        return mediaTime;
    }

    public synchronized int getState() {
        return state;
    }

    /** The content's length in microseconds; a camera's is unknown. */
    public long getDuration() {
        if (content == null)
            return TIME_UNKNOWN;
        if (content.length > 44 && content[0] == 'R' && content[8] == 'W') {
            long rate = (content[28] & 255) | (content[29] & 255) << 8 | (content[30] & 255) << 16 | (long) (content[31] & 255) << 24;
            return rate == 0 ? 0 : (content.length - 44) * 1000000L / rate;
        }
        return content.length * 1000000L / 16000;
    }

    public String getContentType() {
        return type;
    }

    /** -1 loops for ever. */
    public synchronized void setLoopCount(int count) {
        loopCount = count;
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.addElement(listener);
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        Control video = getControl("VideoControl");
        return video == null ? new Control[0] : new Control[] { video };
    }

    /** A video control for video content and the camera. */
    public synchronized Control getControl(String name) {
        if ((name.equals("VideoControl") || name.equals("javax.microedition.media.control.VideoControl"))
                && type.startsWith("video/")) {
            if (video == null)
                video = new DeviceVideo(this);
            return video;
        }
        return null;
    }
}
