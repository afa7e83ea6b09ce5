package es.prilevel.tv.model.session;

/**
 * A playback stopped report, sent to the server as JSON.
 */
public class PlaybackStopInfo {
    public String ItemId;
    public String MediaSourceId;
    public String PlaySessionId;
    public long PositionTicks;
    public int PlaylistIndex;
    public int PlaylistLength;
    public PlaybackProgressInfo.QueueItem[] NowPlayingQueue;
}
