/*
 * Runs one media Player through the open, prepare, play, pause, resume, stop and close hooks of
 * its base playback class. It listens to that player's own events to count starts and stops the
 * player once the repeat count is reached. Media time is saved to base state on pause and stop,
 * and written back to the player before each start.
 */
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

class LoopingPlayerListener extends MediaPlayback implements PlayerListener
{
	private final MediaTask task;
	private int count;

	public LoopingPlayerListener(MediaTask task, int id)
	{
		super(task,id);
		this.task = task;
		setState(0);
		count = 0;
	}

	protected void onOpen()
	{
		getPlayer().addPlayerListener(this);
	}

	protected void onPrepare() throws MediaException
	{
		getPlayer().prefetch();
	}

	protected void onPlay() throws MediaException
	{
		count = 0;
		
		if (getRepeats() == 0)
			return;

		getPlayer().setMediaTime(getMediaTime());
		getPlayer().setLoopCount(getRepeats());
		getPlayer().start();
	}

	protected void onPause() throws MediaException
	{
		setMediaTime(getPlayer().getMediaTime());
		getPlayer().stop();
		// Resume restarts the player, which posts another started event; lowering the count here
		// keeps that restart from counting as a new play.
		count--;
	}

	protected void onResume() throws MediaException
	{
		getPlayer().setMediaTime(getMediaTime());
		getPlayer().start();
	}

	public void onStop() throws MediaException
	{
		setMediaTime(0);
		getPlayer().stop();
		count = 0;
	}

	protected void onClose()
	{
		getPlayer().removePlayerListener(this);
	    getPlayer().deallocate();
	    getPlayer().close();
	}

	public void playerUpdate(Player player, String event, Object eventData)
	{
		if(event.equals(PlayerListener.END_OF_MEDIA))
		{
			if(count >= getRepeats())
			{
				try
				{
					stop();
				}
				catch(Exception e){}
			}			
		}
		else if(event.equals("started"))
		{
			count++;
		}
	}
}
