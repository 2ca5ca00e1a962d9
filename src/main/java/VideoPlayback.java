/**
 * Player whose kind is set to TYPE_PLATFORM (1), which PlayerGroup.isVideoPlaying treats
 * as video. It opens, plays, pauses, resumes and stops as an audio player does.
 */
class VideoPlayback extends LoopingPlayerListener {
	private final MediaTask task;

    public VideoPlayback(MediaTask task,int id) {
        super(task,id);
        this.task = task;
        setPlayerKind(MediaPlayback.TYPE_PLATFORM);
    }
}
