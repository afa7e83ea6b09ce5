package es.prilevel.tv.model.session;

/**
 * A playback start or progress report, sent to the server as JSON.
 */
public class PlaybackProgressInfo {
    public String ItemId;
    public String MediaSourceId;
    public String PlaySessionId;
    public boolean CanSeek;
    public boolean IsPaused;
    public boolean IsMuted;
    public long PositionTicks;
    public int VolumeLevel;
    public float PlaybackRate;
    public RepeatMode RepeatMode;
    public boolean Shuffle;
    public int PlaylistIndex;
    public int PlaylistLength;
    public ProgressEvent EventName;
    public QueueItem[] NowPlayingQueue;

    /**
     * One entry of the play queue sent with a report.
     */
    public static class QueueItem {
        public String Id;
        public String PlaylistItemId;
    }
}
