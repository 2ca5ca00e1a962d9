/**
 * Player whose duration field is set to TYPE_PLATFORM (1), which PlayerGroup.isVideoPlaying treats
 * as video. All hooks are empty.
 */
class VideoPlayback extends MediaPlayback {
	private final MediaTask task;

    public VideoPlayback(MediaTask task,int id) {
        super(task,id);
        this.task = task;
        setDuration(MediaPlayback.TYPE_PLATFORM);
    }

    protected void onOpen() {
    }

	protected void onPrepare() {
    }

 
    protected void onPlay() {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void onStop() {
    }

    protected void onClose() {
    }
}
