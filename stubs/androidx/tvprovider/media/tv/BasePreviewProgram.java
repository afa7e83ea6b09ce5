/*
 * Stands in for androidx.tvprovider's BasePreviewProgram (the library is not served here): the
 * columns that preview and watch-next programs share, written under the platform's
 * TvContract.PreviewPrograms column names; only the columns set are written.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the shared columns of preview and watch-next rows. Each setter puts one platform
 * TvContract.PreviewPrograms column into the builder's ContentValues and returns the subclass
 * builder through self(). The program copies those values when built and again in toContentValues,
 * so a built program does not change with later builder calls or with edits to the returned map.
 */
public abstract class BasePreviewProgram {
    final ContentValues values;

    BasePreviewProgram(Builder<?> builder) {
        values = new ContentValues(builder.values);
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    public abstract static class Builder<T extends Builder<T>> {
        final ContentValues values = new ContentValues();

        @SuppressWarnings("unchecked")
        T self() {
            return (T) this;
        }

        public T setTitle(String title) {
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return self();
        }

        public T setDescription(String description) {
            values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return self();
        }

        public T setType(int type) {
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return self();
        }

        /**
         * The platform's TvContract has no column for the kind of series item, so nothing is
         * written for it.
         */
        public T setTvSeriesItemType(int tvSeriesItemType) {
            return self();
        }

        public T setSeasonTitle(String seasonTitle) {
            values.put(TvContract.PreviewPrograms.COLUMN_SEASON_TITLE, seasonTitle);
            return self();
        }

        public T setSeasonNumber(int seasonNumber) {
            values.put(TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(seasonNumber));
            return self();
        }

        public T setEpisodeTitle(String episodeTitle) {
            values.put(TvContract.PreviewPrograms.COLUMN_EPISODE_TITLE, episodeTitle);
            return self();
        }

        public T setEpisodeNumber(int episodeNumber) {
            values.put(TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(episodeNumber));
            return self();
        }

        public T setLastPlaybackPositionMillis(int lastPlaybackPositionMillis) {
            values.put(TvContract.PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, lastPlaybackPositionMillis);
            return self();
        }

        /**
         * Written in the "yyyy-MM-dd" form (UTC) that the release date column takes.
         */
        public T setReleaseDate(Date releaseDate) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            values.put(TvContract.PreviewPrograms.COLUMN_RELEASE_DATE,
                    releaseDate == null ? null : format.format(releaseDate));
            return self();
        }

        public T setThumbnailUri(Uri thumbnailUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_THUMBNAIL_URI,
                    thumbnailUri == null ? null : thumbnailUri.toString());
            return self();
        }

        public T setPosterArtUri(Uri posterArtUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI,
                    posterArtUri == null ? null : posterArtUri.toString());
            return self();
        }

        public T setPosterArtAspectRatio(int ratio) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return self();
        }

        public T setIntent(Intent intent) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI,
                    intent == null ? null : intent.toUri(Intent.URI_INTENT_SCHEME));
            return self();
        }

        public T setContentId(String contentId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, contentId);
            return self();
        }

        public T setInternalProviderId(String internalProviderId) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return self();
        }
    }
}
