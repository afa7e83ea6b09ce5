/*
 * Stands in for androidx.tvprovider's WatchNextProgram (the library is not served here): a row of
 * the platform's TvContract.WatchNextPrograms table.
 */
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;

/**
 * Adds the two watch-next columns, type and last engagement time, to the shared preview program
 * builder.
 */
public final class WatchNextProgram extends BasePreviewProgram {
    private WatchNextProgram(Builder builder) {
        super(builder);
    }

    public static final class Builder extends BasePreviewProgram.Builder<Builder> {
        public Builder setWatchNextType(int watchNextType) {
            values.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
            return this;
        }

        public Builder setLastEngagementTimeUtcMillis(long lastEngagementTimeUtcMillis) {
            values.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, lastEngagementTimeUtcMillis);
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(this);
        }
    }
}
