/*
 * Stand-in for the media device (MMAPI, javax.microedition.media), ahead of the host's Manager, which
 * gives no player for a locator and has no camera: players for file:, http: and capture://video
 * content that follow the Player states and post the PlayerListener events, a video control that
 * takes snapshots, with only the members the code calls. Playing is timed, not heard or seen.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.control.VideoControl;

/** The video control: its picture is a frame the device draws with the time it was taken. */
class DeviceVideo implements VideoControl {
    private final DevicePlayer player;
    private boolean fullScreen;

    DeviceVideo(DevicePlayer player) {
        this.player = player;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return new javax.microedition.lcdui.StringItem(null, player.getContentType());
    }

    public void setDisplayFullScreen(boolean fullScreen) throws MediaException {
        this.fullScreen = fullScreen;
    }

    /** The current frame as a PNG ("encoding=png", the default) or JPEG ("encoding=jpeg"). */
    public byte[] getSnapshot(String encoding) throws MediaException {
        if (player.getState() != Player.STARTED)
            throw new MediaException("Not playing");
        String format = encoding != null && encoding.indexOf("jpeg") >= 0 ? "jpeg" : "png";
        java.awt.image.BufferedImage frame = new java.awt.image.BufferedImage(160, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
        long now = System.currentTimeMillis();
        for (int y = 0; y < 120; y++)
            for (int x = 0; x < 160; x++)
                frame.setRGB(x, y, (int) ((x * 0x010000 + y * 0x000200 + now / 10) & 0xffffff));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(frame, format, bytes);
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            throw new MediaException(e.getMessage());
        }
    }
}
