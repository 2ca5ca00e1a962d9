/*
 * Runs one bridge messaging command on its own thread: sending an SMS, sending an MMS (also used
 * for mail), or guessing a MIME type from a file extension. run parses the name/value parameters
 * into fields first, then dispatches, and each path replies through PlaybackService with status 0
 * or 5. SMS sends block the task thread, while MMS sends are handed to a MessageSendThread that
 * replies once the send finishes. Failures can also raise a modal alert when the alerts parameter
 * is yes.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

public class MessagingTask extends BridgeCommand implements Runnable
{
	/**
	 * Package-visible, as is callback, so MessageSendThread can address its reply to this task.
	 */
	int taskId;
	private String command;
	CallbackTarget callback;
	private Vector params;
	
	private String messageId = null;
	private String body = null;
	private String recipients = null;
	
	private String smtpServer = null;
	private String from = null;
	private String to = null;
	private String subject = null;
	private String attachments = null;
	
	private String alerts = null;
	private SocketConnection socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	
	// resolve mime type
	private String filename = null;
	
	private void parseParams()
	{
		// Name/value pairs; an odd trailing element is ignored.
		int limit = params.size() / 2;
		
		// default values
		alerts = "no"; // "yes" or "no"
		
		for (int i = 0; i < limit; i++)
		{
			String paramName = (String)params.elementAt(i * 2);
			String paramValue = (String)params.elementAt(i * 2 + 1);

			// Every pair reaches the base class too; a later duplicate name overwrites the field
			// set earlier.
			super.assign(paramName, paramValue);

			if (paramName.equals("id"))
				messageId = paramValue;
			else if (paramName.equals("body"))
				body = paramValue;
			else if (paramName.equals("recipients"))
				recipients = paramValue;
			else if (paramName.equals("attachments"))
				attachments = paramValue;
			else if (paramName.equals("from"))
				from = paramValue;
			else if (paramName.equals("to"))
				to = paramValue;
			else if (paramName.equals("subject"))
				subject = paramValue;
			else if (paramName.equals("smtpserver"))
				smtpServer = paramValue;
			else if (paramName.equals("alerts"))
				alerts = paramValue;
			else if (paramName.equals("filename"))
				filename = paramValue;
		}
	}
	
	static boolean isMessagingCommand(String command)
	{
		return command.equals("messaging.sendSMS")             ||
		       command.equals("messaging.sendMMS")             || 
		       command.equals("messaging.sendMail")            ||
		       command.equals("messaging.getMimetypeFromExt");
	}

	/**
	 * Starts a MessageSendThread and returns at once without waiting for the send.
	 */
	public final void sendAsync(final MessageConnection conn, final MultipartMessage msg)
	{
	    new MessageSendThread(this, conn, msg).start();	    
	}
	
	// Based on filename extension
	public String mimeTypeFor(final String filename)
	{
		String extension = ".";
		
		// Any name under 4 characters, such as a.b, is treated as binary.
		if(filename.length() < 4)
			return "application/octet-stream";
		
		// Scans back to the last dot so the extension keeps its dot, e.g. photo.tar.jpg gives
		// .jpg; with no dot it stays . and falls through to binary.
		for (int i = filename.length() - 1; i >= 0; i--)
		{
			if (filename.charAt(i) == '.') {
				extension = filename.substring(i);
				break;
			}
		}
		
		// Matching is case-sensitive, so .PNG falls through to application/octet-stream; the last
		// dot may also sit in a directory name, e.g. dir.v2/file gives .v2/file.
		if (extension.equals(".txt"))
			return "text/plain";
		else if (extension.equals(".xml"))
			return "text/xml";
		else if (extension.equals(".htm") || extension.equals(".html"))
			return "text/html";
		else if (extension.equals(".png"))
			return "image/png";
		else if (extension.equals(".jpg") || extension.equals(".jpeg"))
			return "image/jpg";
		else if (extension.equals(".gif"))
			return "image/gif";
		else if (extension.equals(".wav"))
			return "audio/x-wav";
		else if (extension.equals(".mp3"))
			return "audio/mpeg";
		else
			return "application/octet-stream";
	}
	
	private Vector splitAttachments()
	{
		// Splits the semicolon-separated list, skipping empty entries: a.png;;b.txt; yields a.png
		// and b.txt, and null yields an empty list.
		Vector attachmentList = new Vector();
		int n = 0;
		if (attachments == null)
			return attachmentList;
		
		for (int i = 0; i < attachments.length(); i++)
		{
			if (attachments.charAt(i) == ';')
			{
				if (attachments.substring(n, i).length() > 0)
					attachmentList.addElement(attachments.substring(n, i));
				n = i + 1;
			}
		}
		
		if (attachments.substring(n, attachments.length()).length() > 0)
			attachmentList.addElement(attachments.substring(n, attachments.length()));
		
		return attachmentList;
	}
	
	private void getMimetype()
	{
		// If anything here throws, the exception is dropped and no reply is sent.
		try
		{
			// Get the filename extension in order to determine most 
			// likely content type then send back to client.
			String resolvedFileURI = FileSystemCommand.resolveVirtualPath(filename);
			resolvedFileURI = FileSystemCommand.toFileUrl(resolvedFileURI); 
			
			String mimetype = mimeTypeFor(resolvedFileURI);
			
			PlaybackService.getInstance().request(callback, taskId, (byte) 0, (byte) 1, mimetype);
		}
		catch(Exception e)
		{
		}
	}
	
	public MessagingTask(CallbackTarget callback, int taskId, String command, Vector params)
	{
		this.taskId = taskId;
		this.callback = callback;
		this.command = command;
		this.params = params;
	}
	
	public void run()
	{
		// status codes: 0 ok, 2 security exception, 5 error
		try
		{
			parseParams();

			// messaging.sendMail goes through the same MMS path, so it uses recipients, subject,
			// body and attachments.
			if (command.equals("messaging.sendSMS"))
				sendSms();
			else if (command.equals("messaging.sendMMS"))
				sendMms();
			else if (command.equals("messaging.sendMail"))
				sendMms();
			else if (command.equals("messaging.getMimetypeFromExt"))
			{
				getMimetype();
			}
			
			// Runs after every path, including an MMS send that may still be in progress on its
			// own thread.
			super.dispatchIfAsync();
		}
		catch (SecurityException ex)
		{
			PlaybackService.getInstance().request(callback, taskId, (byte) 2, 
					(byte) 1, ex.getMessage());
		}
		catch (Exception ex)
		{
			PlaybackService.getInstance().request(callback, taskId, (byte) 5, 
					(byte) 1, ex.getMessage());
		}
	}
	
	private void showAlert(String message)
	{
		// Case-insensitive, so yes or YES shows the alert; the default no suppresses it.
		if (alerts.toUpperCase().equals("YES"))
		{
			Alert alert = new Alert(message);
			
			alert.setTitle(message);
			alert.setString(message);
			// FOREVER keeps the alert up until the user dismisses it.
			alert.setTimeout(Alert.FOREVER);
			
			Display display = Display.getDisplay(Browser.instance);
	        display.setCurrent(alert);
		}
	}
	
	private void sendSms()
	{
		MessageConnection messageCon = null;
        TextMessage txtMsg = null;
        // The whole recipients parameter is appended to the scheme as given.
        String address = "sms://" + recipients;

		try
		{
			// Open MessageConnection
			messageCon = (MessageConnection) Connector.open(address);
			
            // Create new TextMessage
            txtMsg = (TextMessage) messageCon.newMessage(MessageConnection.TEXT_MESSAGE);
            
            // Set the receipients telephone nr. and text
            txtMsg.setAddress(address);
            txtMsg.setPayloadText(body);

            // Send the SMS message
            messageCon.send(txtMsg);

            // The send runs on this task thread, so OK is replied only after send returns.
            PlaybackService.getInstance().request(callback, taskId, (byte) 0, 
					                (byte) 1, "OK");			
		}
		catch (Exception e)
		{
			// The alert text carries the exception's toString, while the reply carries only its
			// message.
			showAlert("sendSMS, general exception, " + e.toString());
			
	        PlaybackService.getInstance().request(callback, taskId, (byte) 5, 
	                (byte) 1, e.getMessage());
		}
	}
	
	private void sendMms()
	{
		MessageConnection messageCon = null;
		MultipartMessage mmsMsg = null;
		String address = "mms://" + recipients;

        // Attachment parts are collected here and added to the message only after every file has
        // been read.
        Vector parts = new Vector();
        
		try
		{
			// Open MessageConnection
			messageCon = (MessageConnection) Connector.open(address);
			
            // Create new Multipart Message
            mmsMsg = (MultipartMessage) messageCon.newMessage(MessageConnection.MULTIPART_MESSAGE);
                        
            // Mms subject
            mmsMsg.setSubject(subject);
            
            // Failures while building parts land in the catch below with a create message prefix;
            // opening the connection or setting the subject fails into the outermost catch.
            try
            {
            	// allways do part 1, body
            	byte[] txtPart = body.getBytes();
            	// This id is later set as the start content id, so the body part opens the
            	// message; a missing body parameter makes getBytes throw into the create message
            	// catch.
            	String txtPartId = "TextID";
            	
            	mmsMsg.addMessagePart(new MessagePart(txtPart, 0, txtPart.length, "text/plain", txtPartId, null, null));
            	
            	// part 2++, attachments            	
            	Vector attachmentList = splitAttachments();
            	
                // Add attachment
                for(int i = 0; i < attachmentList.size(); i++)
                {                	
                	// Ids run part_id_0, part_id_1 and so on in list order.
                	String attachmentPart_ID = "part_id_" + i;
					String attachment = (String)attachmentList.elementAt(i);
					
					FileConnection fc;
					try
					{
						fc = (FileConnection) Connector.open(FileSystemCommand.toFileUrl(FileSystemCommand.resolveVirtualPath(attachment)));
						InputStream in = null;

						if (fc.exists())
						{
							in = fc.openInputStream();

							// The whole file is read into memory; fileSize is cast to int, and
							// readFully fills exactly that many bytes.
							int size = (int)fc.fileSize();
							byte[] bytes = new byte[size];

							new DataInputStream(in).readFully(bytes);

							in.close();
							fc.close();

							String mt = mimeTypeFor(attachment);
							// The attachment path as given becomes the part's content location,
							// and its MIME type comes from mimeTypeFor.
							parts.addElement(new MessagePart(bytes, 0, bytes.length, mt, attachmentPart_ID, attachment, null));
						}
						else
						{
							String message = "sendMultipartMessage, file " + attachment + " does not exist";
							showAlert(message);
							PlaybackService.getInstance().request(callback, taskId, (byte) 5,
									(byte) 1, message);
							// A missing file aborts the whole send with status 5; nothing is sent.
							return;
						}
					}
					catch (Exception e)
					{
						String message = "sendMultipartMessage, add attachmend failed, " + e.toString();
						showAlert(message);
						PlaybackService.getInstance().request(callback, taskId, (byte) 5,
								(byte) 1, message);
						// An open or read failure also aborts before anything is sent.
						return;
					}
                }
            
                if (parts.size() > 0)
                {
					for(int i = 0; i < parts.size(); i++)
						mmsMsg.addMessagePart((MessagePart)parts.elementAt(i));
                }
                
                try
                {
                    String contentID = "TextID";
			        mmsMsg.setStartContentId(contentID);
			        
			        // Send MMS message; the sending thread replies once it is sent
			        sendAsync(messageCon, mmsMsg);
                }
                catch (Exception e)
                {
				    // Only errors raised before the send thread starts are caught here; send
				    // failures are reported by MessageSendThread.
				    String message = "sendMultipartMessage, send multipart message failed, " + e.toString();
				    showAlert(message);
				    PlaybackService.getInstance().request(callback, taskId, 
								    	(byte) 5,
								    	(byte) 1, 
								    	message);
                }
            }
            catch (Exception e)
            {
            	String message = "sendMultipartMessage, create message, " + e.toString();
            	showAlert(message);
            	PlaybackService.getInstance().request(callback, taskId, (byte) 5,
            			(byte) 1, message);
            }
        }
        catch (Exception e)
        {
            showAlert("sendMultipartMessage, general exception, " + e.toString());
            PlaybackService.getInstance().request(callback, taskId, (byte) 5,
                    (byte) 1, "sendMultipartMessage, general exception, " + e.toString());
        }
	}
}
