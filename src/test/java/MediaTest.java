/*
 * Plays WAV files written by wav() through the audioplayer, videoplayer and multimedia bridge
 * commands and follows player states with waitStatus, whose replies read "playerid;DONE;state". It
 * also takes camera pictures and snapshots into the same fresh folder and checks the saved file.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** Media and camera bridge commands on the media device stand-in. */
public class MediaTest {
    static String dir = "file:///c/media" + System.nanoTime() + "/";

    /** A WAV of the given milliseconds, 8 kHz mono 8-bit. */
    static void wav(String name, int ms) throws Exception {
        // 8000 one-byte samples a second is 8 bytes per millisecond: 150 ms gives 1200 data bytes
        // and 3000 ms gives 24000.
        int data = 8 * ms;
        // The 44-byte header follows the standard RIFF WAVE layout.
        byte[] b = new byte[44 + data];
        System.arraycopy("RIFF".getBytes(), 0, b, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, b, 8, 8);
        // fmt chunk size 16, format 1 (PCM), one channel.
        b[16] = 16;
        b[20] = 1;
        b[22] = 1;
        // Sample rate and byte rate are both 0x1f40, which is 8000, stored little-endian.
        b[24] = (byte) 0x40;
        b[25] = 0x1f;
        b[28] = (byte) 0x40;
        b[29] = 0x1f;
        // Block align 1 and 8 bits per sample.
        b[32] = 1;
        b[34] = 8;
        System.arraycopy("data".getBytes(), 0, b, 36, 4);
        // The data size fills its two low bytes, little-endian, enough for the 24000 of the long
        // file.
        b[40] = (byte) data;
        b[41] = (byte) (data >> 8);
        FileConnection file = (FileConnection) Connector.open(dir + name);
        file.create();
        OutputStream out = file.openOutputStream();
        out.write(b);
        out.close();
        file.close();
    }

    @BeforeClass
    public static void start() throws Exception {
        // BridgeTest.start runs first; the file connections and replies below need the running
        // program.
        BridgeTest.start();
        FileConnection folder = (FileConnection) Connector.open(dir);
        folder.mkdir();
        folder.close();
        wav("short.wav", 150);
        wav("long.wav", 3000);
    }

    static String reply(String command) throws Exception {
        return BridgeTest.reply(command);
    }

    /**
     * Polls up to 100 times with a 20 ms pause and returns the last status even if the state never
     * came, so the caller's assertEquals shows what was seen.
     */
    static String waitStatus(String player, String state) throws Exception {
        String status = "";
        for (int i = 0; i < 100 && !status.endsWith(state); i++) {
            status = reply("audioplayer.status _source=g playerid=" + player);
            Thread.sleep(20);
        }
        return status;
    }

    @Test
    public void anAudioFilePlaysNTimesPausesResumesAndStops() throws Exception {
        assertEquals("status 0 type 1: OK", reply("audioplayer.open _source=g playerid=1 url=" + dir + "short.wav"));
        assertEquals("status 0 type 1: 1;DONE;opened", waitStatus("1", "opened"));
        long start = System.currentTimeMillis();
        // repeats=3 plays the 150 ms file three times, nominally 450 ms, and the check allows 400
        // ms.
        assertEquals("status 0 type 1: OK", reply("audioplayer.play _source=g playerid=1 repeats=3"));
        assertEquals("status 0 type 1: 1;DONE;stopped", waitStatus("1", "stopped"));
        assertTrue("three passes of 150 ms", System.currentTimeMillis() - start >= 400);

        // The three-second file keeps playing while pause and resume are sent.
        reply("audioplayer.open _source=g playerid=2 url=" + dir + "long.wav");
        waitStatus("2", "opened");
        reply("audioplayer.play _source=g playerid=2 repeats=1");
        assertEquals("status 0 type 1: TRUE", reply("multimedia.isAudioPlaying"));
        assertEquals("status 0 type 1: OK", reply("audioplayer.pause _source=g playerid=2"));
        assertEquals("status 0 type 1: 2;DONE;paused", waitStatus("2", "paused"));
        assertEquals("status 0 type 1: OK", reply("audioplayer.resume _source=g playerid=2"));
        assertEquals("status 0 type 1: 2;DONE;playing", waitStatus("2", "playing"));
        assertEquals("status 0 type 1: OK", reply("audioplayer.stop _source=g playerid=2"));
        assertEquals("status 0 type 1: 2;DONE;stopped", waitStatus("2", "stopped"));
        // A stopped player cannot be paused; the reply is status 5 starting with ERROR.
        assertTrue(reply("audioplayer.pause _source=g playerid=2").startsWith("status 5 type 1: ERROR"));
    }

    @Test
    public void aVideoPlaysAndStopAllStopsEverything() throws Exception {
        // The video player accepts the same WAV file.
        assertEquals("status 0 type 1: OK", reply("videoplayer.open _source=v playerid=1 url=" + dir + "long.wav"));
        assertEquals("status 0 type 1: OK", reply("videoplayer.play _source=v playerid=1 repeats=1"));
        reply("audioplayer.open _source=a playerid=1 url=" + dir + "long.wav");
        reply("audioplayer.play _source=a playerid=1 repeats=1");
        String playing = "";
        // Video playing is polled because it may start only after the play reply.
        for (int i = 0; i < 100 && !playing.endsWith("TRUE"); i++) {
            playing = reply("multimedia.isVideoPlaying");
            Thread.sleep(20);
        }
        assertEquals("status 0 type 1: TRUE", playing);
        // stopall stops both the video and the audio player, and both queries then answer FALSE.
        assertEquals("status 0 type 1: OK", reply("multimedia.stopall"));
        assertEquals("status 0 type 1: FALSE", reply("multimedia.isVideoPlaying"));
        assertEquals("status 0 type 1: FALSE", reply("multimedia.isAudioPlaying"));
    }

    @Test
    public void theCameraSavesSnapshots() throws Exception {
        // takePicture answers with the file name it saved to and leaves a screen current on the
        // display.
        assertEquals("status 0 type 1: " + dir + "shot.png", reply("camera.takePicture filename=" + dir + "shot.png"));
        assertTrue(Browser.display.getCurrent() != null);
        reply("camera.start");
        assertEquals("status 0 type 1: " + dir + "shot2.png", reply("camera.saveSnapshot filename=" + dir + "shot2.png"));
        assertEquals("status 0 type 1: OK", reply("camera.stop"));
        assertEquals("status 0 type 1: encoding=png encoding=jpeg", reply("camera.getSupportedEncodings"));
        // After camera.stop a snapshot fails with status 5.
        assertEquals("status 5 type 1: No camera started", reply("camera.saveSnapshot filename=" + dir + "shot3.png"));
        FileConnection file = (FileConnection) Connector.open(dir + "shot2.png");
        // The snapshot taken while the camera ran exists and holds more than 100 bytes.
        assertTrue(file.exists() && file.fileSize() > 100);
        file.close();
    }
}
