/*
 * Routes a bridge command to the first command class whose static check accepts it, testing the
 * classes in a fixed order. The chosen Runnable runs on a new thread, so dispatch returns without
 * waiting for the command to finish. A command that no class accepts instead gets an immediate
 * reply through PlaybackService, carrying the text "Unknown command: " and the command.
 */
import java.util.Vector;

/**
 * Picks the command class of a bridge message by its static check and runs it on a thread of its
 * own; an unknown command gets an error reply.
 */
public class RequestDispatcher {

    static void dispatch(CallbackTarget target, int requestId, String command, Vector params) {
        Runnable runner;
        // The checks run in this order, so if two classes accept the same command, the earlier one
        // handles it.
        if (AddressBookCommand.isKnownCommand(command)) {
            runner = new AddressBookCommand(target, requestId, command, params);
        } else if (CalendarCommand.isKnownCommand(command)) {
            runner = new CalendarCommand(target, requestId, command, params);
        } else if (TodoCommand.isSupported(command)) {
            runner = new TodoCommand(target, requestId, command, params);
        } else if (WidgetCommand.isSupported(command)) {
            runner = new WidgetCommand(target, requestId, command, params);
        } else if (EchoCommand.isEchoCommand(command)) {
            runner = new EchoCommand(target, requestId, command, params);
        } else if (DeviceCommand.isSupported(command)) {
            runner = new DeviceCommand(target, requestId, command, params);
        } else if (TelephonyCommand.isVoiceCall(command)) {
            runner = new TelephonyCommand(target, requestId, command, params);
        } else if (FileSystemCommand.isFileSystemCommand(command)) {
            runner = new FileSystemCommand(target, requestId, command, params);
        } else if (GeolocationCommand.isGeolocationCommand(command)) {
            runner = new GeolocationCommand(target, requestId, command, params);
        } else if (MessagingTask.isMessagingCommand(command)) {
            runner = new MessagingTask(target, requestId, command, params);
        } else if (MediaTask.isMediaCommand(command)) {
            runner = new MediaTask(target, requestId, command, params);
        } else if (WidgetNotifier.isWidgetNotify(command)) {
            // WidgetNotifier is the only runner built without the command string.
            runner = new WidgetNotifier(target, requestId, params);
        } else {
            // The error reply is sent on the calling thread, and no thread is started.
            PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1,
                    "Unknown command: " + command);
            return;
        }
        new Thread(runner).start();
    }
}
