import java.util.Vector;

/**
 * Picks the command class of a bridge message by its static check and runs it on a thread of its
 * own; an unknown command gets an error reply.
 */
public class RequestDispatcher {

    static void dispatch(CallbackTarget target, int requestId, String command, Vector params) {
        Runnable runner;
        if (EchoCommand.isEchoCommand(command)) {
            runner = new EchoCommand(target, requestId, command, params);
        } else {
            PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1,
                    "Unknown command: " + command);
            return;
        }
        new Thread(runner).start();
    }
}
