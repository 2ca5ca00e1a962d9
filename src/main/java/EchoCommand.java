/*
 * Handles the debug.echo command by sending its text parameter straight back with status 0. If no
 * text was given, an empty string is sent.
 */
import java.util.Vector;

public class EchoCommand extends BridgeCommand implements Runnable {
	private int callId;
	private CallbackTarget callback;
	private String command;
    private Vector params;

	// Echo parameters
	private String text = null;

	static boolean isEchoCommand(String command) {
		if (command.equals("debug.echo")) {
			return true;
		} else {
			return false;
		}
	}

	public EchoCommand(CallbackTarget target, int id, String cmd,
	    java.util.Vector p) {
		callId = id;
		callback = target;
		command = cmd;
		params = p;
	}

	public void run() {
		try {
			try {
				parseParams();
				if (command.equals("debug.echo")) {
					replyText();
				}
				dispatchIfAsync();
			} catch (Exception e) {
				// Any failure is printed and then reported with status 5 and the exception
				// message.
				e.printStackTrace();
				PlaybackService.getInstance().request(callback, callId, (byte) 5, (byte) 1, e.getMessage());
			} finally {}
		} finally {}
	}

	private void parseParams() {
		// Pairs are read as a name followed by a value. A trailing name without a value is
		// skipped, and every pair also goes to assign.
		int numsets = params.size() / 2;
		for (int i = 0; i < numsets; i++) {
			String pname = (String)params.elementAt(i*2);
			String pvalue = (String)params.elementAt(i*2 + 1);
			assign(pname, pvalue);

			if (pname.equals("text")) {
				text = pvalue;
			}
		}
	}

	private void replyText() {
		if (text == null)
			text = new String("");
		PlaybackService.getInstance().request(callback, callId, (byte) 0, (byte) 1, text);
	}
}
