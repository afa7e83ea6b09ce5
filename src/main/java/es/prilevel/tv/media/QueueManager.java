/*
 * Builds MediaMetadataCompat entries from item DTOs or JSON, tracks the now-playing queue item,
 * and pushes queue and metadata changes to a MetadataUpdateListener. The static buildMetadata is
 * the shared path: setSingleItemQueue, setCurrentMedia and buildMetadataFromJson all pass through
 * it before the results reach the listener. updateMetadata sends the metadata at once. When only
 * an icon URI is present, it fetches artwork asynchronously and sends the enriched metadata again
 * only if that item is still current. Static counters shared by all instances hand out playlist
 * item ids and local play session ids.
 */
package es.prilevel.tv.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import es.prilevel.tv.apiinteraction.android.AlbumArtCache;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.dto.MediaSourceInfo;
import es.prilevel.tv.model.dto.NameIdPair;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.model.serialization.IJsonSerializer;
import es.prilevel.tv.sync.data.AndroidFileRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Keeps the current {@link android.support.v4.media.session.MediaSessionCompat}.QueueItem
 * and builds the {@link MediaMetadataCompat} items used by the player.
 */
public class QueueManager {

    private MetadataUpdateListener mListener;
    /**
     * Set by setCurrentMedia and read when an artwork fetch completes, to decide whether the
     * fetched art is still wanted.
     */
    private MediaSessionCompat.QueueItem mNowPlayingItem;
    private IJsonSerializer jsonSerializer;
    private ILogger logger;

    public QueueManager(MetadataUpdateListener listener, IJsonSerializer jsonSerializer, ILogger logger) {
        mListener = listener;
        this.jsonSerializer = jsonSerializer;
        this.logger = logger;
    }
	
	/**
	 * Adds the source and image fields, which buildMetadataFromJson uses as the media URL and
	 * image URL.
	 */
	private class BaseMediaItem extends BaseItemDto { 
        String source;
		String image;		
    }

    /**
     * This method builds the metadata that will be used by the player.<br/>
     *
     * To identify the current metadata item a mediaId is used.
     */
    public static MediaMetadataCompat buildMetadata(BaseItemDto baseItemDto, String mediaUrl, String imageUrl) {
        // Uses the DTO's own media id; the four-argument overload does the field mapping.
        return buildMetadata(baseItemDto, baseItemDto.getMediaId(), mediaUrl, imageUrl);
    }

    /**
     * Counter for generated playlist item ids, shared by all instances and only ever incremented.
     */
    private static int uniquePlaylistNumber = 0;

    /**
     * Seeded with the current time on the first local item and incremented after each use, so
     * every local item gets a distinct "local-<n>" session id.
     */
    private static long localStartingPlaySessionId = 0;

    /**
     * This method builds the metadata that will be used by the player.<br/>
     *
     * To identify the current metadata item a mediaId is used.
     */
    public static MediaMetadataCompat buildMetadata(BaseItemDto baseItemDto, String mediaId, String mediaUrl, String imageUrl) {
        String album = baseItemDto.getAlbum();
        // Keeps only the first artist and the first genre; a null or empty list yields an empty
        // string.
        String artist = baseItemDto.getArtistItems() != null && baseItemDto.getArtistItems().size() > 0 ? baseItemDto.getArtistItems().get(0).getName() : "";
        String genre = baseItemDto.getGenres() != null && baseItemDto.getGenres().size() > 0 ? baseItemDto.getGenres().get(0) : "";
        String albumArtist = baseItemDto.getAlbumArtist();
        // A missing name falls back to "Media"; the subtitle is the album, or the series name when
        // there is no album.
        String title = baseItemDto.getName() == null ? "Media" : baseItemDto.getName();
        String description = baseItemDto.getOverview();
        String extra = baseItemDto.getAlbum() == null ? baseItemDto.getSeriesName() : baseItemDto.getAlbum();
        boolean isFavorite = baseItemDto.getUserData() != null && baseItemDto.getUserData().getIsFavorite();

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imageUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, imageUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, extra)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description)
                .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(isFavorite))
                .putString("itemId", baseItemDto.getId())
                .putString("serverId", baseItemDto.getServerId())
                .putString("itemType", baseItemDto.getType());

        // Makes sure at least one media source exists by building one from the item id and
        // runtime; this changes the DTO that was passed in.
        if (baseItemDto.getMediaSources() == null || baseItemDto.getMediaSources().size() == 0) {
            MediaSourceInfo mediaSourceInfo = new MediaSourceInfo();
            mediaSourceInfo.setId(baseItemDto.getId());
            mediaSourceInfo.setRunTimeTicks(baseItemDto.getRunTimeTicks());
            baseItemDto.setMediaSources(Collections.singletonList(mediaSourceInfo));
        }

        // Reuses an existing playlist item id; otherwise it takes the counter value and writes it
        // back to the DTO, so building the same DTO again keeps the id. On a first call with no id
        // this gives "playlistItem0" and moves the counter to 1.
        String plid = !TextUtils.isEmpty(baseItemDto.getPlaylistItemId())
                ? baseItemDto.getPlaylistItemId()
                : "playlistItem" + uniquePlaylistNumber;

        if (TextUtils.isEmpty(baseItemDto.getPlaylistItemId())) {
            ++uniquePlaylistNumber;
            baseItemDto.setPlaylistItemId(plid);
        }

        builder.putString("playlistItemId", plid);
        
        // Local files get a generated PlaySessionId, which PlaybackProgressReportManager reads
        // before the URI query. If the seed is 1000, this item gets "local-1000" and the next
        // local item gets "local-1001".
        if (AndroidFileRepository.isLocalUri(mediaUrl)) {
            if (localStartingPlaySessionId == 0) {
                localStartingPlaySessionId = new Date().getTime();
            }

            String newUniqueLocalPlaySessionId = "local-" + localStartingPlaySessionId;
            localStartingPlaySessionId++;

            builder.putString("PlaySessionId", newUniqueLocalPlaySessionId);
        }

        if (baseItemDto.getIndexNumber() != null) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, baseItemDto.getIndexNumber());
        }

        if (baseItemDto.getRunTimeTicks() != null) {
            // Converts runtime ticks to milliseconds: 36,000,000,000 ticks becomes 3,600,000 ms,
            // one hour.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, baseItemDto.getRunTimeTicks() / 10000);
        }

        return builder.build();
    }

    public List<MediaMetadataCompat> buildMetadataFromJson(final String json) {
        List<MediaMetadataCompat> metadata = new ArrayList<>();
        // The source and image fields of each array entry become the media URL and art URL, and
        // the output keeps the array order.
        BaseMediaItem[] items = jsonSerializer.DeserializeFromString(json, BaseMediaItem[].class);
        for (BaseMediaItem baseItemDto : items) {
            MediaMetadataCompat currentMetadata = buildMetadata(baseItemDto, baseItemDto.source, baseItemDto.image);
            metadata.add(currentMetadata);
        }
        return metadata;
    }


    public MediaSessionCompat.QueueItem getCurrentMusic() {
        return mNowPlayingItem;
    }

    public void setCurrentMedia(MediaSessionCompat.QueueItem item) {
        mNowPlayingItem = item;
    }

    /**
     * Builds metadata with no media URL, makes it the current item with queue id 0, and publishes
     * the metadata; the queue list sent to the listener is not touched.
     */
    public void setCurrentMedia(BaseItemDto baseItemDto, String posterUrl) {
        MediaMetadataCompat metadata = QueueManager.buildMetadata(baseItemDto, null, posterUrl);
        MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(metadata.getDescription(), 0);
        setCurrentMedia(item);
        updateMetadata(item, metadata);
    }

    /**
     * Assigns queue ids 0, 1, 2 and so on in list order and leaves the current item unchanged.
     */
    public void setQueue(String title, List<MediaMetadataCompat> newQueue) {
        List<MediaSessionCompat.QueueItem> playingQueue = new ArrayList<>();
        int count = 0;
        for (MediaMetadataCompat track : newQueue) {
            MediaDescriptionCompat description = track.getDescription();
            MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(description, count++);
            playingQueue.add(item);
        }
        mListener.onQueueUpdated(title, playingQueue);
    }

    /**
     * Reads the JSON strings "item" and "mediaSource" and the strings "path" and "posterUrl" from
     * extras. The item is made current before updateMetadata runs, so a later artwork fetch
     * matches it.
     */
    public MediaMetadataCompat setSingleItemQueue(Bundle extras) {
        String serializedBaseItemDto = extras.getString("item");
        BaseItemDto baseItemDto = jsonSerializer.DeserializeFromString(serializedBaseItemDto, BaseItemDto.class);
        MediaSourceInfo mediaSource = jsonSerializer.DeserializeFromString(extras.getString("mediaSource"), MediaSourceInfo.class);
        String url = extras.getString("path");
        String poster = extras.getString("posterUrl");

        // The queue title falls back to "Media" in the same way buildMetadata does.
        String title = baseItemDto.getName() == null ? "Media" : baseItemDto.getName();
        MediaMetadataCompat track = buildMetadata(baseItemDto, url, poster);
        List<MediaSessionCompat.QueueItem> newQueue = new ArrayList<>();
        MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(track.getDescription(), 0);
        setCurrentMedia(item);

        newQueue.add(item);

        mListener.onQueueUpdated(title, newQueue);
        updateMetadata(item, track);
        return track;
    }    

    /**
     * Update the current media player {@link MediaMetadataCompat}.<br/>
     * Listeners will receive the {@link MediaMetadataCompat} object
     * through the {@link MediaControllerCompat.Callback#onMetadataChanged(MediaMetadataCompat)}
     * callback.
     *
     * @param queueItem the item used for retrieving the {@link MediaMetadataCompat} to be set.
     */
    public void updateMetadata(final MediaSessionCompat.QueueItem queueItem, final MediaMetadataCompat metadata) {
        logger.Info("QueueManager.updateMetadata");
        // Captured before the async fetch so the callback can compare it with whichever item is
        // current when the art arrives.
        String musicId = queueItem.getDescription().getMediaId();

        mListener.onMetadataChanged(metadata);

        // Artwork is fetched only when there is an icon URI but no bitmap; otherwise the
        // notification above is the only one.
        if (metadata.getDescription().getIconBitmap() == null
                && metadata.getDescription().getIconUri() != null) {
            String albumUri = metadata.getDescription().getIconUri().toString();
            AlbumArtCache.getInstance().fetch(albumUri, new AlbumArtCache.FetchListener() {
                @Override
                public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                    updateMusicArt(metadata, musicId, bitmap, icon);
                }
            });
        }
    }
    

    /**
     * Runs from the fetch callback while synchronized on the manager. It copies the track with the
     * large art and small icon, and publishes the copy only if the current item's media id still
     * equals musicId, so art for an item that was replaced in the meantime is dropped.
     */
    private synchronized void updateMusicArt(MediaMetadataCompat track, String musicId, Bitmap albumArt, Bitmap icon) {
            // IF the music being updated currently is playing, update the
            // state.

            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder(track)

                    // set high resolution bitmap in METADATA_KEY_ALBUM_ART.
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)

                    // set small version of the album art in the DISPLAY_ICON.
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)

                    .build();
            MediaSessionCompat.QueueItem currentMusic = getCurrentMusic();
            // With no current item there is nothing to update.
            if (currentMusic == null) {
                return;
            }
            String currentPlayingId = currentMusic.getDescription().getMediaId();
            if (currentPlayingId != null && musicId.equals(currentPlayingId)) {
                mListener.onMetadataChanged(metadata);
            }
    }



    /**
     * Implemented by the session owner to receive new metadata and each rebuilt queue with its
     * title.
     */
    public interface MetadataUpdateListener {
        void onMetadataChanged(MediaMetadataCompat metadata);

        void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue);
    }
}
