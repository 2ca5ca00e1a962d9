/*
 * Drives device-side bridge commands through BridgeTest.reply: system and screen queries,
 * launching applications listed in the "applications" property, a call, a position from the
 * "location" property, file operations in a fresh folder, SMS and MMS sending checked against
 * MessageCenter.sent, and a MIME lookup. start writes the five-byte file a.txt holding "hello"
 * into that folder, which the file size, copy, listing and attachment checks all rely on.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** Device bridge commands from the proxy stand-in, on the device stand-ins and the host. */
public class DeviceCommandsTest {
    /**
     * nanoTime gives each run its own folder, so files from an earlier run do not make the copy or
     * listing checks fail.
     */
    static String dir = "file:///c/files" + System.nanoTime() + "/";

    @BeforeClass
    public static void start() throws Exception {
        // Set before BridgeTest.start; the applications test expects exactly these two names,
        // Calculator and Notes, joined by ';'.
        System.setProperty("applications", "calc=Calculator;notes=Notes");
        BridgeTest.start();
        // The folder must exist before the file inside it can be created.
        FileConnection folder = (FileConnection) Connector.open(dir);
        folder.mkdir();
        folder.close();
        FileConnection file = (FileConnection) Connector.open(dir + "a.txt");
        file.create();
        OutputStream out = file.openOutputStream();
        out.write("hello".getBytes());
        out.close();
        file.close();
    }

    static String reply(String command) throws Exception {
        return BridgeTest.reply(command);
    }

    @Test
    public void systemAndDevice() throws Exception {
        DisplayHolder canvas = DisplayHolder.getInstance();
        // The touch answer may be either yes or no; only its form is checked.
        assertTrue(reply("system.isTouchScreen").matches("status 0 type 1: (yes|no)"));
        assertEquals("status 0 type 2: " + canvas.getWidth(), reply("system.getScreenWidth"));
        assertEquals("status 0 type 2: " + canvas.getHeight(), reply("system.getScreenHeight"));
        assertTrue(reply("system.getTotalMemory").matches("status 0 type 2: \\d+"));
        // Colour depth comes back as type 1 text, not as a type 2 number like the sizes above.
        assertEquals("status 0 type 1: " + Browser.display.numColors(), reply("system.getColorDepth"));
        assertTrue(reply("system.getManufacturer").startsWith("status 0 type 1: "));
        assertEquals("status 0 type 1: OK", reply("device.vibrate duration=1"));
        // Only the reply to openURL is checked, here for a local address on port 9.
        assertEquals("status 0 type 1: OK", reply("system.openURL url_name=127.0.0.1:9/none"));
    }

    @Test
    public void applications() throws Exception {
        assertEquals("status 0 type 1: Calculator;Notes", reply("device.getAvailableApplications"));
        assertEquals("status 0 type 1: Application launched", reply("device.launchApplication application=Notes"));
        // Launching an unknown name answers with a message ending "Application not found".
        assertTrue(reply("device.launchApplication application=Missing").endsWith("Application not found"));
    }

    @Test
    public void voiceCall() throws Exception {
        // Only that some status comes back is checked, not which one.
        assertTrue(reply("telephony.voiceCall recipient=123").startsWith("status "));
    }

    @Test
    public void location() throws Exception {
        // With no "location" property there is no fix and the reply is status 5 "No position".
        System.clearProperty("location");
        assertEquals("status 5 type 1: No position", reply("geolocation.getCurrentPosition"));
        // "52.5,13.25" is read as latitude then longitude; the reply is a type 0 JSON object with
        // a fixed accuracy of 100 and a timestamp.
        System.setProperty("location", "52.5,13.25");
        String fix = reply("geolocation.getCurrentPosition");
        assertTrue(fix, fix.startsWith("status 0 type 0: {\"coords\":{\"latitude\":52.5,\"longitude\":13.25,\"accuracy\":100},\"timestamp\":"));
    }

    @Test
    public void files() throws Exception {
        assertTrue(reply("filesystem.getFileSystemRoots").indexOf("c/") > 0);
        assertEquals("status 0 type 1: a.txt", reply("filesystem.getDirectoryFileNames path_1=" + dir));
        assertEquals("status 0 type 1: 5", reply("filesystem.getFileSize path_1=" + dir + "a.txt"));
        // A missing file gives status 4 with the message text exactly as written.
        assertEquals("status 4 type 1: File does not exists", reply("filesystem.getFileSize path_1=" + dir + "none.txt"));
        assertEquals("status 0 type 1: false", reply("filesystem.isFileDirectory path_1=" + dir + "a.txt"));
        // The first copy creates b.txt, so the same copy again is refused with status 4.
        assertEquals("status 0 type 1: OK", reply("filesystem.copyFile path_1=" + dir + "a.txt path_2=" + dir + "b.txt"));
        assertEquals("status 4 type 1: Destination file already exists",
                reply("filesystem.copyFile path_1=" + dir + "a.txt path_2=" + dir + "b.txt"));
        assertEquals("status 0 type 1: OK", reply("filesystem.moveFile path_1=" + dir + "b.txt path_2=" + dir + "c.txt"));
        // The search under dir for c* with indexes 0 to 5 finds only c.txt, the moved file, and
        // returns its full URL.
        assertEquals("status 0 type 1: " + dir + "c.txt", reply("filesystem.findFiles search_root=" + dir + " match_file=c* start_index=0 end_index=5"));
        assertEquals("status 0 type 1: OK", reply("filesystem.deleteFile path_1=" + dir + "c.txt"));
        // getFile answers with the folder, without its trailing slash, then ';' and the file name.
        assertEquals("status 0 type 1: " + dir.substring(0, dir.length() - 1) + ";a.txt", reply("filesystem.getFile path_1=" + dir + "a.txt"));
    }

    @Test
    public void messaging() throws Exception {
        // Earlier sends are counted first because MessageCenter.sent is shared across tests; the
        // three sends below must add exactly three.
        int sent = org.microemu.cldc.sms.MessageCenter.sent.size();
        assertEquals("status 0 type 1: OK", reply("messaging.sendSMS recipients=123 body=hi"));
        assertEquals("status 0 type 1: OK", reply("messaging.sendMMS recipients=123 subject=S body=text"));
        assertEquals("status 0 type 1: OK", reply("messaging.sendMMS recipients=123 subject=A body=text attachments=" + dir + "a.txt"));
        // Sending completes after the OK replies, so the loop waits up to 100 times 20 ms.
        for (int i = 0; i < 100 && org.microemu.cldc.sms.MessageCenter.sent.size() < sent + 3; i++)
            Thread.sleep(20);
        assertEquals(sent + 3, org.microemu.cldc.sms.MessageCenter.sent.size());
        javax.wireless.messaging.MultipartMessage mms = (javax.wireless.messaging.MultipartMessage)
                org.microemu.cldc.sms.MessageCenter.sent.lastElement();
        // Two parts: the text body and the attached a.txt, whose content is "hello".
        assertEquals(2, mms.getMessageParts().length);
        assertEquals("hello", new String(mms.getMessageParts()[1].getContent()));
        // An attachment that does not exist makes the send fail with status 5.
        assertTrue(reply("messaging.sendMMS recipients=123 attachments=" + dir + "none.txt").startsWith("status 5 type 1: "));
        assertEquals("status 0 type 1: image/png", reply("messaging.getMimetypeFromExt filename=a.png"));
    }
}
