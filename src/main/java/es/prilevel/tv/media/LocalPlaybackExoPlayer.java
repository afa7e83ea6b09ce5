/*
 * Plays audio and video through a media3 ExoPlayer and mirrors its state to a web UI, a session
 * callback and a playback progress report manager. A play call has to come first: initPlayer
 * builds the player and the handler on its application looper, and until then runOrPost drops the
 * work that most other controls hand to it. PlayerListener turns player events into script calls
 * sent through the messenger, status callbacks and start, progress and stop reports, and on errors
 * it tries an HLS retry, a software decoder fallback or a skip to the next item. External subtitle
 * files are merged with the main source and picked through the shared DefaultTrackSelector. Queued
 * audio items can load through a disk cache, and a fully cached stream is handed to StreamRecord
 * for saving.
 */
package es.prilevel.tv.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.SimpleExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionArray;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import es.prilevel.tv.AndroidAppHost;
import es.prilevel.tv.MainApp;
import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.media.Display.DisplayHelper;
import es.prilevel.tv.media.exoplayer.ExoEventLogger;
import es.prilevel.tv.media.exoplayer.ExtendedRenderersFactory;
import es.prilevel.tv.model.dlna.SubtitleDeliveryMethod;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.dto.MediaSourceInfo;
import es.prilevel.tv.model.entities.MediaStream;
import es.prilevel.tv.model.entities.MediaStreamType;
import es.prilevel.tv.model.extensions.StringHelper;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.model.media.SubtitleStyles;
import es.prilevel.tv.model.serialization.IJsonSerializer;
import es.prilevel.tv.model.session.ProgressEvent;
import es.prilevel.tv.sync.AppSettings;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;

public class LocalPlaybackExoPlayer implements Playback {
    /**
     * Maps server subtitle codec names to MIME types. getExternalSubtitleMediaSources consults it
     * only after MimeTypes.getMediaMimeType has returned null, so "subrip" resolves to
     * APPLICATION_SUBRIP here. Keys are matched case-sensitively by the HashMap, so a codec
     * written as "SRT" finds no entry and falls through to the file-name guess.
     */
    private static final Map<String, String> Codec_Map = new HashMap<>();
    private static String MIME_TYPE_FALLBACK = MimeTypes.APPLICATION_SUBRIP; // Mimetype that will be used if other methods can't get it
    /**
     * Playlist position (not window index) of the item currently being reported.
     * onPlaylistPosChanged compares it with the player's position to detect an item change, and
     * onTimeUpdate only stores a new position while the two agree.
     */
    private int currentIndex;
    private BaseItemDto currentLibraryItem;
    private MediaSourceInfo currentMediaSource;
    /**
     * Position captured by onTimeUpdate, which runs once a second while playing and on every
     * discontinuity. Reports and getCurrentStreamPosition read this value, so it can trail the
     * player's own position by up to one timer period.
     */
    private long currentPosMs;
    /**
     * Subtitle offset in microseconds. It is set from the start time of external subtitle loads
     * and read by incrementSubtitleOffset, which adds the requested change to it.
     */
    private long currentSubtitleOffsetUs;
    private ExtractorsFactory extractorsFactory;
    /**
     * Audio and subtitle stream indexes from the launch bundle, or -2 when the bundle has none.
     * setInitialVideoState applies them on video start and then overwrites them, so a later
     * onPlaybackStart leaves the user's choice alone; for subtitles, -1 means off.
     */
    private int initialAudioStreamIndex;
    private int initialSubtitleStreamIndex;
    /**
     * True while the player is stopped or re-prepared on purpose (display mode change, HLS retry,
     * decoder fallback). While it is set, the IDLE state is not reported as the end of playback;
     * onPlaybackStateChanged clears it on any state other than BUFFERING.
     */
    private boolean isRetryingOnError;
    private boolean isTranscodedVideo;
    private Callback mCallback;
    private int mLastState = PlaybackStateCompat.STATE_NONE;
    private MediaMetadataCompat mCurrentItem;
    private String lastFailedMediaCodecRendererName;
    /**
     * Set by onPlaybackStart and cleared by onShutdown. pause, unPause and playPause do nothing
     * while it is false, so a toggle sent before the first start cannot leave playWhenReady in the
     * wrong state.
     */
    private boolean playbackStarted;
    private SimpleExoPlayer player;
    private Handler playerHandler;
    /**
     * MIME types for which extension (software) decoders are preferred. initPlayer rebuilds it and
     * hands it to the renderers factory when it builds a new player, and onPlayerError appends the
     * type of a failing MediaCodec decoder.
     */
    private ArrayList<String> preferredSoftwareRendererTypes;
    /**
     * Counts recovery attempts for the current item. onPlaybackStart sets it back to 0, and
     * onPlayerError uses 0 to allow the one-time HLS retry and the first decoder fallback.
     */
    private int retryCount;
    /**
     * When false, RespondToWebView drops every script. onShutdown then also resets the state to
     * NONE, and a non-recoverable failure after a retry destroys the player.
     */
    private boolean shouldReportEventsToUI = true;
    /**
     * True when a queue was started with fullscreen off. Only such playback is torn down by the
     * app pause broadcast handled in PlayerListener.
     */
    private boolean isSecondaryPlayback = false;
    /**
     * Playlist position the queue was asked to start at. onMediaItemTransition uses it to ignore
     * the jump to item 0 that filling the playlist causes.
     */
    private int startIndex;
    private DefaultTrackSelector trackSelector;

    private final ExoAudioListener audioListener;
    /**
     * Registered on the main and external sources in play(item), and fed completed loads by the
     * AnalyticsListener added in initPlayer. It tracks the offset of external subtitles and hands
     * a fully loaded, contiguously cached audio stream to StreamRecord.
     */
    private final MediaSourceEventListener mediaSourceEventListener = new MediaSourceEventListener() {
        // Last downstream format of any track type. tryGetMimeType prefers it over the current
        // track selection.
        private Format lastFormat;

        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            logger.Info("onDownstreamFormatChanged");

            // Recorded before the filters below, so formats of any type or data kind still update
            // the MIME fallback used when a stream is saved.
            lastFormat = mediaLoadData.trackFormat;

            if (mediaLoadData.dataType != C.DATA_TYPE_MEDIA)
                return;

            if (mediaLoadData.trackType != C.TRACK_TYPE_TEXT)
                return;

            if (mediaLoadData.trackFormat == null)
                return;

            if (mediaLoadData.trackFormat.id == null)
                return;

            if (!isExternalFormat(mediaLoadData.trackFormat))
                return;

            // The media start time of an external subtitle load becomes the offset. For example,
            // mediaStartTimeMs 1500 gives 1,500,000 µs, and the web UI is told 1500 only when this
            // differs from the stored value, so repeated loads with the same start send nothing.
            long newVal = C.msToUs(mediaLoadData.mediaStartTimeMs);

            if (currentSubtitleOffsetUs != newVal) {
                currentSubtitleOffsetUs = newVal;
                mListener.onSubtitleOffsetChanged(C.usToMs(currentSubtitleOffsetUs));
            }
        }

        // Returns true only when the media id of some external source equals the track format id.
        // With no external sources it returns false, so embedded text never changes the offset.
        private boolean isExternalFormat(Format trackFormat) {
            for (SingleSampleMediaSource source : externalSources) {
                MediaItem mediaItem = source.getMediaItem();

                if (mediaItem.mediaId.equals(trackFormat.id))
                    return true;
            }

            return false;
        }

        @Nullable
        private Format tryGetFormatFromTrackSelection() {
            TrackSelectionArray trackSelections = player.getCurrentTrackSelections();

            for (int i = 0; i < trackSelections.length; i++) {
                TrackSelection sel = trackSelections.get(i);

                if (sel != null) {
                    Format result = sel.getFormat(0);

                    if (result.sampleMimeType != null && result.sampleMimeType.toLowerCase().contains("audio"))
                        return result;
                }
            }

            return null;
        }

        // Falls back from lastFormat to the audio selection, and from the sample MIME to the
        // container MIME. For example, a format with a null sample type and container "audio/mp4"
        // gives "audio/mp4"; with neither format available the result is null and the save is
        // skipped.
        private String tryGetMimeType() {
            Format format = lastFormat;

            if (format == null) {
                format = tryGetFormatFromTrackSelection();
            }

            if (format == null)
                return null;

            return format.sampleMimeType == null ? format.containerMimeType : format.sampleMimeType;
        }

        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int retryCount) {
            logger.Info("onLoadStarted windowIndex: %d", windowIndex);
        }

        @Override
        public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            logger.Info("onLoadCompleted windowIndex: %d", windowIndex);

            // Only media loads of audio tracks can be saved, so manifest, subtitle and video loads
            // return here. Queued progressive loads arrive with unknown track type and are
            // relabelled as audio by the analytics bridge before reaching this check.
            if (mediaLoadData.dataType != C.DATA_TYPE_MEDIA)
                return;

            if (mediaLoadData.trackType != C.TRACK_TYPE_AUDIO)
                return;

            // only handle a load that reaches the end of the stream
            if (player.getDuration() - mediaLoadData.mediaEndTimeMs > 300 && player.getDuration() != C.TIME_UNSET)
                return;

            // Only a load that ends within 300 ms of the known duration gets this far. For
            // example, with a duration of 180000 ms a load ending at 179800 ms (200 ms short)
            // continues and one ending at 60000 ms returned above; an unknown duration never
            // returns there.
            Timeline.Window window = new Timeline.Window();

            // The load's window index can lie beyond the current timeline when items were removed
            // while it ran.
            if (windowIndex >= player.getCurrentTimeline().getWindowCount())
                return;

            player.getCurrentTimeline().getWindow(windowIndex, window);

            Object tag = window.tag;

            // The tag is the MediaMetadataCompat that queueItems or play stored on the MediaItem;
            // the server id, item id and title come from it.
            if (!(tag instanceof MediaMetadataCompat)) {
                logger.Warn("Unable to get server id and item id for cached audio stream.");
                return;
            }

            MediaMetadataCompat media = (MediaMetadataCompat) tag;
            long durationMs = window.getDurationMs();
            String serverId = media.getString("serverId");
            String itemId = media.getString("itemId");
            String title = media.getDescription().getTitle() == null ? "Media" : media.getDescription().getTitle().toString();

            // Save stream is checked again against the loaded item, including the runtime check
            // that initPlayer skipped, so live or unknown-length items are never saved.
            if (!getSaveStreamEnabled(media)) {
                return;
            }

            DataSpec dataSpec = loadEventInfo.dataSpec;

            if (dataSpec == null)
                return;

            // Resolved before the cache is inspected, so a stream without a known type leaves its
            // spans in place.
            String mimeType = tryGetMimeType();

            if (mimeType == null) {
                logger.Info("Failed to determine mime type for cached stream.");
                return;
            }

            // Uses the same key factory that CacheDataSource used while writing, so the spans
            // found belong to this load's URI or key.
            String key = audioCacheKeyFactory.buildCacheKey(dataSpec);
            NavigableSet<CacheSpan> cachedSpans = cache.getCachedSpans(key);

            // As a simple way to deal with potential caching failures,
            // walk over all the spans and ensure that adjacent ones were adjacent
            // at the time of caching. If they were, find the file span and save it.
            long position = 0;
            boolean discontinuityDetected = false;
            File firstSpanFile = null;

            // Spans must start at 0, follow each other without gaps and be fully cached. For
            // example, with the 5 MiB fragment size, spans at 0, 5 MiB and 10 MiB pass, while a
            // span at 6 MiB after one ending at 5 MiB stops the walk. An empty set leaves
            // firstSpanFile null.
            for (CacheSpan span : cachedSpans) {
                if (span.position != position || !span.isCached) {
                    logger.Warn("Discontinuity detected in cached stream.");
                    discontinuityDetected = true;
                    break;
                }

                if (firstSpanFile == null) {
                    firstSpanFile = span.file;
                }

                position += span.length;
            }

            // On a gap, or with nothing cached, every span is removed from the cache index first.
            // The first span's file is deleted only after that, so the cache never lists a file
            // that is already gone.
            if (discontinuityDetected || firstSpanFile == null) {
                // release the cache spans before any possible erasures
                for (CacheSpan span : cachedSpans) {
                    cache.removeSpan(span);
                }

                // erase the first span file if we have it
                if (firstSpanFile != null) {
                    firstSpanFile.delete();
                    return;
                }

                logger.Warn("Unable to retrieve cached content file for audio stream.");
                return;
            }

            // Copies into effectively final locals for the lambda. Saving runs on AsyncTask's
            // shared executor, keeping file work off the player's looper.
            File mediaFile = firstSpanFile;
            String finalTitle = title;
            AsyncTask.execute(() -> streamRecord.saveCachedStream(mediaFile, mimeType, finalTitle, serverId, itemId, durationMs));
        }

        @Override
        public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            logger.Info("ExoPlayer onLoadCanceled%s", mediaLoadData.trackFormat != null ? ": " + mediaLoadData.trackFormat : "");
        }

        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            logger.Info("ExoPlayer onLoadError, wasCanceled %s%s", wasCanceled, mediaLoadData.trackFormat != null ? ": " + mediaLoadData.trackFormat : "");
        }
    };
    private MediaService.UIMessenger messenger;
    private ArrayList<SingleSampleMediaSource> externalSources;

    static {
        // Registers codec strings with MimeTypes, so getMediaMimeType can resolve "srt", "ass" and
        // "smi" codecs to text MIME types before Codec_Map is consulted.
        MimeTypes.registerCustomMimeType(MimeTypes.APPLICATION_SUBRIP, "srt", C.TRACK_TYPE_TEXT);
        MimeTypes.registerCustomMimeType(MimeTypes.TEXT_SSA, "ass", C.TRACK_TYPE_TEXT);
        MimeTypes.registerCustomMimeType("application/smil", "smi", C.TRACK_TYPE_TEXT);
    }

    static
    {
        Codec_Map.put("subrip", MimeTypes.APPLICATION_SUBRIP);
        Codec_Map.put("srt", MimeTypes.APPLICATION_SUBRIP);
        Codec_Map.put("ssa", MimeTypes.TEXT_SSA);
        Codec_Map.put("ass", MimeTypes.TEXT_SSA);
    }

    private final ILogger logger;
    private final Context context;
    private final PlayerListener mListener;
    private final TextOutputListener textOutputListener;
    private final WakeWifiLockManager wakeWifiLockManager;
    private final PlaybackProgressReportManager reportManager;
    private final DataSource.Factory upstreamFactory;
    private final Cache cache;
    private final StreamRecord streamRecord;
    private final CacheDataSource.Factory cacheSourceFactory;
    private final AudioCacheKeyFactory audioCacheKeyFactory;
    private final IJsonSerializer jsonSerializer;

    /**
     * Wires the data path without building a player, which waits for initPlayer. Network reads go
     * through the app's OkHttp client wrapped by DefaultDataSource, which also serves file and
     * content URIs. cacheSourceFactory layers the shared download cache over that path; it writes
     * 5 MiB fragments under AudioCacheKeyFactory keys and skips the cache when the cache fails.
     */
    public LocalPlaybackExoPlayer(Context context, ILogger logger, MediaService.UIMessenger messenger) {
        this.audioListener = new ExoAudioListener();
        this.context = context;
        this.logger = logger;
        this.messenger = messenger;
        this.mListener = new PlayerListener();
        this.textOutputListener = new TextOutputListener();
        this.externalSources = new ArrayList<>();
        this.wakeWifiLockManager = new WakeWifiLockManager(context, logger);
        this.audioCacheKeyFactory = new AudioCacheKeyFactory();
        this.streamRecord = new StreamRecord(context, logger);
        // The cache is the one owned by the app's download helper, so onLoadCompleted inspects and
        // removes spans in that same store.
        this.cache = ((MainApp) context.getApplicationContext()).getExoDownloadHelper().getDownloadCache();
        this.jsonSerializer = new GsonJsonSerializer();

        // Produces DataSource instances through which media data is loaded.
        OkHttpClient okHttpClient = ((MainApp) context.getApplicationContext()).getOkHttpClient();
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(okHttpClient).setUserAgent(Util.getUserAgent(context, "Emby"));

        this.upstreamFactory = new DefaultDataSource.Factory(context, dataSourceFactory);

        this.cacheSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheReadDataSourceFactory(new FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(new CacheDataSink.Factory()
                        .setCache(cache)
                        .setFragmentSize(5 * 1024 * 1024))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setCacheKeyFactory(audioCacheKeyFactory);

        this.reportManager = new PlaybackProgressReportManager(context);
    }

    /**
     * Picks an embedded text track by its rank among the player's text groups. When
     * isTranscodedTrackNum is false, newIndex is a server stream index, turned into a rank by
     * counting earlier non-external subtitle streams: with embedded 2, external 3 and embedded 4,
     * index 4 gives rank 1. When it is true, newIndex is already the rank. An index that matches
     * no stream gives a rank equal to the count of embedded streams, which normally finds no
     * group.
     */
    private void enableSubtitleTrack(MediaSourceInfo currentMediaSource, int newIndex, boolean isTranscodedTrackNum) {
        int trackNumber;

        if (!isTranscodedTrackNum) {
            trackNumber = 0;
            for (MediaStream stream : currentMediaSource.getMediaStreams()) {
                if (stream.getType() != MediaStreamType.Subtitle || stream.getIsExternal())
                    continue;

                if (newIndex == stream.getIndex())
                    break;

                trackNumber++;
            }
        } else {
            trackNumber = newIndex;
        }

        logger.Info("enableEmbeddedSubtitleTrack. newIndex: %s, ExoPlayer track number: %s", newIndex, trackNumber);

        // Null until the selector has mapped tracks for the current item, which happens after
        // preparation; nothing is selected before then.
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (trackInfo == null)
            return;

        TrackGroupArray groups = player.getCurrentTrackGroups();

        int array_index = 0;
        TrackGroup group = null;
        // Counts only groups that isText accepts. For example, with groups video, audio, text A,
        // audio, text B and rank 1, text A is counted as 0 and text B is picked. With fewer text
        // groups, group stays null and the error below is logged.
        for (int i = 0; i < groups.length; i++) {
            Format f = groups.get(i).getFormat(0);

            if (!isText(f.sampleMimeType))
                continue;

            if (array_index == trackNumber) {
                group = groups.get(i);
                break;
            } else {
                array_index++;
                continue;
            }
        }

        if (array_index >= trackNumber && group != null) {
            int rendererIndex = C.INDEX_UNSET;
            // A group may be mapped to any text renderer, so each text renderer that has tracks is
            // searched until one lists the group.
            for (int textRendererIndex = getRendererIndex(trackInfo, C.TRACK_TYPE_TEXT); textRendererIndex != C.INDEX_UNSET; textRendererIndex = getRendererIndex(trackInfo, C.TRACK_TYPE_TEXT, textRendererIndex + 1)) {
                TrackGroupArray rendererGroups = trackInfo.getTrackGroups(textRendererIndex);
                int groupIndex = rendererGroups.indexOf(group);
                if (groupIndex != C.INDEX_UNSET) {
                    rendererIndex = textRendererIndex;
                    groups = rendererGroups;
                    break;
                }
            }
            if (rendererIndex == C.INDEX_UNSET) {
                logger.Error("Couldn't find available track group in mapped track info array");
                return;
            }

            // groups now holds that renderer's own groups, so indexOf gives the group index that
            // the selection override expects.
            selectTrack(trackInfo, rendererIndex, groups.indexOf(group), groups, C.TRACK_TYPE_TEXT);
        } else {
            logger.Error("Cannot set subtitle stream index because the track doesn't exist in the track list");
        }
    }

    // Builds a sample source for each external subtitle stream.
    private ArrayList<SingleSampleMediaSource> getExternalSubtitleMediaSources(MediaSourceInfo currentMediaSource) {
        // Only subtitle streams with the External delivery method become sources. Each source gets
        // the delivery URL as its track id, which setSubtitleStreamIndex later finds inside the
        // merged format id. A null media source gives an empty list.
        ArrayList<SingleSampleMediaSource> result = new ArrayList<>();

        if (currentMediaSource == null)
            return result;

        logger.Info("Adding external subtitle streams");

        for (MediaStream stream : currentMediaSource.getMediaStreams()) {
            if (stream.getType() != MediaStreamType.Subtitle || stream.getDeliveryMethod() != SubtitleDeliveryMethod.External)
                continue;

            String url = stream.getDeliveryUrl();
            Uri newUri = Uri.parse(url);
            logger.Info("Adding subtitles from %s", url);

            // MIME lookup order: library codec mapping, then Codec_Map, then a guess from the
            // URL's file name, then the SubRip fallback. For example, codec "ssa" unknown to the
            // library resolves through Codec_Map to TEXT_SSA.
            String mimeType = MimeTypes.getMediaMimeType(stream.getCodec()); // first just try the easy way: use MimeTypes

            // then fallback to getting it from our custom mapping
            if (mimeType == null)
                mimeType = Codec_Map.get(stream.getCodec());

            // then just try to get from the file extension
            if (mimeType == null)
                mimeType = URLConnection.guessContentTypeFromName(url);

            // and finally if everything else has failed, just set a fallback
            if (mimeType == null)
                mimeType = MIME_TYPE_FALLBACK;

            MediaItem.SubtitleConfiguration subtitleConfiguration = new MediaItem.SubtitleConfiguration.Builder(newUri)
                    .setLabel(stream.getDisplayTitle())
                    .setMimeType(mimeType)
                    .setSelectionFlags(C.SELECTION_FLAG_AUTOSELECT)
                    .setLanguage(stream.getLanguage())
                    .build();

            // Subtitle files load straight from the upstream factory and never pass through the
            // audio cache.
            DataSource.Factory sampleDataSourceFactory = this.upstreamFactory;

            SingleSampleMediaSource source = new SingleSampleMediaSource.Factory(sampleDataSourceFactory)
                    .setTrackId(stream.getDeliveryUrl())
                    // media3 1.8.0's factory has no sample-time setter (setSampleTimeUs(0)).
                    .createMediaSource(subtitleConfiguration, C.TIME_UNSET);

            result.add(source);
        }

        return result;
    }

    @Nullable
    private MediaMetadataCompat getItemFromWindowIndex(int newIndex) {
        if (player == null) {
            return null;
        }

        if (player.getMediaItemCount() <= newIndex) {
            return null;
        }

        Timeline.Window window = new Timeline.Window();

        // Get meta tag of the media
        Object meta = player.getCurrentTimeline().getWindow(newIndex, window).tag;

        if (meta instanceof MediaMetadataCompat) {
            return (MediaMetadataCompat) meta;
        }

        return null;
    }

    /**
     * Converts a window index into its position in playback order. Without shuffle the two are
     * equal; with shuffle it counts steps from the first window in shuffle order. For example,
     * with order 2, 0, 1, window 0 gives 1. A window that is never reached yields the window
     * count.
     */
    private int getPlaylistIndexFromWindowIndex(int newIndex) {
        if (player == null)
            return -1;

        if (player.getShuffleModeEnabled()) {
            int pos = 0;
            Timeline timeline = player.getCurrentTimeline();
            boolean shuffleModeEnabled = player.getShuffleModeEnabled();
            int index = timeline.getFirstWindowIndex(shuffleModeEnabled);

            try {
                while (index != newIndex && index != C.INDEX_UNSET) {
                    index = timeline.getNextWindowIndex(index, Player.REPEAT_MODE_OFF, shuffleModeEnabled);
                    pos++;
                }
            } catch (Exception e) {
                logger.ErrorException("Error in getPlaylistIndexFromWindowIndex getNextWindowIndex", e);
            }

            return pos;
        }
        else {
            return newIndex;
        }
    }

    // finds the first renderer of the given type that has tracks
    private int getRendererIndex(MappingTrackSelector.MappedTrackInfo trackInfo, int trackType) {
        return getRendererIndex(trackInfo, trackType, 0);
    }

    // finds the first renderer of the given type that has tracks, starting at renderer index [start]
    private int getRendererIndex(MappingTrackSelector.MappedTrackInfo trackInfo, int trackType, int start) {
        // Renderers with no mapped groups are skipped. Callers stop on C.INDEX_UNSET.
        for (int i = start; i < trackInfo.getRendererCount(); i++) {
            TrackGroupArray groups = trackInfo.getTrackGroups(i);

            if (groups.length == 0)
                continue;

            if (player.getRendererType(i) == trackType) {
                return i;
            }
        }

        return C.INDEX_UNSET;
    }

    /**
     * Maps the player repeat mode to the code sent in progress reports: off 0, one 1, all 2;
     * unknown values also give 0.
     */
    private int getRepeatMode(@Player.RepeatMode final int repeatMode) {
        switch (repeatMode) {
            case Player.REPEAT_MODE_ONE:
                return 1;
            case Player.REPEAT_MODE_ALL:
                return 2;
            case Player.REPEAT_MODE_OFF:
            default:
                return 0;
        }
    }

    private boolean getSaveStreamEnabled(MediaMetadataCompat meta) {
        // Includes the runtime check, so items without a known length are never treated as savable
        // here.
        return getSaveStreamEnabled(meta, true);
    }

    /**
     * initPlayer passes false: the runtime is not checked there.
     */
    private boolean getSaveStreamEnabled(MediaMetadataCompat meta, boolean checkRunTime) {
        // Saving is refused without metadata or a media source, for infinite streams, and, when
        // checkRunTime is set, when the source reports no runtime.
        if (meta == null || currentMediaSource == null || (checkRunTime && currentMediaSource.getRunTimeTicks() == null) || currentMediaSource.getIsInfiniteStream()) {
            return false;
        }

        // Items whose id starts with "local:" are already on the device, so they are never cached
        // for saving.
        if (isLocalItem(meta)) {
            return false;
        }

        String serverId = meta.getString("serverId");

        // The final decision is per server: StreamRecord keeps the setting keyed by the item's
        // server id.
        return streamRecord.getStreamRecordEnabled(serverId);
    }

    @Nullable
    private MediaStream getSubtitleStream(int index) {
        if (this.currentMediaSource == null)
            return null;

        for (MediaStream stream : currentMediaSource.getMediaStreams()) {
            if (stream.getType() != MediaStreamType.Subtitle)
                continue;

            if (stream.getIndex() == index)
                return stream;
        }

        return null;
    }

    /**
     * Starts from CaptionStyleCompat.DEFAULT and changes only what parses. A text colour that
     * fails to parse keeps the default; window colour always stays default; edge colour is black;
     * and the typeface comes from the subtitle font in the app's assets.
     */
    public static CaptionStyleCompat getUserCaptionStyle(Context context) {
        AppSettings settings = new AppSettings(context);
        CaptionStyleCompat userStyle = CaptionStyleCompat.DEFAULT;
        int foregroundColor = userStyle.foregroundColor;
        int backgroundColor = userStyle.backgroundColor;
        int windowColor = userStyle.windowColor;
        int edgeType = userStyle.edgeType;

        SubtitleStyles style = settings.getSubtitleStyles();

        try {
            // Color.parseColor throws IllegalArgumentException on an unknown string, which is
            // caught and logged so the default colour stays.
            foregroundColor = Color.parseColor(style.getTextColor());
        } catch (IllegalArgumentException e) {
            Log.d("LocalPlaybackExoPlayer", "Failed to parse subtitle styles", e);
        }

        try {
            String colorStr = style.getTextBackground();

            if (colorStr.equalsIgnoreCase("transparent")) {
                backgroundColor = Color.TRANSPARENT;
            } else {
                // Set alpha channel of colorStr by creating an adjusted hex string
                if (colorStr.length() == 7 && colorStr.startsWith("#")) {
                    // Only plain "#RRGGBB" strings get an alpha prefix. For example, "#112233"
                    // with opacity 0.5 gives round(127.5) = 128, hex "80", and "#80112233"; a
                    // missing opacity means 1.0, so "FF". Other forms such as "#AARRGGBB" or
                    // colour names are parsed as given.
                    float opacityFloat = style.getTextBackgroundOpacity() != null ? style.getTextBackgroundOpacity() : 1f;
                    int alpha = Math.round(opacityFloat * 255f);
                    int alphaClamped = Math.max(Math.min(alpha, 255), 0);
                    String alphaHex = String.format("%02X", alphaClamped);
                    colorStr = "#" + alphaHex + colorStr.substring(1);
                }

                backgroundColor = Color.parseColor(colorStr);
            }
        } catch (IllegalArgumentException e) {
            Log.d("LocalPlaybackExoPlayer", "Failed to parse subtitle styles", e);
        }

        // Any drop-shadow value not listed keeps the default edge type.
        switch (style.getDropShadow()) {
            case None:
                edgeType = CaptionStyleCompat.EDGE_TYPE_NONE;
                break;
            case Uniform:
                edgeType = CaptionStyleCompat.EDGE_TYPE_OUTLINE;
                break;
            case DropShadow:
                edgeType = CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW;
                break;
            case Raised:
                edgeType = CaptionStyleCompat.EDGE_TYPE_RAISED;
                break;
            case Depressed:
                edgeType = CaptionStyleCompat.EDGE_TYPE_DEPRESSED;
                break;
        }
        // The font is loaded from assets on every call, once per video start through
        // setSubtitleStyles.
        return new CaptionStyleCompat(foregroundColor, backgroundColor, windowColor, edgeType, Color.BLACK,
                Typeface.createFromAsset(context.getAssets(), VideoManager.SubtitleFontFileName));
    }

    /**
     * Returns the subtitle text size chosen in the user's subtitle styles.
     */
    public static int getUserSubtitleTextSize(Context context) {
        // Sizes are in pixels and are applied by setSubtitleStyles as COMPLEX_UNIT_PX. Smaller 40,
        // Small 50, Large 70, Larger 80 and ExtraLarge 90; any other value keeps 60.
        AppSettings settings = new AppSettings(context);
        int textSize = 60;
        SubtitleStyles style = settings.getSubtitleStyles();

        switch (style.getTextSize()) {
            case Smaller:
                textSize = 40;
                break;
            case Small:
                textSize = 50;
                break;
            case Large:
                textSize = 70;
                break;
            case Larger:
                textSize = 80;
                break;
            case ExtraLarge:
                textSize = 90;
                break;
        }

        return textSize;
    }

    /**
     * Inverse of getPlaylistIndexFromWindowIndex: it walks shuffle order for index steps and
     * returns the window reached. For example, with order 2, 0, 1, position 1 gives window 0. A
     * position at or beyond the count ends at C.INDEX_UNSET; without shuffle the index is returned
     * unchanged.
     */
    private int getWindowIndexFromPlaylistIndex(int index) {
        if (player == null)
            return -1;

        if (player.getShuffleModeEnabled()) {
            int currentPlaylistIndex = 0;
            Timeline timeline = player.getCurrentTimeline();
            boolean shuffleModeEnabled = player.getShuffleModeEnabled();
            int windowIndex = timeline.getFirstWindowIndex(shuffleModeEnabled);

            try {
                while (currentPlaylistIndex != index && windowIndex != C.INDEX_UNSET) {
                    windowIndex = timeline.getNextWindowIndex(windowIndex, Player.REPEAT_MODE_OFF, shuffleModeEnabled);
                    currentPlaylistIndex++;
                }
            } catch (Exception e) {
                logger.ErrorException("Error in getWindowIndexFromPlaylistIndex getNextWindowIndex", e);
            }

            return windowIndex;
        }
        else {
            return index;
        }
    }

    /**
     * Prepares state for a new playback and builds the player when none exists. Observers, the
     * video broadcast and subtitle styles come first; the media source and library item are then
     * deserialized from the bundle, because the save-stream and FLAC checks below read
     * currentMediaSource. The player setup and later resets need the handler created here, since
     * runOrPost drops work while none exists.
     */
    private synchronized void initPlayer(Bundle bundle, MediaMetadataCompat currentItem) {
        boolean isVideo = StringHelper.EqualsIgnoreCase(bundle.getString("mediaType"), "Video");

        mListener.startObservers();
        mListener.setIsVideoPlayback(isVideo);

        if (isVideo) {
            // Adds the last screen brightness to the bundle before broadcasting it, so receivers
            // of "beforePlayVideo" get it together with the launch arguments.
            sendVideoOnBroadcast(bundle);
            setSubtitleStyles();
        }

        mListener.notifyVolumeChangeToWebView();
        resetPreferredExtensionRendererTypes();

        String mediaSourceInfoStr = bundle.getString("mediaSource");
        String libraryItemStr = bundle.getString("item");
        currentMediaSource = jsonSerializer.DeserializeFromString(mediaSourceInfoStr, MediaSourceInfo.class);
        currentLibraryItem = jsonSerializer.DeserializeFromString(libraryItemStr, BaseItemDto.class);
        isTranscodedVideo = bundle.getBoolean("isTranscoding");
        // -2 marks "not given"; setInitialVideoState treats only values of 0 or more for audio,
        // and -1 or more for subtitles, as requests.
        initialAudioStreamIndex = bundle.getInt("audioStreamIndex", -2);
        initialSubtitleStreamIndex = bundle.getInt("subtitleStreamIndex", -2);

        // A player already exists when a later queue page arrives, and then only the resets below
        // run. play(item) releases its player first so that a fresh one is always built here.
        if (player == null) {
            // In order: minimum and maximum buffer of 50 s, 2.5 s buffered before playback starts,
            // and 5 s after a rebuffer.
            LoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                    50000,
                    50000,
                    2500,
                    5000
            ).build();

            DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();

            // Audio-only items that may be saved get the extra MP4 extractor flag; runtime is not
            // checked here, and onLoadCompleted checks it before saving.
            if (!isVideo && getSaveStreamEnabled(currentItem, false)) {
                logger.Info("Save Stream enabled.");
                defaultExtractorsFactory.setMp4ExtractorFlags(16);
            }

            // media3 1.8.0's extractors factory has no Dolby Vision switch (setDolbyVisionEnabled).

            defaultExtractorsFactory.setTsExtractorTimestampSearchBytes(902400);

            // Read once per built player, so passthrough support is fixed for that player's life.
            AudioCapabilities audioCapabilities = AudioCapabilities.getCapabilities(context);

            logger.Info("AudioCapabilities: %s", audioCapabilities.toString());

            //
            // If DTS is supported, but DTS-HD isn't, treat DTS-HD like DTS.
            //
            boolean hasDtshdPassthrough = audioCapabilities.supportsEncoding(AudioFormat.ENCODING_DTS_HD);
            boolean hasDtsPassthrough = audioCapabilities.supportsEncoding(AudioFormat.ENCODING_DTS);

            if (hasDtsPassthrough && !hasDtshdPassthrough) {
                // media3 1.8.0's extractors factory has no DTS-HD switch (setTreatDtsHdLikeDts).
            }

            extractorsFactory = defaultExtractorsFactory;

            trackSelector = new DefaultTrackSelector(context);

            // Stereo output is forced when AndroidAppHost reports ARC, and this also rules out
            // audio offload.
            boolean forceStereo = AndroidAppHost.isArc();

            boolean hasFlac = false;

            // Looks for any audio stream whose codec contains "flac" (case-insensitive). Only that
            // case can turn offload on.
            if (currentMediaSource != null) {
                for (MediaStream stream : currentMediaSource.getMediaStreams()) {
                    if (MediaStreamType.Audio.equals(stream.getType()) && stream.getCodec() != null && stream.getCodec().toLowerCase().contains("flac")) {
                        hasFlac = true;
                        break;
                    }
                }
            }

            // Offload needs all four: audio-only playback, no forced stereo, a TV device and a
            // FLAC stream.
            boolean enableAudioOffload = !isVideo && !forceStereo && AndroidAppHost.isTvDevice(context, logger) && hasFlac;

            logger.Info("ExoPlayer forceStereo: %s, audioOffload: %s", forceStereo ? "true" : "false", enableAudioOffload ? "true" : "false");

            // Build the player
            String fontFilePath = new File(context.getFilesDir(), VideoManager.SubtitleFontFileName).getPath();

            // Decoder fallback lets another decoder be tried when one fails to initialise. The
            // preferred extension types decide where software decoders are ordered, and float
            // output and AudioTrack playback parameters are turned on.
            RenderersFactory renderersFactory = new ExtendedRenderersFactory(context)
                .setPreferredExtensionRendererMimeTypes(preferredSoftwareRendererTypes)
                .setForceStereoAudioOutput(forceStereo)
                .setEnableAudioOffload(enableAudioOffload)
                .setDefaultFontFilePath(fontFilePath)
                .setExtensionRendererMode(9)
                .setEnableDecoderFallback(true)
                .setEnableAudioFloatOutput(true)
                .setEnableAudioTrackPlaybackParams(true);

            // Frame-rate switching is off, so the player never asks the surface for a refresh-rate
            // change.
            player = new SimpleExoPlayer.Builder(context, renderersFactory, extractorsFactory)
                .setHandleAudioBecomingNoisy(true)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
                .build();

            // Every player call in this class runs through this handler on the player's
            // application looper. From here on, runOrPost runs work inline on that thread and
            // posts it from others.
            playerHandler = new Handler(player.getApplicationLooper());

            // Listener setup runs on the player thread. The player null check covers a destroy
            // that ran before the posted block.
            runOrPost(() -> {
                if (player == null) {
                    return;
                }

                player.addAnalyticsListener(new ExoEventLogger(trackSelector, player, logger));
                // The loads of queued items reach the stream saver here: media3 1.8.0 tells a
                // listener on a single source window 0, the player's events carry the playlist's.
                // Its progressive loads carry no track type; the items queued are audio.
                SimpleExoPlayer listened = player;
                player.addAnalyticsListener(new AnalyticsListener() {
                    @Override
                    public void onLoadCompleted(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo, @NonNull MediaLoadData mediaLoadData) {
                        // Compares with the player captured at registration, so events from a
                        // released player are ignored once a new one is in place.
                        if (player != listened) {
                            return;
                        }
                        mediaSourceEventListener.onLoadCompleted(eventTime.windowIndex, eventTime.mediaPeriodId, loadEventInfo, mediaLoadData.trackType != C.TRACK_TYPE_UNKNOWN ? mediaLoadData
                                : new MediaLoadData(mediaLoadData.dataType, C.TRACK_TYPE_AUDIO, mediaLoadData.trackFormat, mediaLoadData.trackSelectionReason,
                                mediaLoadData.trackSelectionData, mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs));
                    }
                });
                // The true flag lets the player handle audio focus; the content type chosen here
                // also decides whether ExoAudioListener opens effect sessions, which it does only
                // for music.
                player.setAudioAttributes(new AudioAttributes.Builder().setContentType(isVideo ? C.CONTENT_TYPE_MOVIE : C.CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build(), true);
                player.addListener(mListener);
                player.addListener(audioListener);

                if (!isVideo) {
                    // Generate an audio session id and open audio effects for it
                    int sessionId = C.generateAudioSessionIdV21(context);
                    if (sessionId != AudioManager.ERROR) {
                        audioListener.sendOpenAudioEffectControlBroadcast(sessionId);
                    }
                }
            });

            // Locks are taken only when a player is built; destroyPlayer and onPlaybackEnd release
            // them.
            wakeWifiLockManager.acquireWakeLock();
            wakeWifiLockManager.acquireNetworkLock();
        }

        // These resets run on every call, including later queue pages, so retries, rate, subtitle
        // offset and shuffle start fresh. play(queue) sets shuffle after this, so its request wins
        // over the reset.
        externalSources.clear();
        retryCount = 0;
        isRetryingOnError = false;
        lastFailedMediaCodecRendererName = null;
        setPlaybackRate(1.0f);
        setSubtitleOffset(0);
        setShuffleOn(false); // Reset shuffle mode on new/update playback
        // Cue clearing is posted to the player thread too, keeping it ordered after the player
        // setup above.
        runOrPost(() -> {
            if (VideoManager.mSubtitleView != null) {
                VideoManager.mSubtitleView.setCues(Collections.emptyList()); // clear any remaining subs
            }
        });
    }

    /**
     * Local items are marked by an itemId beginning with "local:"; missing metadata or a missing
     * id counts as not local.
     */
    private boolean isLocalItem(MediaMetadataCompat item) {
        String itemId = null;

        if (item != null) {
            itemId = item.getString("itemId");
        }

        return itemId != null && itemId.startsWith("local:");
    }

    /**
     * Subtitle formats counted as text when matching subtitle ordinals. Changing this set shifts
     * the track numbers in enableSubtitleTrack.
     */
    private static boolean isText(@Nullable String sampleMimeType) {
        return MimeTypes.isText(sampleMimeType)
                || MimeTypes.APPLICATION_VOBSUB.equals(sampleMimeType)
                || MimeTypes.APPLICATION_SUBRIP.equals(sampleMimeType)
                || MimeTypes.APPLICATION_DVBSUBS.equals(sampleMimeType)
                || MimeTypes.APPLICATION_MP4VTT.equals(sampleMimeType)
                || MimeTypes.APPLICATION_TTML.equals(sampleMimeType)
                || MimeTypes.APPLICATION_PGS.equals(sampleMimeType)
                || "application/smil".equals(sampleMimeType);
    }

    /**
     * Devices on which MPEG-2 video is preferably decoded in software.
     */
    private static boolean needsMpeg2Workaround() {
        // True only on API 33 or higher and on devices whose name starts with one of the five
        // listed prefixes. On those devices MPEG-2 video prefers a software decoder.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && (Build.DEVICE.startsWith("oriole")
                || Build.DEVICE.startsWith("raven")
                || Build.DEVICE.startsWith("bluejay")
                || Build.DEVICE.startsWith("panther")
                || Build.DEVICE.startsWith("cheetah"));
    }

    /**
     * Builds one progressive source per item and adds them to the playlist on the player thread.
     * An empty list returns at once without touching the player.
     */
    private void queueItems(List<MediaMetadataCompat> metaList, boolean atStartOfQueue) {
        if (metaList.isEmpty()) {
            return;
        }

        runOrPost(() -> {
            if (player == null)
                return;

            ArrayList<MediaSource> mediaSources = new ArrayList<>();
            // The first item decides save-stream for the whole batch, so all items use the same
            // data source factory.
            boolean saveStreamEnabled = getSaveStreamEnabled(metaList.get(0));

            for (MediaMetadataCompat meta : metaList) {
                Uri newUri = meta.getDescription().getMediaUri();
                // An item without a URI gets Uri.EMPTY and fails when it is loaded, which reaches
                // onPlayerError.
                newUri = newUri != null ? resolveUri(newUri) : Uri.EMPTY;
                // Only savable batches read through the cache; the others load straight from
                // upstream, so nothing is written to disk.
                DataSource.Factory sampleDataSourceFactory = saveStreamEnabled ? cacheSourceFactory : upstreamFactory;

                MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(newUri)
                        .setTag(meta)
                        .build();

                MediaSource source = new ProgressiveMediaSource.Factory(sampleDataSourceFactory)
                        .createMediaSource(mediaItem);

                mediaSources.add(source);
            }

            if (!atStartOfQueue) {
                player.addMediaSources(mediaSources);
            } else {
                Timeline currentTimeline = player.getCurrentTimeline();
                @Player.RepeatMode int repeatMode = player.getRepeatMode();
                boolean shuffleModeEnabled = player.getShuffleModeEnabled();
                int currentWindowIndex = player.getCurrentWindowIndex();
                // Inserts the batch where the next item would play. For example, with the current
                // window 2, repeat off and no shuffle, the next index is 3 and the items go in at
                // 3. On the last item with repeat off there is no next item, so they are appended.
                int nextIndex = currentTimeline.getNextWindowIndex(currentWindowIndex, repeatMode, shuffleModeEnabled);

                if (nextIndex != C.INDEX_UNSET) {
                    player.addMediaSources(nextIndex, mediaSources);
                } else {
                    player.addMediaSources(mediaSources);
                }
            }

            // Tells the web UI and callback right away, not waiting for the timeline change event.
            mListener.onPlaylistChanged();
        });
    }

    /**
     * A new list is made for each initPlayer, so types added after a decoder failure last only
     * until the next playback.
     */
    private void resetPreferredExtensionRendererTypes() {
        preferredSoftwareRendererTypes = new ArrayList<>();

        if (needsMpeg2Workaround()) {
            preferredSoftwareRendererTypes.add("video/mpeg2");
        }
    }

    /**
     * Treats a URI without a scheme as a file path.
     */
    @NonNull
    private Uri resolveUri(@NonNull Uri uri) {
        // A URI without a scheme is taken as a file path. For example, "/storage/music/a.mp3"
        // becomes a "file:" URI; URIs with any scheme are returned unchanged.
        if (uri.getScheme() != null) {
            return uri;
        } else {
            return Uri.fromFile(new File(uri.toString()));
        }
    }

    /**
     * Work is dropped when no handler exists yet, that is before the first initPlayer. On the
     * player thread it runs at once, which lets one posted block call another method that uses
     * runOrPost and still keep order.
     */
    private void runOrPost(Runnable action) {
        if (playerHandler == null) {
            return;
        }

        Handler runner = playerHandler;

        if (Thread.currentThread() == runner.getLooper().getThread()) {
            action.run();
        } else {
            runner.post(action);
        }
    }

    /**
     * Pins one track of one group on one renderer. Every other renderer of the same type is
     * disabled and the chosen one enabled. For example, with text renderers 2 and 3 and renderer 3
     * chosen, 2 is disabled and 3 enabled. The override selects track 0 of the group.
     */
    private void selectTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex, int trackIndex, TrackGroupArray trackGroups, int trackType) {
        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(trackIndex, 0);
        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (player.getRendererType(i) == trackType) {
                parametersBuilder.setRendererDisabled(i, i != rendererIndex);
            }
        }

        parametersBuilder.setSelectionOverride(rendererIndex, trackGroups, selectionOverride);

        trackSelector.setParameters(parametersBuilder);
    }

    /**
     * sendBroadcastSync delivers to all local receivers before returning, so the aspect ratio is
     * applied before the next player callback.
     */
    private void sendVideoAspectChangedBroadcast(float aspectRatio) {
        logger.Info("LocalPlaybackExoPlayer.sendVideoAspectChangedBroadcast");

        Intent intent = new Intent("videoAspectChanged");
        Bundle bundle = new Bundle();
        bundle.putFloat("aspectRatio", aspectRatio);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(intent);
    }

    /**
     * The surface is detached after the broadcast, so receivers still see it attached while
     * handling "videoDestroy".
     */
    private void sendVideoDestroyBroadcast() {
        logger.Info("LocalPlaybackExoPlayer.sendVideoDestroyBroadcast");

        Intent intent = new Intent("videoDestroy");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(intent);
        detachSurface();
    }

    /**
     * Runs before the player is built, so the video screen can be brought up with the launch
     * arguments.
     */
    private void sendVideoOnBroadcast(Bundle args) {
        logger.Info("LocalPlaybackExoPlayer.sendVideoOnBroadcast");

        int lastBrightness = mListener.brightnessObserver.getLastScreenBrightness();
        args.putInt(DefaultScreenBrightnessObserver.LAST_BRIGHTNESS_VALUE, lastBrightness);

        Intent intent = new Intent("beforePlayVideo");
        intent.putExtras(args);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(intent);
    }

    /**
     * Applies the stream choices from the launch bundle. An audio index is skipped for transcoded
     * video, whose stream order differs. Both values are then overwritten, so a later
     * onPlaybackStart leaves the user's current choice alone.
     */
    private void setInitialVideoState() {
        logger.Info("LocalPlaybackExoPlayer.setInitialState");

        if (initialAudioStreamIndex >= 0 && !isTranscodedVideo) {
            setAudioStreamIndex(initialAudioStreamIndex);
        }

        if (initialSubtitleStreamIndex >= -1) {
            setSubtitleStreamIndex(initialSubtitleStreamIndex);
        }

        initialAudioStreamIndex = -1;
        initialSubtitleStreamIndex = -2;
    }

    /**
     * On API 23 and higher it picks a digital line output. If several are listed, each is set in
     * turn and the last one stays.
     */
    private void setOpticalAudioDevice() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_LINE_DIGITAL) {
                    player.setPreferredAudioDevice(device);
                }
            }
        }
    }

    /**
     * Does not change the stored offset. When external sources exist, the parameters are captured
     * before the text renderers are disabled and then applied again, so the earlier renderer state
     * and overrides come back and the renderers reload.
     */
    private void setSubtitleOffsetUs(long offsetUs) {
        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();

        // disable subtitle renderer for external subtitle sources before applying subtitle offset
        if (!externalSources.isEmpty()) {
            setSubtitleRendererEnabled(false);
        }

        // The offset message (type 9999, offsetUs) to each external source is dropped: a media
        // source can't receive player messages in media3 1.8.0.

        // restore disabled subtitle renderer
        if (!externalSources.isEmpty()) {
            trackSelector.setParameters(parametersBuilder);
        }
    }

    /**
     * Sets every text renderer on or off and clears its overrides, so a later selection starts
     * from no override. Nothing happens before tracks are mapped.
     */
    private void setSubtitleRendererEnabled(boolean isEnabled) {
        if (player == null) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (mappedTrackInfo == null) {
            return;
        }

        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                builder.setRendererDisabled(i, !isEnabled).clearSelectionOverrides(i);
            }
        }

        trackSelector.setParameters(builder);
    }

    /**
     * Needs the subtitle view that VideoManager holds; without one, no style is set. A size of 0
     * or less would leave the view's own sizing.
     */
    private void setSubtitleStyles() {
        SubtitleView subtitleView = VideoManager.mSubtitleView;

        if (subtitleView == null) {
            return;
        }

        CaptionStyleCompat captionStyle = getUserCaptionStyle(context);
        int textSize = getUserSubtitleTextSize(context);
        subtitleView.setStyle(captionStyle);

        if (textSize > 0) {
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    @Override
    public void attachSurface(Surface surface) {
        if (player == null) {
            return;
        }

        logger.Info("LocalPlaybackExoPlayer.attachSurface");
        player.clearVideoSurface();
        player.setVideoSurfaceHolder(VideoManager.mSurfaceHolder);
        player.addListener(textOutputListener);
        // media3 1.8.0's player has no subtitle surface (setSubtitleSurfaceHolder(VideoManager.mSubtitleSurfaceHolder)).
    }

    @Override
    public synchronized void destroyPlayer() {
        destroyPlayer(() -> {});
    }

    @Override
    public synchronized void destroyPlayer(Runnable callback) {
        if (playerHandler == null) {
            callback.run();
        }

        mListener.stopObservers();
        runOrPost(() -> {
            if (player != null) {
                player.stop();
                player.removeListener(mListener);
                player.clearMediaItems();
                player.release();
                player = null;
                mListener.onShutdown();
            }

            callback.run();
        });

        // These run on the caller's thread at once, possibly before the posted release has run.
        externalSources.clear();
        wakeWifiLockManager.releaseWakeLock();
        wakeWifiLockManager.releaseNetworkLock();
        sendVideoDestroyBroadcast();
    }

    @Override
    public void detachSurface() {
        runOrPost(() -> {
            if (player == null) {
                return;
            }

            player.clearVideoSurface();
            player.removeListener(textOutputListener);
        });
    }

    @Override
    public void displayModeChanged() {
        logger.Info("LocalPlaybackExoPlayer.displayModeChanged");

        runOrPost(() -> {
            if (player != null) {
                isRetryingOnError = true;
                player.stop();
            }
        });

        playerHandler.postDelayed(() -> {
            isRetryingOnError = false;
            if (player != null) {
                player.prepare();
                player.play();
            }
        }, 2000);
    }

    @Override
    public void fastForward() {
        // Skip lengths come from AppSettings on each call, so a settings change applies to the
        // next press.
        seekRelative(new AppSettings(context).getSkipForwardLength());
    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        return mCurrentItem;
    }

    @Override
    public int getCurrentPlaylistIndex() {
        if (player == null)
            return -1;

        // Returns a playback-order position, which differs from the window index while shuffled;
        // -1 when there is no player.
        return getPlaylistIndexFromWindowIndex(player.getCurrentWindowIndex());
    }

    @Override
    public long getCurrentStreamPosition() {
        return currentPosMs;
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        ArrayList<MediaMetadataCompat> queue = new ArrayList<>();

        if (player == null)
            return queue;

        Timeline timeline = player.getCurrentTimeline();
        boolean shuffleModeEnabled = player.getShuffleModeEnabled();
        int windowIndex = timeline.getFirstWindowIndex(shuffleModeEnabled);
        Timeline.Window window = new Timeline.Window();

        while (windowIndex != C.INDEX_UNSET) {
            Object meta = timeline.getWindow(windowIndex, window).tag;

            if (meta instanceof MediaMetadataCompat) {
                queue.add((MediaMetadataCompat) meta);
            } else {
                // empty placeholder for windows without metadata
                MediaMetadataCompat.Builder desc = new MediaMetadataCompat.Builder();
                queue.add(desc.build());
            }

            windowIndex = timeline.getNextWindowIndex(windowIndex, Player.REPEAT_MODE_OFF, shuffleModeEnabled);
        }

        return queue;
    }

    @Override
    public int getState() {
        return mLastState;
    }

    @Override
    public boolean hasMedia(String type) {
        if (player == null || player.getPlaybackState() == Player.STATE_IDLE || player.getPlaybackState() == Player.STATE_ENDED)
            return false;

        if (TextUtils.isEmpty(type))
            return true;

        TrackGroupArray groups = player.getCurrentTrackGroups();

        for (int i = 0; i < groups.length; i++) {
            TrackGroup group = groups.get(i);

            for (int j = 0; j < group.length; j++) {
                Format format = group.getFormat(j);

                if (format.sampleMimeType != null && format.sampleMimeType.toLowerCase().contains(type.toLowerCase()))
                    return true;
            }
        }

        return false;
    }

    @Override
    public void incrementSubtitleOffset(long change) {
        // The change is in milliseconds, for example 500 adds 500,000 µs to the stored offset.
        setSubtitleOffsetUs(currentSubtitleOffsetUs + C.msToUs(change));
    }

    @Override
    public boolean isPaused() {
        // Reads the last state set by the listeners, not the player, so it can lag a state change
        // that is still being delivered.
        return player != null && mLastState == PlaybackStateCompat.STATE_PAUSED;
    }

    @Override
    public boolean isPlaying() {
        return player != null && (mLastState == PlaybackStateCompat.STATE_BUFFERING || mLastState == PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public void movePlaylistItem(int from, int to) {
        runOrPost(() -> {
            int oldIndex = from;
            int newIndex = to;

            if (player == null)
                return;

            if (player.getShuffleModeEnabled()) {
                oldIndex = getWindowIndexFromPlaylistIndex(oldIndex);
                newIndex = getWindowIndexFromPlaylistIndex(newIndex);
            }

            player.moveMediaItem(oldIndex, newIndex);

            Timeline.Window window = new Timeline.Window();
            Object meta = player.getCurrentTimeline().getWindow(newIndex, window).tag;

            if (meta instanceof MediaMetadataCompat) {
                @Nullable
                String playlistItemId = ((MediaMetadataCompat) meta).getString("playlistItemId");

                mListener.onPlaylistItemMoved(playlistItemId, newIndex);
            }
        });
    }

    @Override
    public void nextTrack() {
        runOrPost(() -> {
            if (player == null) {
                return;
            }

            // seekToNext can also seek within the current item when there is no next item, as the
            // player decides.
            player.seekToNext();
        });
    }

    @Override
    public void onConfigurationChanged() {

    }

    /**
     * Waits for playbackStarted, so a pause sent before the first start does not change
     * playWhenReady.
     */
    @Override
    public void pause() {
        runOrPost(() -> {
            if (player == null || !playbackStarted) {
                return;
            }

            player.setPlayWhenReady(false);
        });
    }

    @Override
    public void play(MediaMetadataCompat item, long startPositionMs, Bundle bundle) {
        startIndex = 0;
        isSecondaryPlayback = false;
        boolean hasAlreadyInitializedPlayer = player != null;

        // if player already exists, get rid of it
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
        }

        // Single-item playback starts without progress reporting.
        reportManager.setShouldReportPlayback(false);
        initPlayer(bundle, item);
        player.clearMediaItems();
        Uri sourceUri = resolveUri(item.getDescription().getMediaUri());
        @Nullable String mediaType = bundle.getString("mediaType");

        logger.Info("Playing %s mediaType %s", sourceUri.toString(), mediaType);

        final MediaItem mediaItem = new MediaItem.Builder()
                .setUri(sourceUri)
                .setTag(item)
                .build();

        MediaSource source;
        // Content type is inferred from the URI alone, for example an ".m3u8" path gives TYPE_HLS.
        int contentType = Util.inferContentType(sourceUri);

        switch (contentType) {
            case C.TYPE_HLS:
                source = new HlsMediaSource.Factory(upstreamFactory)
                        .setExtractorFactory(new DefaultHlsExtractorFactory(0, false))
                    .createMediaSource(mediaItem);
                break;
            case C.TYPE_OTHER:
                source = new ProgressiveMediaSource.Factory(upstreamFactory, extractorsFactory)
                    .createMediaSource(mediaItem);
                break;
            // Other types, such as DASH, return after initPlayer has already built the player,
            // which is left without media.
            default:
                logger.Error("Stream type not supported");
                return;
        }

        // Replaces the list from the last playback, so isExternalFormat and the subtitle offset
        // use only this item's external files.
        externalSources = getExternalSubtitleMediaSources(currentMediaSource);

        if (externalSources.size() > 0) {
            for (MediaSource externalSource : externalSources) {
                externalSource.addEventListener(playerHandler, mediaSourceEventListener);
            }

            ArrayList<MediaSource> mediaSources = new ArrayList<>();
            mediaSources.add(source);
            mediaSources.addAll(externalSources);
            MediaSource[] mediaSourcesArray = mediaSources.toArray(new MediaSource[0]);
            // The merged source exposes the external subtitle groups next to the main tracks,
            // which is what setSubtitleStreamIndex searches.
            source = new MergingMediaSource(mediaSourcesArray);
        }

        // The listener also sees the main (or merged) source's loads, so downstream formats update
        // lastFormat.
        source.addEventListener(playerHandler, mediaSourceEventListener);
        player.addMediaSource(source);

        // Captured before the old player was released above, so it records whether this call
        // replaced one.
        final boolean resetSubtitle = hasAlreadyInitializedPlayer;

        runOrPost(() -> {
            player.prepare();
            player.seekTo(startPositionMs);

            mCurrentItem = item;
            currentIndex = 0;

            if (resetSubtitle) {
                // Drops any overrides and disabled renderers, so the new item starts with default
                // track selection.
                trackSelector.setParameters(DefaultTrackSelector.Parameters.getDefaults(context));
            }

            player.setPlayWhenReady(true);
        });
    }

    @Override
    public void play(List<MediaMetadataCompat> queue, int windowIndex, Bundle bundle) {
        startIndex = windowIndex;

        // Negative values are clamped to 0.
        long startPositionMs = Math.max(bundle.getLong("startPositionMs", 0), 0);
        int startPage = Math.max(bundle.getInt("itemPageIndex", 0), 0);
        boolean launchFullscreen = bundle.getBoolean("fullscreen", true);
        boolean shuffleOn = bundle.getBoolean("shuffle", false);

        // if provided page is the first request page, clear existing items and continue
        if (startPage == 0) {
            // Posted before initPlayer's posted work, so old items are gone before new ones are
            // added.
            runOrPost(() -> {
                if (player != null) {
                    player.clearMediaItems();
                }
            });
        } else {
            // player must be initialized from the first page, otherwise just ignore
            if (player == null) {
                return;
            }
        }

        // Non-fullscreen playback is marked secondary and runs without progress reporting; the app
        // pause broadcast destroys it.
        isSecondaryPlayback = !launchFullscreen;

        reportManager.setShouldReportPlayback(launchFullscreen);
        // The first item decides whether the extractor is set up for stream saving.
        initPlayer(bundle, queue.get(0));
        runOrPost(() -> {
            if (player == null) {
                return;
            }

            // Set before queueing, so windows are added into a shuffled order.
            if (shuffleOn) {
                player.setShuffleModeEnabled(true);
            }

            // Runs inline because this block is already on the player thread, so the item count
            // below includes the new items.
            queueItems(queue);

            // A start index beyond the queue leaves the player unprepared and paused.
            if (player.getMediaItemCount() <= windowIndex) {
                player.setPlayWhenReady(false);
                return;
            }

            player.prepare();

            // Fullscreen plays at full volume; otherwise the theme song setting in percent is
            // used, for example 30 gives 0.3.
            float volume = (launchFullscreen ? 100 : new AppSettings(context).getThemeSongVolume()) / 100f;

            logger.Info("Setting exoplayer volume to %s", volume);
            player.setVolume(volume);

            // The requested position is in playback order and must be turned into a window index
            // before seeking while shuffled.
            int startWindowIndex = getWindowIndexFromPlaylistIndex(windowIndex);

            player.seekTo(startWindowIndex, startPositionMs);

            // Read after the seek, so the reported item is the one at the start window.
            mCurrentItem = getItemFromWindowIndex(startWindowIndex);
            currentIndex = windowIndex;

            if (mCurrentItem != null) {
                Uri sourceUri = mCurrentItem.getDescription().getMediaUri();
                logger.Info("Playing audio %s", sourceUri.toString());
            }

            player.setPlayWhenReady(true);
        });
    }

    @Override
    public void playPause() {
        runOrPost(() -> {
            if (player == null || !playbackStarted) {
                return;
            }

            // Toggles playWhenReady; the listeners then update the state and the web UI.
            player.setPlayWhenReady(!player.getPlayWhenReady());
        });
    }

    @Override
    public void prevTrack() {
        runOrPost(() -> {
            if (player == null) {
                return;
            }

            player.seekToPrevious();
        });
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> queue) {
        queueItems(queue, false);
    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> queue) {
        // Inserts after the current item, as queueItems describes.
        queueItems(queue, true);
    }

    @Override
    public void removePlaylistItem(int index) {
        runOrPost(() -> {
            int windowIndex = index;

            if (player == null)
                return;

            if (player.getShuffleModeEnabled()) {
                windowIndex = getWindowIndexFromPlaylistIndex(windowIndex);
            }

            // get the item first
            Timeline.Window window = new Timeline.Window();
            Object meta = player.getCurrentTimeline().getWindow(windowIndex, window).tag;

            // then remove it
            player.removeMediaItem(windowIndex);

            // then update the web ui
            if (meta instanceof MediaMetadataCompat) {
                mListener.onPlaylistItemRemoved((MediaMetadataCompat) meta);
            }
        });
    }

    @Override
    public void rewind() {
        // The skip-back length is negated into a backward offset.
        seekRelative(-new AppSettings(context).getSkipBackLength());
    }

    @Override
    public void seekRelative(long offsetMs) {
        runOrPost(() -> {
            if (player == null)
                return;

            // don't allow seeking if the current stream is not seekable
            if (!player.isCurrentWindowSeekable())
                return;

            long oldPos = player.getCurrentPosition();
            long newPos = Math.max(0, oldPos + offsetMs);

            // For example, with the position at 10000, buffered to 30000: +50000 seeks to 29900,
            // +10000 seeks to 20000, and -5000 does nothing.
            if (getSaveStreamEnabled(mCurrentItem)) {
                long bufferedPos = player.getBufferedPosition();

                if (newPos >= bufferedPos) {
                    // seek to the *almost* most recent segment
                    player.seekTo(bufferedPos - 100);
                }
                else if (newPos > oldPos) {
                    player.seekTo(newPos);
                }
            }
            else {
                player.seekTo(newPos);
            }

            mListener.onTimeUpdate(false);
        });
    }

    @Override
    public void seekTo(long newPosition) {
        runOrPost(() -> {
            if (player == null) {
                return;
            }

            // don't allow seeking if the current stream is not seekable
            if (!player.isCurrentWindowSeekable()) {
                return;
            }

            if (getSaveStreamEnabled(mCurrentItem)) {
                long oldPos = player.getCurrentPosition();
                long bufferedPos = player.getBufferedPosition();

                if (newPosition >= bufferedPos) {
                    // seek to the *almost* most recent segment
                    player.seekTo(bufferedPos - 100);
                }
                else if (newPosition > oldPos) {
                    player.seekTo(newPosition);
                }
            }
            else {
                // for non recording, seeks are not restricted
                player.seekTo(newPosition);
            }
        });
    }

    @Override
    public void setAudioStreamIndex(int newIndex) {
        if (this.currentMediaSource == null) {
            return;
        }

        logger.Info("setAudioStreamIndex %s", newIndex);

        if (newIndex < 0) {
            return;
        }

        int trackNumber = 0;
        // A missing index leaves trackNumber equal to the number of audio streams, which normally
        // matches no group and logs the error below.
        for (MediaStream stream : currentMediaSource.getMediaStreams()) {
            if (stream.getType() != MediaStreamType.Audio)
                continue;

            if (newIndex == stream.getIndex())
                break;

            trackNumber++;
        }

        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (trackInfo == null) {
            return;
        }

        TrackGroupArray groups = player.getCurrentTrackGroups();

        int array_index = 0;
        TrackGroup group = null;
        for (int i = 0; i < groups.length; i++) {
            Format f = groups.get(i).getFormat(0);

            if (!MimeTypes.isAudio(f.sampleMimeType))
                continue;

            if (array_index == trackNumber) {
                group = groups.get(i);
                break;
            } else {
                array_index++;
                continue;
            }
        }

        // array_index only falls short when there are fewer audio groups than the rank.
        if (array_index < trackNumber || group == null) {
            logger.Error("Cannot set audio stream index because the track doesn't exist in the track list");
            return;
        }

        // now we can enable the track with parameters and an override

        TrackSelectionOverride override = new TrackSelectionOverride(group, 0);
        // The override pins track 0 of the group, and setOverrideForType replaces any earlier
        // audio override.
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        builder.setOverrideForType(override);
        trackSelector.setParameters(builder);
    }

    @Override
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public void setPlaybackRate(float rate) {
        runOrPost(() -> {
            if (player != null) {
                // The pitch follows the speed, since only a speed is given.
                player.setPlaybackParameters(new PlaybackParameters(rate));
            }
        });
    }

    @Override
    public void setRepeatMode(String repeatMode) {
        runOrPost(() -> {
            if (player == null) {
                return;
            }

            if (repeatMode.equalsIgnoreCase("RepeatOne")) {
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            }
            else if (repeatMode.equalsIgnoreCase("RepeatAll")) {
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
            }
            else {
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
            }
        });

    }

    @Override
    public void setShouldReportEvents(boolean enabled) {
        shouldReportEventsToUI = enabled;
    }

    @Override
    public void setShuffleOn(boolean enabled) {
        logger.Info(String.format("LocalPlaybackExoPlayer.setShuffleOn %s", enabled));

        runOrPost(() -> {
            if (player == null) {
                return;
            }

            player.setShuffleModeEnabled(enabled);

            if (mCallback != null) {
                mCallback.onMetadataChanged(mCurrentItem);
            }
        });
    }

    @Override
    public void setSubtitleOffset(long newOffsetMs) {
        setSubtitleOffsetUs(C.msToUs(newOffsetMs));
    }

    @Override
    public void setSubtitleStreamIndex(int newIndex) {
        logger.Info("setSubtitleStreamIndex %s", newIndex);

        if (newIndex == -1) {
            logger.Info("Disabling subtitles");
            setSubtitleRendererEnabled(false);
            return;
        }

        // make sure to enable the subtitle renderer
        setSubtitleRendererEnabled(true);
        MediaStream subtitleStream = getSubtitleStream(newIndex);

        if (subtitleStream == null) {
            logger.Info("New subtitle stream is null. Unable to proceed.");
            return;
        }

        // For transcoded video the first text group is taken, because rank counting by server
        // streams would not match the transcoded track order.
        if (subtitleStream.getDeliveryMethod() == SubtitleDeliveryMethod.Embed || subtitleStream.getDeliveryMethod() == SubtitleDeliveryMethod.VideoSideData) {
            logger.Info("New subtitle stream is embedded.");

            if (isTranscodedVideo) {
                enableSubtitleTrack(currentMediaSource, 0, true);
            } else {
                enableSubtitleTrack(currentMediaSource, subtitleStream.getIndex(), false);
            }
        } else if (subtitleStream.getDeliveryMethod() == SubtitleDeliveryMethod.Hls) {
            logger.Info("New subtitle stream is embedded.");

            // Counts earlier HLS text subtitle streams. For example, HLS text streams 4 and 6 with
            // stream 6 chosen give rank 1.
            int trackNumber = 0;
            for (MediaStream stream : currentMediaSource.getMediaStreams()) {
                if (stream.getType() != MediaStreamType.Subtitle || stream.getDeliveryMethod() != SubtitleDeliveryMethod.Hls || !stream.getIsTextSubtitleStream())
                    continue;

                if (stream.getIndex() == subtitleStream.getIndex())
                    break;

                trackNumber++;
            }

            enableSubtitleTrack(currentMediaSource, trackNumber, true);
        } else if (subtitleStream.getDeliveryMethod() == SubtitleDeliveryMethod.External) {
            logger.Info("New subtitle stream is external.");

            // Mapped track info is null before preparation, and then the choice is dropped.
            MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (trackInfo == null) {
                return;
            }

            int trackIndex = C.INDEX_UNSET;
            int selectedRendererIndex = C.INDEX_UNSET;
            TrackGroupArray trackGroups = null;
            boolean trackFound = false;

            // Searches each text renderer with tracks, in order, and stops at the first group
            // whose format id ends with the delivery URL.
            for (int rendererIndex = getRendererIndex(trackInfo, C.TRACK_TYPE_TEXT); rendererIndex != C.INDEX_UNSET; rendererIndex = getRendererIndex(trackInfo, C.TRACK_TYPE_TEXT, rendererIndex + 1)) {
                TrackGroupArray trackGroupsArray = trackInfo.getTrackGroups(rendererIndex);

                for (int i = 0; i < trackGroupsArray.length; i++) {
                    Format format = trackGroupsArray.get(i).getFormat(0);

                    // External tracks are found by format id, which is the delivery URL that was
                    // set as the track id when the sources were built; media3 1.8.0's merging
                    // source puts its source index before it ("1:").
                    if (subtitleStream.getDeliveryUrl() != null && format.id != null && format.id.endsWith(subtitleStream.getDeliveryUrl())) {
                        trackIndex = i;
                        selectedRendererIndex = rendererIndex;
                        trackGroups = trackGroupsArray;
                        trackFound = true;
                        break;
                    }
                }

                if (trackFound)
                    break;
            }

            // No matching group means the file was not merged in for this item, so nothing is
            // selected.
            if (trackIndex == C.INDEX_UNSET) {
                return;
            }

            selectTrack(trackInfo, selectedRendererIndex, trackIndex, trackGroups, C.TRACK_TYPE_TEXT);
        }
    }

    @Override
    public void setVideoAspectRatio(String aspectRatio) {
    }

    @Override
    public void setVideoOutputEnabled(boolean enabled) {
        if (player == null)
            return;

        int rendererIndex = C.INDEX_UNSET;
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                rendererIndex = i;
                break;
            }
        }

        if (rendererIndex == C.INDEX_UNSET) {
            return;
        }

        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        parametersBuilder.setRendererDisabled(rendererIndex, !enabled);

        trackSelector.setParameters(parametersBuilder);
    }

    @Override
    public void skipToIndex(int index) {
        runOrPost(() -> {
            if (player == null)
                return;

            // the playlist position maps to a different window index while shuffled
            int windowIndex = getWindowIndexFromPlaylistIndex(index);
            player.seekToDefaultPosition(windowIndex);
        });
    }

    @Override
    public void stop(boolean stopPlayer) {
        if (stopPlayer) {
            destroyPlayer();
        }
        else {
            mListener.stopObservers();
            runOrPost(() -> {
                if (player != null) {
                    player.stop();
                    player.clearMediaItems();
                }
            });
        }
    }

    @Override
    public void surfaceChanged(int format, int width, int height) {

    }

    @Override
    public void unPause() {
        runOrPost(() -> {
            if (player == null || !playbackStarted) {
                return;
            }

            player.setPlayWhenReady(true);
        });
    }

    /**
     * Keys each cached stream by a path under the app's "audio" cache folder. It uses the DataSpec
     * key when set and otherwise the URI's hash code, for example ".../cache/audio/12345". Two
     * URIs with the same hash share a key.
     */
    private class AudioCacheKeyFactory implements CacheKeyFactory {
        private final File audioCache = new File(context.getCacheDir(), "audio");

        @Override
        @NonNull
        public String buildCacheKey(@NonNull DataSpec dataSpec) {
            String fileName = dataSpec.key;
            if (fileName == null || fileName.isEmpty()) {
                fileName = Integer.toString(dataSpec.uri.hashCode());
            }
            return new File(audioCache, fileName).getPath();
        }
    }

    /**
     * Opens audio effect sessions for music. It is called when the player reports a new session
     * id, and by initPlayer with a generated id for audio-only playback.
     */
    private class ExoAudioListener implements Player.Listener {
        @Override
        public void onAudioSessionIdChanged(int audioSessionId) {
            logger.Info("LocalPlaybackExoPlayer.onAudioSessionIdChanged: %d", audioSessionId);
            sendOpenAudioEffectControlBroadcast(audioSessionId);
        }

        public void sendOpenAudioEffectControlBroadcast(int sessionId) {
            // Video playback uses CONTENT_TYPE_MOVIE, so it never gets effect control.
            final AudioAttributes audioAttributes = player.getAudioAttributes();

            if (audioAttributes.contentType != C.CONTENT_TYPE_MUSIC) {
                return;
            }

            logger.Info("LocalPlaybackExoPlayer.sendOpenAudioEffectControlBroadcast audioSessionId: %d", sessionId);
            // The player is bound to the id before the broadcast, so effects opened for that id
            // act on this player's output.
            player.setAudioSessionId(sessionId);

            final Intent audioEffectIntent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            audioEffectIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
            audioEffectIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
            audioEffectIntent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            context.sendBroadcast(audioEffectIntent);
        }
    }

    /**
     * Turns player events into web UI scripts, callback updates and reports. It owns the
     * once-a-second time observer, the volume and brightness observers, and local broadcast
     * receivers for app ready, resume and pause.
     */
    private class PlayerListener implements Player.Listener {
        /**
         * JavaScript object that receives every script; setIsVideoPlayback switches it between the
         * audio and video player names.
         */
        private String clientObjectName = "VlcAudioPlayer";
        /**
         * On app ready or resume it resends the playlist and the current position, so a reloaded
         * web UI catches up with playback that continued meanwhile.
         */
        private final BroadcastReceiver appReadyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (!"es.prilevel.tv.ACTION_APP_READY".equals(action) && !"es.prilevel.tv.ACTION_APP_RESUME".equals(action)) {
                    return;
                }

                if (player == null) {
                    return;
                }

                MediaItem mediaItem = player.getCurrentMediaItem();
                int windowIndex = getCurrentPlaylistIndex();

                // Needs playing media, a current item and a valid position.
                if (!hasMedia(null) || mediaItem == null || windowIndex <= -1) {
                    return;
                }

                onPlaylistChanged();

                onPlaylistPosChanged(windowIndex, mediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_AUTO);
            }
        };

        /**
         * On app pause only secondary (non-fullscreen) playback is destroyed; fullscreen playback
         * keeps going.
         */
        private final BroadcastReceiver appResignReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (!"es.prilevel.tv.ACTION_APP_PAUSE".equals(action)) {
                    return;
                }

                if (player == null) {
                    return;
                }

                if (isSecondaryPlayback) {
                    destroyPlayer();
                }
            }
        };

        /**
         * Reports a volume change to the web UI at once, then sends a progress report from the
         * player thread using the current speed.
         */
        private final DefaultStreamVolumeObserver volumeObserver = new DefaultStreamVolumeObserver(context) {
            @Override
            public void onVolumeChanged(int newVolume, int maxVolume) {
                notifyVolumeChangeToWebView(newVolume, true);

                runOrPost(() -> {
                    if (player == null)
                        return;

                    // getPlaybackParameters is guarded; an IllegalStateException keeps speed 1.
                    float rate = 1.f;

                    try {
                        rate = player.getPlaybackParameters().speed;
                    } catch (IllegalStateException e) {
                        // ignore this, we'll just fall back to rate = 1.f anyway
                    }

                    reportManager.reportPlaybackProgress(
                            ProgressEvent.VolumeChange,
                            mCurrentItem,
                            player.getMediaItemCount(),
                            currentIndex,
                            currentPosMs,
                            isPaused(),
                            getVolume(),
                            rate,
                            getRepeatMode(player.getRepeatMode()),
                            player.getShuffleModeEnabled(),
                            currentMediaSource
                    );
                });
            }
        };

        /**
         * Sends brightness changes to the web UI with forceUpdate true.
         */
        private final DefaultScreenBrightnessObserver brightnessObserver = new DefaultScreenBrightnessObserver(context) {
            @Override
            public void onBrightnessChanged(int newBrightness) {
                RespondToWebView(String.format("%s.notifyBrightnessChange(%d, true);", clientObjectName, newBrightness));
                logger.Info("onBrightnessChanged %d", newBrightness);
            }
        };

        /**
         * Created on the player looper at the first onPlaybackStart and cleared in onPlaybackEnd,
         * so only one timer chain runs at a time.
         */
        private Handler handler;
        private Runnable timeObserver;

        /**
         * Receivers are registered once, when this listener is made in the outer constructor, and
         * so stay active across players.
         */
        public PlayerListener() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("es.prilevel.tv.ACTION_APP_READY");
            filter.addAction("es.prilevel.tv.ACTION_APP_RESUME");
            LocalBroadcastManager.getInstance(context).registerReceiver(appReadyReceiver, filter);

            filter = new IntentFilter();
            filter.addAction("es.prilevel.tv.ACTION_APP_PAUSE");
            LocalBroadcastManager.getInstance(context).registerReceiver(appResignReceiver, filter);
        }

        /**
         * Every web UI update goes through here, so setShouldReportEvents(false) silences all of
         * them.
         */
        private void RespondToWebView(final String script) {
            if (shouldReportEventsToUI) {
                messenger.sendMessage(script);
            }
        }

        /**
         * Marks the state ERROR and tells the callback that no stream works. When UI reporting is
         * off and a retry has already been made, the player is destroyed as well.
         */
        private void onNonRecoverablePlaybackFailure() {
            mLastState = PlaybackStateCompat.STATE_ERROR;

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState, "No Compatible Streams");
            }

            if (!shouldReportEventsToUI && retryCount > 0) {
                destroyPlayer();
            }

            RespondToWebView(String.format("%s.onEvent('error');", clientObjectName));
        }

        /**
         * Sends the stop report with the item count and the ordered playlist, and stops the time
         * observer. It gives the callback the queue state and releases the locks before the video
         * screen is told to go away.
         */
        private void onPlaybackEnd() {
            int windowCount = player == null ? 0 : player.getMediaItemCount();

            reportManager.reportPlaybackStop(mCurrentItem,
                    windowCount,
                    currentIndex,
                    currentPosMs,
                    currentMediaSource,
                    getPlaylist(),
                    false);

            RespondToWebView(String.format("%s.onEvent('ended');", clientObjectName));
            
            // Removing the callback ends the timer chain; the next onPlaybackStart starts a new
            // one.
            if (handler != null) {
                handler.removeCallbacks(timeObserver);
                handler = null;
                timeObserver = null;
            }

            // The state holds the last captured position, the ordered playlist, the current
            // position and the media source, so the callback can resume later.
            if (mCallback != null) {
                // hand the queue state over to the callback
                PlayQueueState state = new PlayQueueState();
                state.playbackPosition = getCurrentStreamPosition();
                state.setPlayQueue(getPlaylist());
                state.playQueueIndex = currentIndex;
                state.currentMediaSource = currentMediaSource;

                mCallback.onCompletion(mCurrentItem, state);
            }

            // Locks are released here too, so a finished queue does not keep the device awake.
            wakeWifiLockManager.releaseWakeLock();
            wakeWifiLockManager.releaseNetworkLock();
            sendVideoDestroyBroadcast();
        }

        /**
         * Runs whenever READY follows a non-playing state with playWhenReady set, including after
         * BUFFERING. It starts the time observer once, resets retries, applies the stored video
         * stream choices and renderer name, and reports playback start.
         */
        private void onPlaybackStart() {
            if (player == null) {
                return;
            }

            RespondToWebView(String.format("%s.onEvent('start-file');", clientObjectName));

            // The timer posts itself every 1000 ms on the player looper and stops when the player
            // is gone.
            if (handler == null) {
                handler = new Handler(player.getApplicationLooper());
                timeObserver = () -> {
                    if (player != null) {
                        onTimeUpdate(true);
                        handler.postDelayed(timeObserver, 1000);
                    }
                };

                handler.post(timeObserver);
            }

            retryCount = 0;
            playbackStarted = true;

            // Stream choices and the renderer name matter only when a video track is present.
            if (hasMedia("video")) {
                setInitialVideoState();
                reportVideoRenderer();
            }

            reportManager.reportPlaybackStart(mCurrentItem,
                    player.getMediaItemCount(),
                    currentIndex,
                    currentPosMs,
                    currentMediaSource,
                    getPlaylist(),
                    true);
        }

        /**
         * Handles a move to another playlist position. When the position changes, the old item is
         * reported stopped (with 'ended' sent unless a seek caused it) before mCurrentItem
         * changes. The new item's metadata and position then go out, and a start is reported.
         */
        private void onPlaylistPosChanged(int windowIndex, MediaItem item, int transitionReason) {
            if (currentIndex != windowIndex) {
                if (transitionReason != Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                    RespondToWebView(String.format("%s.onEvent('ended');", clientObjectName));
                }

                // Uses mCurrentItem and currentPosMs before they are updated, so the stop belongs
                // to the previous item.
                reportManager.reportPlaybackStop(mCurrentItem,
                        player.getMediaItemCount(),
                        currentIndex,
                        currentPosMs,
                        currentMediaSource,
                        getPlaylist(),
                        false);
            }

            // A position beyond the items, as with shuffle positions during a change, sends no
            // metadata.
            if (windowIndex >= player.getMediaItemCount()) {
                return;
            }

            // playbackProperties is the MediaItem's local configuration, where play and queueItems
            // stored the metadata tag.
            if (item.playbackProperties.tag instanceof MediaMetadataCompat) {
                mCurrentItem = (MediaMetadataCompat) item.playbackProperties.tag;

                String playlistItemId = mCurrentItem.getString("playlistItemId");
                RespondToWebView(String.format("%s.onPropertyChange('playlistItemId', '%s');", clientObjectName, playlistItemId));

                if (mCallback != null) {
                    mCallback.onMetadataChanged(mCurrentItem);
                }
            }

            RespondToWebView(String.format("%s.onPropertyChange('playlist-pos', %s);", clientObjectName, windowIndex));

            // Reported with the player's live position, since currentPosMs still belongs to the
            // previous item.
            if (currentIndex != windowIndex) {
                currentIndex = windowIndex;

                reportManager.reportPlaybackStart(mCurrentItem,
                        player.getMediaItemCount(),
                        currentIndex,
                        player.getCurrentPosition(),
                        currentMediaSource,
                        getPlaylist(),
                        false);
            }
        }

        /**
         * Pushes the position and buffered position to the web UI, along with the seekable range.
         * Timer ticks while paused skip the status callback; calls from seeks and discontinuities
         * always send it.
         */
        private void onTimeUpdate(boolean isTimerReport) {
            long time = player.getCurrentPosition();
            long bufferedPosition = player.getBufferedPosition();

            RespondToWebView(String.format("%s.onPropertyChange('time-pos', %s);", clientObjectName, time));
            RespondToWebView(String.format("%s.onCacheUpdate(%s, %s);", clientObjectName, time, bufferedPosition));

            reportSeekableRanges();

            boolean paused = isPaused();

            if (!paused || !isTimerReport) {
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mLastState);
                }
            }

            // When the player has moved on but onPlaylistPosChanged has not run yet, the positions
            // differ; the position is then not stored, so the old item keeps its last value.
            if (currentIndex == getCurrentPlaylistIndex()) {
                currentPosMs = time;
                reportManager.reportPlaybackProgress(
                        ProgressEvent.TimeUpdate,
                        mCurrentItem,
                        player.getMediaItemCount(),
                        currentIndex,
                        currentPosMs,
                        paused,
                        isTimerReport,
                        volumeObserver.getVolume(),
                        player.getPlaybackParameters().speed,
                        getRepeatMode(player.getRepeatMode()),
                        player.getShuffleModeEnabled(),
                        currentMediaSource);
            }
        }

        /**
         * Sends the seekable range of the current window. For example, a window starting 0 ms into
         * its first period with a duration of 120000 ms gives (0, 120000). An unknown duration
         * sends nothing.
         */
        private void reportSeekableRanges() {
            if (!player.isCommandAvailable(Player.COMMAND_GET_TIMELINE))
                return;

            int windowIndex = player.getCurrentMediaItemIndex();

            if (windowIndex >= player.getCurrentTimeline().getWindowCount())
                return;

            Timeline.Window window = new Timeline.Window();
            player.getCurrentTimeline().getWindow(windowIndex, window);
            if (window.durationUs == C.TIME_UNSET) {
                // window is not seekable
                return;
            }

            long positionInFirstPeriodMs = window.getPositionInFirstPeriodMs();

            long start = positionInFirstPeriodMs,
                    end = positionInFirstPeriodMs + window.getDurationMs();

            RespondToWebView(String.format("%s.onSeekableRangeUpdate(%s, %s);", clientObjectName, start, end));
        }

        /**
         * Tells the web UI which video renderer plays, with "VideoRenderer" removed from the name,
         * so "MediaCodecVideoRenderer" becomes "MediaCodec".
         */
        private void reportVideoRenderer() {
            int videoRendererIndex = C.INDEX_UNSET;
            MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (trackInfo == null) {
                return;
            }

            videoRendererIndex = getRendererIndex(trackInfo, C.TRACK_TYPE_VIDEO);

            if (videoRendererIndex == C.INDEX_UNSET) {
                return;
            }

            String rendererName = player.getRenderer(videoRendererIndex).getName().replace("VideoRenderer", "");
            RespondToWebView(String.format("%s.onPropertyChange('renderer', '%s');", clientObjectName, rendererName));
        }

        /**
         * Sent when a source error is caused by an SSLException, so the app can check the server's
         * certificate.
         */
        private void sendVerifySSLBroadcast() {
            logger.Info("LocalPlaybackExoPlayer.sendVerifySSLBroadcast");

            Intent intent = new Intent("verifyCurrentCertificate");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(intent);
        }

        private void startObservers() {
            volumeObserver.start();
            brightnessObserver.start();
        }

        private void stopObservers() {
            volumeObserver.stop();
            brightnessObserver.stop();
        }

        /**
         * Replaces the current item with an HLS source for the same URI at the same position, then
         * re-prepares and seeks there. It returns false when the position is beyond the item
         * count.
         */
        private boolean tryHLSPlayback() {
            int windowIndex = getCurrentPlaylistIndex();

            if (windowIndex >= player.getMediaItemCount())
                return false;

            logger.Info("Attempting to fallback to HLS playback");

            Timeline.Window window = new Timeline.Window();
            MediaMetadataCompat currentMedia = (MediaMetadataCompat) player.getCurrentTimeline().getWindow(windowIndex, window).tag;
            Uri newUri = currentMedia.getDescription().getMediaUri();

            // The item is removed and a new one added, since the source type of an existing item
            // cannot be changed in place.
            player.removeMediaItem(windowIndex);

            MediaItem mediaItem = new MediaItem.Builder()
                    .setTag(currentMedia)
                    .setUri(resolveUri(newUri))
                    .build();

            MediaSource source = new HlsMediaSource.Factory(upstreamFactory)
                    .createMediaSource(mediaItem);

            player.addMediaSource(windowIndex, source);
            player.prepare();
            player.seekToDefaultPosition(windowIndex);
            return true;
        }

        public void notifyVolumeChangeToWebView() {
            notifyVolumeChangeToWebView(volumeObserver.getVolume(), false);
        }

        /**
         * The boolean is sent as text, so the script gets true or false.
         */
        public void notifyVolumeChangeToWebView(int val, boolean forceUpdate) {
            RespondToWebView(String.format("%s.notifyVolumeChange(%d, %s);", clientObjectName, val, String.valueOf(forceUpdate)));
        }

        /**
         * Only READY toggles between PLAYING and PAUSED. Buffering, ended and idle are left to
         * onPlaybackStateChanged, so a stall is not shown as a pause.
         */
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            @Player.State
            int state = player.getPlaybackState();

            if (state == Player.STATE_BUFFERING || state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
                return;
            }

            mLastState = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState);
            }

            logger.Info("IsPlaying %s", isPlaying ? "true" : "false");
            RespondToWebView(String.format("%s.onPropertyChange('pause', %s);", clientObjectName, String.valueOf(!isPlaying)));

            // The pause flag is the opposite of isPlaying, and the event type follows the same
            // choice.
            reportManager.reportPlaybackProgress(
                    isPlaying ? ProgressEvent.Unpause : ProgressEvent.Pause,
                    mCurrentItem,
                    player.getMediaItemCount(),
                    currentIndex,
                    currentPosMs,
                    !isPlaying,
                    volumeObserver.getVolume(),
                    player.getPlaybackParameters().speed,
                    getRepeatMode(player.getRepeatMode()),
                    player.getShuffleModeEnabled(),
                    currentMediaSource);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        /**
         * Transitions without the metadata tag, such as removed items, are ignored, and so is a
         * position of -1 when there is no player.
         */
        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            if (mediaItem == null || mediaItem.playbackProperties == null || mediaItem.playbackProperties.tag == null) {
                return;
            }

            int windowIndex = getCurrentPlaylistIndex();

            if ((windowIndex == -1)) {
                return;
            }

            // ignore a transition of this reason to the first item when playback was asked to start elsewhere
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED && startIndex != 0 && windowIndex == 0) {
                return;
            }

            onPlaylistPosChanged(windowIndex, mediaItem, reason);
        }

        /**
         * Covers a resume that reaches READY before playWhenReady is set. The first start is
         * reported only when the state is neither PLAYING nor PAUSED, so a later unpause is not
         * reported as a start.
         */
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (playWhenReady && player.getPlaybackState() == Player.STATE_READY && mLastState != PlaybackStateCompat.STATE_PLAYING && mLastState != PlaybackStateCompat.STATE_PAUSED) {
                onPlaybackStart();
                mLastState = PlaybackStateCompat.STATE_PLAYING;
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            // The speed is sent as text, for example "1.5".
            RespondToWebView(String.format("%s.onPropertyChange('speed', %s);", clientObjectName, String.valueOf(playbackParameters.speed)));

            reportManager.reportPlaybackProgress(
                    ProgressEvent.PlaybackRateChange,
                    mCurrentItem,
                    player.getMediaItemCount(),
                    currentIndex,
                    currentPosMs,
                    isPaused(),
                    volumeObserver.getVolume(),
                    playbackParameters.speed,
                    getRepeatMode(player.getRepeatMode()),
                    player.getShuffleModeEnabled(),
                    currentMediaSource);
        }

        /**
         * Maps player states to session states and reports the end on ENDED, and on IDLE unless
         * the state is already stopped, never started, or an intended retry is running. The
         * callback receives the resulting state after every change.
         */
        @Override
        public void onPlaybackStateChanged(@Player.State int state) {
            switch (state) {
                case Player.STATE_BUFFERING:
                    mLastState = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case Player.STATE_READY:
                    // A READY with playWhenReady after any other state (for example BUFFERING)
                    // calls onPlaybackStart again.
                    if (player.getPlayWhenReady() && mLastState != PlaybackStateCompat.STATE_PLAYING) {
                        onPlaybackStart();
                        mLastState = PlaybackStateCompat.STATE_PLAYING;
                    }

                    break;
                case Player.STATE_ENDED:
                    mLastState = PlaybackStateCompat.STATE_STOPPED;
                    onPlaybackEnd();
                    break;
                case Player.STATE_IDLE:
                    // report the end only once, and not while retrying after an error
                    if (mLastState != PlaybackStateCompat.STATE_STOPPED && mLastState != PlaybackStateCompat.STATE_NONE && !isRetryingOnError) {
                        mLastState = PlaybackStateCompat.STATE_STOPPED;
                        onPlaybackEnd();
                    }

                    break;
            }

            // A retry re-prepare passes through BUFFERING, so the flag holds until the player
            // settles in another state.
            if (state != Player.STATE_BUFFERING) {
                isRetryingOnError = false;
            }

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState);
            }
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

        }

        /**
         * Logs the error by type and tries recovery in order: a one-time HLS retry for an
         * unrecognized input format, a software decoder fallback for MediaCodec renderer failures
         * that FFmpeg can decode, and otherwise a skip to the next item for source or renderer
         * errors. If none applies, playback is marked as failed.
         */
        @Override
        public void onPlayerError(PlaybackException e) {
            if (!(e instanceof ExoPlaybackException)) {
                logger.ErrorException("Playback Error errorCode=%s", e, e.getErrorCodeName());
                return;
            }

            ExoPlaybackException error = (ExoPlaybackException) e;

            switch (error.type) {
                case ExoPlaybackException.TYPE_RENDERER:
                    logger.ErrorException("Playback Error TYPE_RENDERER: ", error.getRendererException());
                    break;

                case ExoPlaybackException.TYPE_SOURCE:
                    logger.ErrorException("Playback Error TYPE_SOURCE: ", error.getSourceException());

                    // Only an SSL cause triggers the certificate check; the error continues to
                    // recovery below.
                    if (error.getSourceException().getCause() instanceof SSLException) {
                        sendVerifySSLBroadcast();
                    }

                    break;

                case ExoPlaybackException.TYPE_REMOTE:
                    logger.Error("Playback Error TYPE_REMOTE: %s", error.getMessage());
                    break;

                case ExoPlaybackException.TYPE_UNEXPECTED:
                    logger.ErrorException("Playback Error TYPE_UNEXPECTED: ", error.getUnexpectedException());
                    break;
            }

            if (error.type == ExoPlaybackException.TYPE_SOURCE && error.getSourceException() instanceof UnrecognizedInputFormatException) {
                // retry the current item once as HLS
                if (retryCount == 0 && tryHLSPlayback()) {
                    // The flag keeps the IDLE state during the retry from being reported as the
                    // end.
                    isRetryingOnError = true;
                    retryCount++;
                    return;
                }
            } else if (error.type == ExoPlaybackException.TYPE_RENDERER && error.rendererName.toLowerCase().contains("mediacodec") && error.rendererFormat != null && error.rendererFormat.sampleMimeType != null) {
                // Allowed on the first failure, or when a different MediaCodec renderer fails than
                // last time, so the same renderer failing again ends here.
                String rendererName = error.rendererName.toLowerCase();

                // check if the error is a MediaCodec renderer error and if ffmpeg supports the sample type
                if (FfmpegLibrary.supportsFormat(error.rendererFormat) && (retryCount == 0 || !rendererName.equals(lastFailedMediaCodecRendererName))) {
                    // The failing type is added to the preferred software list so extension
                    // decoders are tried first on this player.
                    lastFailedMediaCodecRendererName = rendererName;
                    String mimeType = error.rendererFormat.sampleMimeType;

                    logger.Info("Attempting to fallback to software decoding for %s", mimeType);
                    preferredSoftwareRendererTypes.add(mimeType);
                    // media3 1.8.0's player has no setPreferredExtensionRendererMimeTypes; the renderers hold this list.
                    // Marks the re-prepare as a retry, so the idle state is not reported as the
                    // end of playback.
                    isRetryingOnError = true;
                    // Pauses, re-prepares and counts the retry before the parameters change.
                    player.pause();
                    player.prepare();
                    retryCount++;

                    DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();

                    // Among renderers of the failing renderer's type, only the failing one is
                    // disabled; others of that type, such as an extension decoder, stay enabled.
                    for (int i = 0; i < player.getRendererCount(); i++) {
                        if (player.getRendererType(i) == player.getRendererType(error.rendererIndex)) {
                            parametersBuilder.setRendererDisabled(i, error.rendererIndex == i);
                        }
                    }

                    trackSelector.setParameters(parametersBuilder);

                    player.play();
                    return;
                }
            } else if ((error.type == ExoPlaybackException.TYPE_SOURCE || error.type == ExoPlaybackException.TYPE_RENDERER) && player.hasNextMediaItem()) {
                // skip to the next media item
                int nextIndex = player.getNextMediaItemIndex();
                // Moving on means the failed item is left behind in the playlist; its stop is
                // reported through onPlaylistPosChanged.
                player.pause();
                player.prepare();
                player.seekToDefaultPosition(nextIndex);
                player.play();
                return;
            }

            // Reached when no recovery applies, or when a retry has already been used.
            onNonRecoverablePlaybackFailure();
        }

        /**
         * Sends playlistItemIds in playback order with the current position, then gives the
         * callback the same list. Items without metadata give null ids, because getPlaylist uses
         * empty placeholders for them.
         */
        public void onPlaylistChanged() {
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<MediaMetadataCompat> playlist = new ArrayList<>(getPlaylist());

            for (MediaMetadataCompat item : playlist) {
                ids.add(item.getString("playlistItemId"));
            }

            RespondToWebView(String.format("%s.onPlaylistChanged(%s,%s)", clientObjectName, jsonSerializer.SerializeToString(ids), getCurrentPlaylistIndex()));

            if (mCallback != null) {
                mCallback.onQueueChanged(playlist);
            }
        }

        public void onPlaylistItemMoved(String playlistItemId, int newIndex) {
            RespondToWebView(String.format("%s.onPlaylistItemMoved('%s','%s')", clientObjectName, playlistItemId, newIndex));
        }

        public void onPlaylistItemRemoved(MediaMetadataCompat item) {
            RespondToWebView(String.format("%s.onPlaylistItemRemoved('%s')", clientObjectName, item.getString("playlistItemId")));
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            onTimeUpdate(false);
        }

        @Override
        public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
            String val;

            switch (repeatMode) {
                case Player.REPEAT_MODE_ONE:
                    val = "RepeatOne";
                    break;
                case Player.REPEAT_MODE_ALL:
                    val = "RepeatAll";
                    break;
                case Player.REPEAT_MODE_OFF:
                default:
                    val = "RepeatNone";
                    break;
            }

            RespondToWebView(String.format("%s.onPropertyChange('repeat-mode', '%s');", clientObjectName, val));

            reportManager.reportPlaybackProgress(
                    ProgressEvent.RepeatModeChange,
                    mCurrentItem,
                    player.getMediaItemCount(),
                    currentIndex,
                    currentPosMs,
                    isPaused(),
                    volumeObserver.getVolume(),
                    player.getPlaybackParameters().speed,
                    getRepeatMode(repeatMode),
                    player.getShuffleModeEnabled(),
                    currentMediaSource);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            onPlaylistChanged();

            RespondToWebView(String.format("%s.onPropertyChange('playlist-pos', %s);", clientObjectName, getCurrentPlaylistIndex()));

            String val = String.valueOf(shuffleModeEnabled).toLowerCase();

            RespondToWebView(String.format("%s.onPropertyChange('shuffle', %s);", clientObjectName, val));

            reportManager.reportPlaybackProgress(
                    ProgressEvent.ShuffleChange,
                    mCurrentItem,
                    player.getMediaItemCount(),
                    currentIndex,
                    currentPosMs,
                    isPaused(),
                    volumeObserver.getVolume(),
                    player.getPlaybackParameters().speed,
                    getRepeatMode(player.getRepeatMode()),
                    shuffleModeEnabled,
                    currentMediaSource
            );

            if (mCallback != null) {
                mCallback.onShuffleModeChanged(shuffleModeEnabled);
            }
        }

        /**
         * Runs after release in destroyPlayer. It clears playbackStarted and tells the callback
         * shuffle is off, then reports the stop with an item count of 0, since the player is gone.
         */
        void onShutdown() {
            RespondToWebView(String.format("%s.onEvent('shutdown');", clientObjectName));
            playbackStarted = false;

            if (!shouldReportEventsToUI) {
                mLastState = PlaybackStateCompat.STATE_NONE;

                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mLastState);
                }
            }

            if (mCallback != null) {
                mCallback.onShuffleModeChanged(false);
            }

            // getPlaylist returns an empty list here because the player is already null.
            reportManager.reportPlaybackStop(mCurrentItem,
                    0,
                    currentIndex,
                    currentPosMs,
                    currentMediaSource,
                    getPlaylist(),
                    true);
        }

        /**
         * The offset is in milliseconds, for example 1500.
         */
        public void onSubtitleOffsetChanged(long newOffset) {
            RespondToWebView(String.format("%s.onPropertyChange('sub-delay', %s);", clientObjectName, String.valueOf(newOffset)));
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            if (player == null) {
                return;
            }

            if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
                RespondToWebView(String.format("%s.onPropertyChange('duration', %s);", clientObjectName, player.getDuration()));
            }
            else if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
                onPlaylistChanged();
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (videoSize == VideoSize.UNKNOWN || videoSize.width <= 0 || videoSize.height <= 0) {
                return;
            }

            sendVideoAspectChangedBroadcast((videoSize.pixelWidthHeightRatio * videoSize.width) / videoSize.height);
        }

        /**
         * Called in every initPlayer, so scripts go to the object matching the current media type.
         */
        public void setIsVideoPlayback(boolean val) {
            clientObjectName = val ? "VlcVideoPlayer" : "VlcAudioPlayer";
        }
    }

    /**
     * Passes subtitle cues to VideoManager's subtitle view. It is added in attachSurface and
     * removed in detachSurface, so cues only reach the screen while a video surface is attached.
     */
    private class TextOutputListener implements Player.Listener {
        @Override
        public void onCues(List<Cue> cues) {
            if (VideoManager.mSubtitleView != null) {
                VideoManager.mSubtitleView.setCues(cues);
            }
        }
    }
}
