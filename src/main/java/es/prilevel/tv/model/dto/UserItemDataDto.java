/*
 * Exposes a favorite flag, a played percentage and a playback position, all read-only. The
 * percentage is boxed and may be null; the position is primitive and defaults to 0.
 */
package es.prilevel.tv.model.dto;

/**
 * The signed-in user's state for one item.
 */
public class UserItemDataDto {
    private boolean IsFavorite;
    private Double PlayedPercentage;
    private long PlaybackPositionTicks;

    public boolean getIsFavorite() {
        return IsFavorite;
    }

    public Double getPlayedPercentage() {
        return PlayedPercentage;
    }

    public long getPlaybackPositionTicks() {
        return PlaybackPositionTicks;
    }
}
