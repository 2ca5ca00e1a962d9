/*
 * Downloads a URL into a file on a worker thread. It uses plain HTTP or, when DeviceBase.httpOnly
 * is set, a proxy reader that can resume from the file's current size, and reports state codes to
 * the VM. Each task registers itself by id in a static table. pause, cancel and abort set the
 * state and raise the cancel flag, then close the connections so that a blocked transfer loop
 * exits. scheduleNotify defers a state report through DeviceBase.runLater. At most two threads are
 * held, and run is synchronized, so a second thread waits for the first to return.
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

class DownloadTask implements Runnable {

    private String url;

    private Thread[] threads;

    private String fallbackUrl;

    private int id;

    private String filePath;

    /**
     * Keyed by Integer id; a new task with an id already in use replaces the earlier entry.
     */
    private static Hashtable tasks = new Hashtable();

    private ResourceReader reader;

    private HttpConnection2 connection;

    private int state;

    private int expectedLength;

    private boolean cancelled;

    private int bytesDone;

    private boolean saved;

    private boolean running;

    private boolean httpMode;

    private boolean stopped;

    /**
     * Each resource is nulled after closing and close errors are ignored, so repeated calls are
     * harmless.
     */
    private void closeConnections() {
        if (reader != null) {
            DeviceBase.closeQuietly(reader);
            reader = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable e) { }
            connection = null;
        }
    }

    /**
     * Pushes the task id and the code as operands, runs handler 0x48 and flushes.
     */
    private void sendState(int value) {
        AppServices.instance.prepare();
        AppServices.vm.pushOperand(id);
        AppServices.vm.pushOperand(value);
        AppServices.instance.execute(0, 0x48);
        DeviceBase.sendFlush();
    }

    /**
     * saved starts as !resume, and the first run passes !saved to the file system's open call as
     * its second argument.
     */
    DownloadTask(String url, String fallbackUrl, int id, String filePath, boolean resume) {
        threads = new Thread[2];
        state = 0;
        expectedLength = -1;
        bytesDone = 0;
        saved = false;
        running = false;
        stopped = false;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        tasks.put(new Integer(id), this);
        this.id = id;
        this.filePath = filePath;
        saved = !resume;
        httpMode = !DeviceBase.httpOnly;
    }

    public static DownloadTask getById(int id) {
        return (DownloadTask) tasks.get(new Integer(id));
    }

    /**
     * Fills the first free slot of two; when both are taken, the call does nothing.
     */
    public void start() {
        stopped = false;
        synchronized (threads) {
            if (threads[0] == null) {
                threads[0] = new Thread(this);
                threads[0].start();
            } else if (threads[1] == null) {
                threads[1] = new Thread(this);
                threads[1].start();
            }
        }
    }

    /**
     * Shifts the waiting thread, if any, into slot 0 so that a later start can fill slot 1 again.
     */
    private void removeFinishedThread() {
        synchronized (threads) {
            threads[0] = threads[1];
            threads[1] = null;
        }
    }

    public synchronized void run() {
        FileConnection2 fileConn = null;
        OutputStream stream = null;
        DataInputStream input = null;
        try {
            // A stop requested before this thread got the lock ends it without opening the file,
            // though the finally block still reports state and frees the slot.
            if (stopped) {
                return;
            }
            cancelled = false;
            running = true;
            fileConn = AppServices.fileSystem.open(filePath, !saved, 3);
            saved = fileConn.exists();
            filePath = fileConn.getName();
            int offset = 0;
            bytesDone = 0;
            // Resume happens only when state is already 4 and the proxy is in use. For example,
            // 1000 bytes on disk gives offset 1000, so bytesDone starts at 1000 and the proxy
            // request carries 1000 in flags[37].
            if (state == 4 && !httpMode) {
                offset = (int) fileConn.fileSize();
                bytesDone = offset;
                notifyState();
            }
            stream = fileConn.openOutputStream(offset);
            state = 4;
            notifyState();
            int length = -1;
            // In HTTP mode a non-OK response switches to fallbackUrl once, and a failure on
            // fallbackUrl itself aborts. The proxy branch leaves failed at 0, so it runs once.
            while (!cancelled) {
                int failed = 0;
                closeConnections();
                if (httpMode) {
                    connection = HttpConnectionImpl.open(
                            DeviceBase.toUrl(url), null, "GET");
                    input = connection.openDataInputStream();
                    length = (int) connection.getLength();
                    failed = connection.getResponseCode() != HttpConnection.HTTP_OK ? 1 : 0;
                } else {
                    Object[] values = new Object[94];
                    int[] flags = new int[94];
                    flags[29] = 2;
                    flags[37] = offset;
                    values[53] = url;
                    DeviceBase.reset();
                    reader = CallbackTarget.openReader(values, flags,
                                Urls.hash(url, null));
                    input = new DataInputStream(reader);
                    // the proxy prefixes the content with its big-endian length
                    length = (input.readUnsignedByte() << 24) +
                            (input.readUnsignedByte() << 16) +
                            (input.readUnsignedByte() << 8) +
                            input.readUnsignedByte();
                }
                if (failed == 0) {
                    break;
                }
                if (url.equals(fallbackUrl)) {
                    abort();
                    return;
                }
                url = fallbackUrl;
            }
            // A length that differs from one learned on an earlier run aborts, and the raised
            // cancel flag then skips the copy loop.
            if (expectedLength != -1 && length != expectedLength) {
                abort();
            } else {
                expectedLength = length;
            }
            byte[] buffer = new byte[0x200];
            notifyState();
            // Copies in 512-byte reads until the expected length is reached, or until end of
            // stream when the length is -1. For example, 1200 bytes arrive as reads of 512, 512
            // and 176.
            while (!cancelled && (bytesDone < expectedLength || expectedLength == -1)) {
                int count = input.read(buffer);
                if (count < 0) {
                    // the end of an unknown length, or a transfer cut short
                    if (expectedLength != -1)
                        abort();
                    // With an unknown length, the bytes copied become the length, so notifyState
                    // then sees bytesDone == expectedLength and sends 2.
                    expectedLength = bytesDone;
                    break;
                }
                stream.write(buffer, 0, count);
                bytesDone += count;
                DeviceBase.reportProgress(0L, count, count);
                Thread.yield();
            }
            stream.flush();
            return;
        } catch (Throwable e) {
            // Errors after a pause or cancel, such as a read failing because stopTransfer closed
            // its connection, do not turn into an abort.
            if (state != 1 && state != 2 && !cancelled)
                abort();
            try {
                // If open failed, fileConn is null; exists then throws, and the inner catch just
                // returns.
                saved = fileConn.exists();
                return;
            } catch (Throwable e1) {
                return;
            }
        } finally {
            // Runs on every exit: it reports state, closes the streams and file, clears running
            // through finish and frees the thread slot.
            notifyState();
            DeviceBase.closeQuietly(stream);
            DeviceBase.closeQuietly(input);
            if (fileConn != null) {
                fileConn.close();
            }
            closeConnections();
            if (running) {
                finish();
            }
            removeFinishedThread();
        }
    }

    /**
     * Closing the connections here unblocks a read in progress on the worker thread.
     */
    private void stopTransfer() {
        stopped = true;
        cancelled = true;
        closeConnections();
    }

    private void scheduleNotify() {
        DeviceBase.runLater(new DownloadCallback(this));
    }

    /**
     * Maps state to a code: 1 sends 1, 2 and 3 send 3, and 4 sends 2 once all expected bytes are
     * in, otherwise 0. State 0 sends nothing.
     */
    private void notifyState() {
        switch (state) {
        case 1:
            sendState(1);
            break;
        case 2:
        case 3:
            sendState(3);
            break;
        case 4:
            if (bytesDone == expectedLength)
                sendState(2);
            else
                sendState(0);
            break;
        }
    }

    /**
     * HTTP mode cannot resume, so pausing there aborts (bytes reset, state 3). The proxy path
     * keeps bytesDone and sets state 1.
     */
    public void pause() {
        if (httpMode) {
            abort();
        } else {
            state = 1;
            stopTransfer();
        }
        scheduleNotify();
    }

    public boolean isFileMode() {
        return !httpMode;
    }

    static void notifyTask(DownloadTask task) {
        task.notifyState();
    }

    /**
     * Setting state 4 before start makes the next proxy-mode run continue from the file's current
     * size.
     */
    public void restart() {
        state = 4;
        start();
        scheduleNotify();
    }

    public void cancel() {
        bytesDone = 0;
        state = 2;
        stopTransfer();
        scheduleNotify();
    }

    private void abort() {
        bytesDone = 0;
        state = 3;
        stopTransfer();
    }

    /**
     * Clears running, and clears saved when the file system still lists filePath.
     */
    public void finish() {
        running = false;
        if (saved && AppServices.fileSystem.contains(filePath))
            saved = false;
    }

    public boolean isSaved() {
        return saved;
    }

    public int getBytesDone() {
        return bytesDone;
    }
}
