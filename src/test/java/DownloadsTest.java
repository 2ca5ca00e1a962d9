/*
 * Exercises DownloadTask, UrlFetcher and StreamProtocolHandler against an HttpStandIn on port
 * 19090 that serves a temporary folder and logs each request into requests. DownloadTask reports
 * its state into DisplayHolder's downloadStates map by id, and waitFor polls that map; the states
 * seen here are 1 after pause, 2 after a finished download and 3 after cancel. DeviceBase.httpOnly
 * selects the proxied path and is put back to false by the test that sets it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Downloads, the fire-and-forget request and streamed tag events against the stand-ins. */
public class DownloadsTest {
    static HttpStandIn http;
    static final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    static File data;
    /**
     * Filled with i*7 + i/1000 cast to a byte, so the content does not simply repeat every 256
     * bytes and a misplaced chunk shows up in the comparison.
     */
    static byte[] bytes = new byte[600000];
    /**
     * A fresh folder URL per run so earlier files do not get in the way.
     */
    static String folder = "file:///c/downloads" + System.nanoTime() + "/";

    @BeforeClass
    public static void start() throws Exception {
        File root = new File(System.getProperty("java.io.tmpdir"), "http" + System.nanoTime());
        root.mkdirs();
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7 + i / 1000);
        data = new File(root, "data.bin");
        FileOutputStream out = new FileOutputStream(data);
        out.write(bytes);
        out.close();
        out = new FileOutputStream(new File(root, "target.txt"));
        out.write("target".getBytes());
        out.close();
        http = new HttpStandIn(root, 19090, new java.io.PrintStream(requests, true));
        PageTest.start();
    }

    @AfterClass
    public static void stop() {
        http.close();
    }

    static Integer state(int id) {
        // Null until the task with that id has reported a state.
        return (Integer) DisplayHolder.getInstance().downloadStates.get(new Integer(id));
    }

    static void waitFor(int id, int state) throws Exception {
        // Polls up to 400 times at 25 ms, about ten seconds, then asserts, so a state never
        // reached fails showing the last one seen.
        for (int i = 0; i < 400 && !new Integer(state).equals(state(id)); i++)
            Thread.sleep(25);
        assertEquals(new Integer(state), state(id));
    }

    static byte[] read(String url) throws Exception {
        FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
        InputStream in = file.openInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        in.close();
        file.close();
        return out.toByteArray();
    }

    @Test
    public void aFileDownloadsDirectlyOverHttp() throws Exception {
        DeviceBase.httpOnly = false;
        // Id 101 is the key under which this task's state appears in downloadStates.
        DownloadTask task = new DownloadTask("http://127.0.0.1:19090/data.bin", "http://127.0.0.1:19090/data.bin", 101,
                folder + "direct.bin", true);
        task.start();
        waitFor(101, 2);
        assertArrayEquals(bytes, read(folder + "direct.bin"));
    }

    @Test
    public void aProxiedDownloadPausesResumesIsCancelledAndRestarts() throws Exception {
        DeviceBase.httpOnly = true;
        try {
            DownloadTask task = new DownloadTask(data.getPath(), data.getPath(), 102, folder + "proxied.bin", true);
            task.start();
            // Waits until some bytes have arrived before pausing, so the pause lands mid-transfer
            // and bytesDone below is less than the full size.
            for (int i = 0; i < 400 && task.getBytesDone() == 0; i++)
                Thread.sleep(5);
            task.pause();
            waitFor(102, 1);
            assertTrue(task.getBytesDone() < bytes.length);
            // After restart the finished file must still equal all 600000 bytes.
            task.restart();
            waitFor(102, 2);
            assertArrayEquals(bytes, read(folder + "proxied.bin"));

            task.cancel();
            waitFor(102, 3);
            // A cancelled task can be started again and completes to the same content.
            task.start();
            waitFor(102, 2);
            assertArrayEquals(bytes, read(folder + "proxied.bin"));
        } finally {
            // Restored in finally because httpOnly is static and the other tests expect false.
            DeviceBase.httpOnly = false;
        }
    }

    @Test
    public void aGetFollowsRedirects() throws Exception {
        // The redirect target is percent-encoded in the to= parameter; the log must show GET
        // /target.txt after GET /redirect.
        new UrlFetcher("http://127.0.0.1:19090/redirect?to=http%3A%2F%2F127.0.0.1%3A19090%2Ftarget.txt").run();
        String log = requests.toString();
        assertTrue(log, log.indexOf("GET /redirect") >= 0 && log.indexOf("GET /target.txt") > log.indexOf("GET /redirect"));
    }

    @Test
    public void streamedTagEventsAreReadAndAProtocolErrorIsReported() throws Exception {
        new StreamProtocolHandler("http://127.0.0.1:19090/events", 0, 0, "GET", false, null).run();
        new StreamProtocolHandler("http://127.0.0.1:19090/bad-events", 0, 0, "GET", false, null).run();
        // Output is flushed before Emulator.output is read so every printed line is in it.
        AppServices.instance.flush();
        String output = Emulator.output.toString();
        assertTrue(output, output.indexOf("greeting\nhello events\ngreeting") >= 0);
        // /bad-events must end in a protocol error, printed with the code 9.
        assertTrue(output, output.indexOf("Protocol error (9)") >= 0);
    }
}
