/*
 * Stand-in for the media device (MMAPI, javax.microedition.media), ahead of the host's Manager, which
 * gives no player for a locator and has no camera: players for file:, http: and capture://video
 * content that follow the Player states and post the PlayerListener events, a video control that
 * takes snapshots, with only the members the code calls. Playing is timed, not heard or seen.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    void setDisplayFullScreen(boolean fullScreen) throws MediaException;
    byte[] getSnapshot(String imageType) throws MediaException;
}
