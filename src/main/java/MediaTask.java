/*
 * Runs one bridge media command on its own thread: camera capture, or audio and video playback.
 * Camera capture goes through a static capture player and a viewfinder form. Playback is
 * delegated, by widget source and player id, to a single static PlayerManager. run parses the
 * name/value parameter pairs first, then dispatches on the command string, and each handler
 * reports its outcome through PlaybackService with a status byte. Camera state (player,
 * videoControl, returnDisplay) is static, so startCamera must run before saveSnapshot, and
 * stopPlayer clears that state for every task.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class MediaTask extends BridgeCommand implements Runnable, CommandListener
{
	private int taskId;
	private String command;
	private CallbackTarget callback;
	/**
	 * Loop count passed on by playMedia; stays 0 when no repeats parameter is given.
	 */
	private int repeats = 0;
	private Vector params;
	/** The camera, shared by the camera commands. */
	static Player player = null;
 	/**
 	 * Set from the capture player in startCamera and cleared with it in stopPlayer; saveSnapshot
 	 * treats null as no camera running.
 	 */
 	static VideoControl videoControl = null;
	private String filename = null;
	private String encoding = null;
	private String url = null;
	private String widgetSource = null;
	private int playerId = 0;
	/**
	 * Screen that was showing before the viewfinder form; stopPlayer puts it back.
	 */
	private static Displayable returnDisplay;
	/**
	 * Compared by identity in commandAction, so these same instances must be the ones added to the
	 * viewfinder form.
	 */
	private Command okCommand = new Command("Ok", Command.OK, 0);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	/**
	 * Created once by the first MediaTask constructed and reused by every later task, so a player
	 * opened by one command can be played, paused or stopped by later ones.
	 */
	static private PlayerManager playerManager = null;
	
	/**
	 * Lists exactly the command names run dispatches on.
	 */
	static boolean isMediaCommand(String command)
	{
		return command.equals("camera.takePicture") ||
			command.equals("camera.start") ||
			command.equals("camera.saveSnapshot") ||
			command.equals("camera.stop") ||
			command.equals("camera.getSupportedEncodings") ||
			command.equals("multimedia.isAudioPlaying") ||
			command.equals("multimedia.isVideoPlaying") ||
			command.equals("multimedia.stopall") ||
			command.equals("audioplayer.open") || 
			command.equals("audioplayer.play") || 
			command.equals("audioplayer.pause") || 
			command.equals("audioplayer.resume") || 
			command.equals("audioplayer.stop") || 
			command.equals("audioplayer.status") || 
			command.equals("videoplayer.open") || 
			command.equals("videoplayer.play") || 
			command.equals("videoplayer.pause") || 
			command.equals("videoplayer.resume") || 
			command.equals("videoplayer.stop");
	}
	
	private void parseArguments()
	{
		// Parameters arrive as a flat name, value, name, value list; halving the size drops a
		// trailing unpaired element, e.g. 5 elements give 2 pairs.
		int limit = params.size() / 2;
				
		for (int i = 0; i < limit; i++)
		{
			String paramName = (String)params.elementAt(i * 2);			
			String paramValue = (String)params.elementAt(i * 2 + 1);

			// Every pair also goes to the base class, including names not captured below; a later
			// duplicate of a name below overwrites the earlier field value.
			super.assign(paramName, paramValue);

			if (paramName.equals("filename"))
			{
				filename = paramValue;
			}
			else if(paramName.equals("encoding"))
			{
				encoding = paramValue;
			}
			else if (paramName.equals("url"))
			{
				url = paramValue;
			}
			else if (paramName.equals("repeats"))
			{
				// A non-numeric value here or for playerid throws NumberFormatException, which run
				// reports as status 5 before any command is handled.
				repeats = Integer.parseInt(paramValue);
			}
			else if (paramName.equals("_source"))
			{
				widgetSource = paramValue;
			}
			else if (paramName.equals("playerid"))
			{
				playerId = Integer.parseInt(paramValue);
			}
		}
	}
	
	public MediaTask(CallbackTarget callback, int taskId, String command, Vector params)
	{
		this.taskId = taskId;
		this.callback = callback;
		this.command = command;
		this.params = params;

		// Only the first task builds the shared manager; later tasks reuse it.
		if (playerManager == null)
			playerManager = new PlayerManager(this);
	}
	
	public void run()
	{
		// status codes: 0 ok, 2 security exception, 5 error
		try
		{
			// The outer try swallows any failure raised while sending an error reply from the
			// inner catches.
			try
			{
				// Parsing runs here on the task thread, so a bad numeric parameter lands in the
				// catch blocks below.
				parseArguments();
				System.out.println("argumentWidgetId: " + widgetSource);

				if (command.equals("camera.takePicture"))
				{
					takePicture();
				}
				else if (command.equals("camera.start"))
				{
					startCamera();
				}
				else if (command.equals("camera.stop"))
				{
					stopCamera();
				}
				else if (command.equals("camera.saveSnapshot"))
				{
					saveSnapshot();
				}
				else if (command.equals("camera.getSupportedEncodings"))
				{
					getSupportedEncodings();
				}
				else if(command.equals("multimedia.isAudioPlaying"))
				{
					this.isAudioPlaying();
				}
				else if(command.equals("multimedia.isVideoPlaying"))
				{
					this.isVideoPlaying();
				}
				else if(command.equals("multimedia.stopall"))
				{
					this.stopAll();
				}
				else if(command.equals("audioplayer.open"))
				{
					this.openAudio();
				}
				else if(command.equals("audioplayer.play"))
				{
					// Audio and video play, pause, resume and stop share one handler each; the
					// manager finds the player by widget source and player id.
					this.playMedia();
				}
				else if(command.equals("audioplayer.pause"))
				{
					this.pauseMedia();
				}
				else if(command.equals("audioplayer.resume"))
				{
					this.resumeMedia();
				}
				else if(command.equals("audioplayer.stop"))
				{
					this.stopMedia();
				}
				else if(command.equals("audioplayer.status"))
				{
					this.getPlayerStatus();
				}
				else if(command.equals("videoplayer.open"))
				{
					this.openVideo();
				}
				else if(command.equals("videoplayer.play"))
				{
					this.playMedia();
				}
				else if(command.equals("videoplayer.pause"))
				{
					this.pauseMedia();
				}
				else if(command.equals("videoplayer.resume"))
				{
					this.resumeMedia();
				}
				else if(command.equals("videoplayer.stop"))
				{
					this.stopMedia();
				}
				
				// Reached after any handler has returned.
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
		catch (Exception ex){}
	}
	
	public void saveSnapshot()
	{
		if(videoControl != null)
		{
			// Writes a Snapshot of the image to a file with the name
			// in the output parameter in the current JSR-75 context
			String filename = FileSystemCommand.toFileUrl(FileSystemCommand.resolveVirtualPath(this.filename));			
			
			// The local filename is the resolved file URL and shadows the field; without an
			// encoding parameter the snapshot is requested as PNG.
			if (encoding != null)
				writeSnapshot(videoControl, filename, encoding);
			else
				writeSnapshot(videoControl, filename, "encoding=png");
		}
		else
			PlaybackService.getInstance().request(callback, taskId, (byte) 5, (byte) 1, "No camera started");
	}
	
	public void getSupportedEncodings()
	{
		try
		{
			try
			{
				// The property may be absent, in which case null is passed on as the result.
				String result = System.getProperty("video.snapshot.encodings");
		
				PlaybackService.getInstance().request(callback, taskId, (byte) 0,
								(byte) 1, result);
			}
			catch (Exception e)
			{
				PlaybackService.getInstance().request(callback, taskId, (byte) 5,
						(byte) 1, e.getMessage());			
			}
		}
		catch (Exception ex)
		{}
	}
	
	public void takePicture()
	{
		startCamera();
		
		try
		{			
		    // Gives the capture player two seconds after start before the frame is grabbed.
		    Thread.sleep(2000);
		}
		catch (Exception e)
		{
			// Ignored.
		} 
		
		saveSnapshot();
		// Closes the camera and restores the previous screen once the picture is written or the
		// failure reported.
		stopPlayer();
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		// User selected to save snapshot
		if(command == okCommand )
		{
			// OK on the viewfinder saves to the filename and encoding this task parsed, then
			// closes the camera whether or not a snapshot was taken.
			if(videoControl != null )
				saveSnapshot();
			
			stopPlayer();
		}
		
		if(command ==  cancelCommand)
		{
			stopPlayer();
			// Cancel is reported with status 5 and the text Cancelled.
			PlaybackService.getInstance().request(callback, taskId, (byte) 5, (byte) 1, "Cancelled");
		}
	}
	
	public void stopCamera()
	{
		stopPlayer();
		// Replies OK even when no camera was running.
		PlaybackService.getInstance().request(callback, taskId, (byte) 0, (byte) 1, "OK");
	}
	
	public void stopPlayer()
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.close();
				
				// Clearing both statics makes a later saveSnapshot report that no camera is
				// started.
				player = null;
				videoControl = null;
			}
		}
		catch (Exception e)
		{
			// Ignored.
		}

		// Runs on every call, even when no player was open, and shows whatever screen startCamera
		// last saved.
		Display.getDisplay(Browser.instance).setCurrent(returnDisplay);
	}

	public void startCamera()
	{
		try
		{
			try
			{
				// Create a player to capture snapshots 
				player = Manager.createPlayer("capture://video");
				// getControl throws IllegalStateException on an unrealized player, so realize must
				// come first.
				player.realize();

				// Get the video control for getting snapshots
				videoControl = (VideoControl)((Controllable)player).getControl("VideoControl");

				if(videoControl != null) 
				{
					// Add the viewfinder item to a form
					Form f = new Form("video");
	
					f.append((Item )videoControl.initDisplayMode
										(VideoControl.USE_GUI_PRIMITIVE, 
										null));
	
					f.addCommand(okCommand);
					f.addCommand(cancelCommand);
					f.setCommandListener(this);
					videoControl.setDisplayFullScreen(true);
				
					// Saved before switching to the viewfinder so stopPlayer can return to it.
					returnDisplay = Display.getDisplay(Browser.instance).getCurrent();
					Display.getDisplay(Browser.instance).setCurrent(f);
				}
				else
					PlaybackService.getInstance().request(callback, taskId, (byte) 5, (byte) 1, "No video control");
				
				// Runs even when no video control was found, after that error has already been
				// reported.
				player.start();
			} 
			catch (IOException ioe)
			{
				PlaybackService.getInstance().request(callback, taskId, (byte) 5,
						(byte) 1, ioe.getMessage());
			}
			catch(MediaException me)
			{
				PlaybackService.getInstance().request(callback, taskId, (byte) 5,
						(byte) 1, me.getMessage());
			}
		}
		catch (Exception ex){}
	}

	public void writeSnapshot(VideoControl videoControl, String filename, String encoding)
	{
		FileConnection fileConnection = null;
		byte[] raw = null;
		
		try
		{
			try
			{
				// Throws MediaException when the requested encoding is not supported; that case is
				// reported by the outer catch with status 5.
				raw = videoControl.getSnapshot(encoding);
				
				try
				{
					fileConnection = (FileConnection)Connector.open(filename);
					
					// Only write the snapshot if the file does not exist yet
					if(fileConnection.exists() == false)
					{
						fileConnection.create();
					
		                OutputStream os = fileConnection.openOutputStream();
		                
		                os.write(raw);
		                os.flush();
		                os.close();
		                
		                fileConnection.close();
					}

	                // Success is reported with the file URL even when an existing file caused the
	                // write to be skipped.
	                PlaybackService.getInstance().request(callback, taskId, (byte) 0,
	    					(byte) 1, filename);
					
				}
				catch(Exception e) 
				{
					// Any failure opening, creating or writing the file is reported as status 5
					// with the exception message.
					PlaybackService.getInstance().request(callback, taskId, (byte) 5,
							(byte) 1, e.getMessage());
				}
			}
			catch(MediaException me)
			{
				me.printStackTrace();
				PlaybackService.getInstance().request(callback, taskId, (byte) 5,
						(byte) 1, me.getMessage());
			}
		}
		catch(Exception ex){}
		
		return;
	}

	private synchronized void isAudioPlaying()
	{
		try
		{
			try
			{
				boolean playing = playerManager.isAudioPlaying();
				String result = "";

				// The reply is the text TRUE or FALSE.
				result += (playing ? "TRUE" : "FALSE");

				PlaybackService.getInstance().request(callback, taskId, (byte) 0, 
							(byte) 1, result);
			}
			catch(Exception e)
			{
				PlaybackService.getInstance().request(callback, taskId, (byte) 5, 
							(byte) 1, "ERROR: " + e.toString());
			}
		}
		catch (Exception ex){}
	}

	private synchronized void isVideoPlaying()
	{
		try
		{
			try
			{
				boolean playing = playerManager.isVideoPlaying();
				String result = "";

				result += (playing ? "TRUE" : "FALSE");

				PlaybackService.getInstance().request(callback, taskId, (byte) 0, 
							(byte) 1, result);
			}
			catch(Exception e)
			{
				PlaybackService.getInstance().request(callback, taskId, (byte) 5, 
							(byte) 1, "ERROR: " + e.toString());
			}
		}
		catch (Exception ex){}
	}

	private synchronized void stopAll()
	{
		try
		{
			// Errors from the manager become status 5 with an ERROR: prefix.
			playerManager.stopAll();
			PlaybackService.getInstance().request(callback, taskId, (byte) 0, (byte) 1, "OK");
		}
		catch (Exception e)
		{
			PlaybackService.getInstance().request(callback, taskId, (byte) 5, (byte) 1, "ERROR: " + e.toString());
		}
	}

	private synchronized void openAudio()
	{
		try
		{
			try
			{
				// Registers the player under this widget source and id, then opens the url
				// parameter on it; either step throwing is reported as status 5.
				playerManager.addAudioPlayer(widgetSource, playerId);

				playerManager.openPlayer(widgetSource, playerId, url);

				PlaybackService.getInstance().request(callback, taskId, (byte) 0, 
							(byte) 1, "OK");
			}
			catch(Exception e)
			{
				PlaybackService.getInstance().request(callback, taskId, (byte) 5, 
							(byte) 1, "ERROR: " + e.toString());
			}
		}
		catch (Exception ex){}
	}

	private synchronized void openVideo()
	{
		try
		{
			try
			{
				playerManager.addVideoPlayer(widgetSource, playerId);

				playerManager.openPlayer(widgetSource, playerId, url);

				PlaybackService.getInstance().request(callback, taskId, (byte) 0, 
					(byte) 1, "OK");
			}
			catch(Exception e)
			{
				PlaybackService.getInstance().request(callback, taskId, (byte) 5, 
							(byte) 1, "ERROR: " + e.toString());
			}
		}
		catch (Exception ex){}
	}

	private synchronized void playMedia()
	{
		try
		{
			try
			{
				// repeats is 0 unless the command carried a repeats parameter.
				playerManager.playPlayer(widgetSource, playerId, repeats);

				PlaybackService.getInstance().request(callback, taskId, (byte) 0, 
							(byte) 1, "OK");
			}
			catch(Exception e)
			{
				PlaybackService.getInstance().request(callback, taskId, (byte) 5, 
							(byte) 1, "ERROR: " + e.toString());
			}
		}
		catch (Exception ex){}
	}

	private synchronized void pauseMedia()
	{
		try
		{
			try
			{
				playerManager.pausePlayer(widgetSource, playerId);

				PlaybackService.getInstance().request(callback, taskId, (byte) 0, 
							(byte) 1, "OK");
			}
			catch(Exception e)
			{
				PlaybackService.getInstance().request(callback, taskId, (byte) 5, 
							(byte) 1, "ERROR: " + e.toString());
			}
		}
		catch (Exception ex){}
	}

	private synchronized void resumeMedia()
	{
		try
		{
			try
			{
				playerManager.resumePlayer(widgetSource, playerId);

				PlaybackService.getInstance().request(callback, taskId, (byte) 0, 
							(byte) 1, "OK");
			}
			catch(Exception e)
			{
				PlaybackService.getInstance().request(callback, taskId, (byte) 5, 
							(byte) 1, "ERROR: " + e.toString());
			}
		}
		catch (Exception ex){}
	}

	private synchronized void stopMedia()
	{
		try
		{
			try
			{
				playerManager.stopPlayer(widgetSource, playerId);

				PlaybackService.getInstance().request(callback, taskId, (byte) 0, 
							(byte) 1, "OK");
			}
			catch(Exception e)
			{
				PlaybackService.getInstance().request(callback, taskId, (byte) 5, 
							(byte) 1, "ERROR: " + e.toString());
			}
		}
		catch (Exception ex){}
	}
	
	private synchronized void getPlayerStatus()
	{
		String result = "";
		
		try
		{
			// The reply reads id;BUSY or DONE;state, e.g. a busy player 3 gives 3;BUSY; followed
			// by the manager's state text.
			result += playerId + ";";
	
			try
			{
				if (playerManager.isPlayerBusy(widgetSource, playerId))
					result += "BUSY";
				else
					result += "DONE";
	
				result += ";" + playerManager.getPlayerState(widgetSource, playerId);
	
				PlaybackService.getInstance().request(callback, taskId, (byte) 0, 
							(byte) 1, result);
			}
			catch(Exception e)
			{
				// ERROR is appended to whatever was built so far, so a failure after the busy
				// check yields 3;BUSYERROR and one before it yields 3;ERROR.
				result += "ERROR";
				
				PlaybackService.getInstance().request(callback, taskId, (byte) 5, 
							(byte) 1, result);
			}
		}
		catch (Exception ex){}
	}
}
