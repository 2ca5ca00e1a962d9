import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An HTTP request whose response the program receives as numbered steps (entries of the program
 * image). run performs the exchange: onResponse, then readResponse over the body; a failure goes
 * to fail. onResponse begins a call; setStep runs the step's entry and so ends the call.
 */
abstract class DataRequest implements Runnable {

    protected boolean cancelled;
    /** The header block at the start of the body: u16 count, then name and value pairs. */
    protected Hashtable headers = new Hashtable();

    private final String url;
    private final String method;

    DataRequest(String url, int timeoutLimit, int externalBufferLimit, String submissionMethod, boolean gzipAllowed, int kind) {
        this.url = url;
        this.method = submissionMethod;
    }

    public void run() {
        HttpConnection2 connection = null;
        try {
            connection = HttpConnectionImpl.open(url, null, method);
            int status = connection.getResponseCode();
            Vector cookies = new Vector();
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                cookies.addElement(cookie);
            }
            onResponse(status, null, cookies);
            readResponse(new DataInputStream(wrapStream(connection.openDataInputStream())));
        } catch (Throwable t) {
            fail(1, t.getMessage());
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    void cancel() {
        cancelled = true;
    }

    /** The response status: a call begins with it; a cancelled request ends the call again. */
    protected void onResponse(int status, String statusMessage, Vector setCookieValues) {
        AppServices.instance.prepare();
        if (cancelled) {
            AppServices.instance.cancel();
        } else {
            AppServices.vm.pushOperand(status);
        }
    }

    /** Runs the program's entry for the step with what was pushed since the call began. */
    protected void setStep(int step) {
        AppServices.instance.execute(0, step);
    }

    protected InputStream wrapStream(InputStream in) {
        return in;
    }

    protected abstract void readResponse(DataInputStream in) throws IOException;

    protected void readHeaders(DataInputStream in) throws IOException {
        for (int count = in.readUnsignedShort(); count > 0; count--) {
            headers.put(in.readUTF(), in.readUTF());
        }
    }

    protected void fail(int errorId, String description) {
    }
}
