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
		}
		catch(Exception ex)
		{}	
	}
}
