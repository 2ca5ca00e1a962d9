/*
 * Stand-in for the media device (MMAPI, javax.microedition.media), ahead of the host's Manager, which
 * gives no player for a locator and has no camera: players for file:, http: and capture://video
 * content that follow the Player states and post the PlayerListener events, a video control that
 * takes snapshots, with only the members the code calls. Playing is timed, not heard or seen.
 */
package javax.microedition.media.control;

public interface GUIControl extends javax.microedition.media.Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
