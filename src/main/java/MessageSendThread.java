/*
 * Sends one multipart message on its own thread and reports the result to the owning task's
 * callback and task id. Status 0 with OK is sent once send returns, or status 5 with the exception
 * text if it throws.
 */
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MultipartMessage;

class MessageSendThread extends Thread
{
	private final MessageConnection connection;
	private final MultipartMessage message;
	private final MessagingTask owner;
	
	MessageSendThread(final MessagingTask owner, final MessageConnection connection, final MultipartMessage message)
	{
		this.owner = owner;
		this.connection = connection;
		this.message = message;
	}

	public void run()
	{
		try
		{
			connection.send(message);
			PlaybackService.getInstance().request(owner.callback, owner.taskId, (byte) 0, (byte) 1, "OK");
		}
		catch(Exception ex)
		{
			PlaybackService.getInstance().request(owner.callback, owner.taskId, (byte) 5, (byte) 1,
					"sendMultipartMessage, send multipart message failed, " + ex.toString());
		}
	}
}
