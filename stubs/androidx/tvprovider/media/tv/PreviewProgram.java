/*
 * Stands in for androidx.tvprovider's PreviewProgram (the library is not served here): a row of
 * the platform's TvContract.PreviewPrograms table.
 */
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;

public final class PreviewProgram extends BasePreviewProgram {
    private PreviewProgram(Builder builder) {
        super(builder);
    }

    public static final class Builder extends BasePreviewProgram.Builder<Builder> {
        public Builder setChannelId(long channelId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setWeight(int weight) {
            values.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(this);
        }
    }
}
