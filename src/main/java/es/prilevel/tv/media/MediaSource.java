package es.prilevel.tv.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.media.utils.MediaConstants;

import com.google.common.math.DoubleMath;

import es.prilevel.tv.MainApp;
import es.prilevel.tv.R;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.Response;
import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.dto.ImageOptions;
import es.prilevel.tv.model.dto.UserItemDataDto;
import es.prilevel.tv.model.entities.ImageType;
import es.prilevel.tv.model.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Common source for metadata.
 */
public class MediaSource {

    /// Browse Root IDs
    public static final String CONTINUE_ROOT = "__CONTINUE__";
    public static final String FREQUENT_ROOT = "__FREQUENT__";
    public static final String RECENT_ROOT = "__RECENT__";
    public static final String FAVORITE_ROOT = "__FAVORITE__";
    public static final String FAVORITE_ARTISTS = "__FAVORITE_ARTISTS__";
    public static final String FAVORITE_ALBUMS = "__FAVORITE_ALBUMS__";
    public static final String FAVORITE_SONGS = "__FAVORITE_SONGS__";
    public static final String PLAYLIST_ROOT = "__PLAYLIST__";
    public static final String LATEST_ROOT = "__LATEST__";
    public static final String ARTIST_ROOT = "__ARTISTS__";
    public static final String ALBUM_ARTIST_ROOT = "__ALBUM_ARTIST__";
    public static final String COMPOSERS_ROOT = "__COMPOSERS__";
    public static final String ALBUMS_ROOT = "__ALBUMS__";
    public static final String TAGS_ROOT = "__TAGS__";
    public static final String SHUFFLE = "__SHUFFLE__";
    public static final String USER_VIEW = "__USER_VIEW__";
    public static final String GENRES_ROOT = "__GENRES__";
    public static final String SONGS_ROOT = "__SONGS__";

    /**
     * Entries must be lower case because collection types are lowered before the lookup in
     * getUserViews.
     */
    public final static String[] COLLECTION_TYPES_SUBSET_CAR = new String[]{"music",
            "audiobooks", "playlists"};

    /// Page Limiting
    public final static int PAGE_SIZE = 500;

    /// Various Constants
    static final String RESOURCE_ROOT_URI = "android.resource://es.prilevel.tv/drawable/";
    /**
     * Media ID used for video children in place of a real path.
     */
    static final String EMPTY_PATH = "@empty@";
    /**
     * Separator that marks the page number at the end of a media ID, as in "<id>?page=2".
     */
    final static String pageQuery = "?page=";

    private final Context context;
    private final ArrayList<String> allowedCollectionTypes;
    private ILogger logger;
    private final ConnectionManager connectionManager;

    /**
     * Create a media source.
     */
    public MediaSource(final Context context, ILogger logger) {
        // The application context must be a MainApp; any other type fails this cast at
        // construction.
        this.connectionManager = ((MainApp) context.getApplicationContext()).getConnectionManager();
        this.context = context;
        this.logger = logger;
        // A mutable copy, so the shared constant array is never changed through it.
        allowedCollectionTypes = new ArrayList<>(Arrays.asList(COLLECTION_TYPES_SUBSET_CAR));
    }

    /**
     * Values stored under the content-style hint keys: 1 requests a list, 2 a grid.
     */
    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;
    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    public static final String CONTENT_STYLE_SINGLE_ITEM = "android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT";
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    public static final String EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT = "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT";
    public static final String EXTRA_MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";

    public static final String TABS_OPT_IN_HINT = "android.media.browse.AUTO_TABS_OPT_IN_HINT";

    private static MediaBrowserCompat.MediaItem convertToMediaItem(ApiClient apiClient, BaseItemDto libraryItem) {
        // Folders, artists and genres can be opened but not played; every other item is playable.
        int flags = (libraryItem.getIsFolderItem() || libraryItem.getIsArtist() || libraryItem.getIsMusicGenre()) ?
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;

        // Media IDs take the form "<serverId>/<ROOT>/<itemId>". Artist is checked before playlist,
        // and playlist before genre, so only one root is ever added.
        String parentMediaId = apiClient.getServerId() + "/";

        if (libraryItem.getIsArtist()) {
            parentMediaId += ARTIST_ROOT + "/";
        } else if (libraryItem.getIsPlaylist()) {
            parentMediaId += PLAYLIST_ROOT + "/";
        } else if (libraryItem.getIsMusicGenre()) {
            parentMediaId += GENRES_ROOT + "/";
        }

        parentMediaId += libraryItem.getId();

        MediaMetadataCompat mediaMetadata = convertToMetadata(apiClient, parentMediaId, libraryItem);
        MediaDescriptionCompat desc = descriptionFromMetadata(mediaMetadata, getPlaybackInfoExtras(libraryItem));
        return new MediaBrowserCompat.MediaItem(desc, flags);
    }

    private static MediaMetadataCompat convertToMetadata(ApiClient apiClient, String parentMediaId, BaseItemDto item) {
        return QueueManager.buildMetadata(item, parentMediaId, null, getImageUrl(apiClient, item));
    }

    public static List<MediaMetadataCompat> convertToMetadataList(ApiClient apiClient, List<BaseItemDto> items) {
        List<MediaMetadataCompat> metadata = new ArrayList<>();
        // Unlike convertToMediaItem, the artist and playlist checks here are independent. An item
        // matching both gets both segments, artist first.
        for (BaseItemDto item : items) {

            String parentMediaId = apiClient.getServerId() + "/";
            // Artists are recognised here by their type string, not by getIsArtist().
            if ("MusicArtist".equalsIgnoreCase(item.getType())) {
                parentMediaId += ARTIST_ROOT + "/";
            }

            // Both a playlist collection and a single playlist item are routed under
            // PLAYLIST_ROOT.
            if("playlists".equalsIgnoreCase(item.getCollectionType()) || "playlist".equalsIgnoreCase(item.getType())) {
                parentMediaId += PLAYLIST_ROOT + "/";
            }

            metadata.add(convertToMetadata(apiClient, parentMediaId + item.getId(), item));
        }
        return metadata;
    }

    /**
     * Builds a description from the metadata, carrying the given extras.
     *
     * @param metadata The metadata to describe
     * @param extras   The extras to attach; when null the plain description is returned
     * @return The description
     */
    public static MediaDescriptionCompat descriptionFromMetadata(MediaMetadataCompat metadata, Bundle extras) {
        // create a new description with these extras
        if (extras == null) return metadata.getDescription();

        MediaDescriptionCompat description = metadata.getDescription();
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();

        builder.setMediaId(description.getMediaId());
        builder.setTitle(description.getTitle());
        builder.setSubtitle(description.getSubtitle());
        builder.setDescription(description.getDescription());
        builder.setIconBitmap(description.getIconBitmap());
        builder.setIconUri(description.getIconUri());
        builder.setMediaUri(description.getMediaUri());

        builder.setExtras(extras);
        return builder.build();
    }

    /**
     * StartIndex is counted in items, not pages: page 2 starts at 1000.
     */
    private void getArtists(final ApiClient apiClient, final String parentMediaId, final String type, final String libraryType, final int pageIndex, final String artistType, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("SortBy", "SortName");
        queryMap.put("Recursive", "true");
        queryMap.put("ArtistType", artistType);
        queryMap.put("ParentId", type);
        // Paging here must match PAGE_SIZE, because handlePagedResponse uses the same constant to
        // decide on a next page.
        queryMap.put("StartIndex", String.valueOf(pageIndex * PAGE_SIZE));
        queryMap.put("Limit", String.valueOf(PAGE_SIZE));
        apiClient.getArtistItems(queryMap, new Response<ApiClient.GetItemsResponse>(response) {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                handlePagedResponse(apiClient, result, parentMediaId, libraryType, type, pageIndex, response);
            }
        });
    }

    /**
     * Image search order: the display primary image, then logo, art, banner and thumb of the item
     * itself, then the series primary image, then the album primary image. The first hit wins, and
     * null means no image at all. Only the first group requires the item to have an ID.
     */
    public static String getImageUrl(final ApiClient apiClient, final BaseItemDto libraryItem) {
        // Try the library item first
        if (libraryItem.getId() != null) {
            if (libraryItem.getHasDisplayPrimaryImage())
                return getImageUrl(apiClient, libraryItem.getDisplayPrimaryImageItemId(), libraryItem.getDisplayPrimaryImageTag(), ImageType.Primary);

            if (libraryItem.getHasLogo())
                return getImageUrl(apiClient, libraryItem.getId(), libraryItem.getImageTags().get(ImageType.Logo), ImageType.Logo);

            if (libraryItem.getHasArtImage())
                return getImageUrl(apiClient, libraryItem.getId(), libraryItem.getImageTags().get(ImageType.Art), ImageType.Art);

            if (libraryItem.getHasBanner())
                return getImageUrl(apiClient, libraryItem.getId(), libraryItem.getImageTags().get(ImageType.Banner), ImageType.Banner);

            if (libraryItem.getHasThumb())
                return getImageUrl(apiClient, libraryItem.getId(), libraryItem.getImageTags().get(ImageType.Thumb), ImageType.Thumb);
        }

        // Next the series image
        if (libraryItem.getSeriesId() != null && libraryItem.getSeriesPrimaryImageTag() != null)
            return getImageUrl(apiClient, libraryItem.getSeriesId(), libraryItem.getSeriesPrimaryImageTag(), ImageType.Primary);

        // Then the album image
        if (libraryItem.getAlbumId() != null && libraryItem.getAlbumPrimaryImageTag() != null)
            return getImageUrl(apiClient, libraryItem.getAlbumId(), libraryItem.getAlbumPrimaryImageTag(), ImageType.Primary);

        return null;
    }

    public static String getImageUrl(final ApiClient apiClient, final String itemId, final String tag, final ImageType imageType) {
        // Backdrops are requested at full size; every other type is scaled to at most 400 pixels
        // wide.
        Integer maxWidth = imageType == ImageType.Backdrop ? null : 400;
        ImageOptions imageOptions = new ImageOptions();
        imageOptions.setTag(tag);
        imageOptions.setImageType(imageType);
        imageOptions.setMaxWidth(maxWidth);

        HashMap<String, String> queryParams = new HashMap<>();
        // The access token goes on the URL as api_key, because the image is fetched by URL rather
        // than through the client.
        queryParams.put("api_key", apiClient.getAccessToken());

        return apiClient.getScaledImageUrl(itemId, imageOptions, queryParams);
    }

    /**
     * Search results are capped at 16 and skip the total count, so they are never paged.
     */
    private void getItemsFromSearchWithType(final ApiClient apiClient, final String query, final String type, final Response<ApiClient.GetItemsResponse> response) {
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("searchTerm", query);
        queryMap.put("IncludeItemTypes", type);
        queryMap.put("IncludeMedia", "true");
        queryMap.put("IncludeArtists", "false");
        queryMap.put("Fields", "ProductionYear,Overview");
        queryMap.put("Recursive", "true");
        queryMap.put("EnableTotalRecordCount", "false");
        queryMap.put("Limit", "16");
        apiClient.getItems(apiClient.getUserId(), queryMap, response);
    }


    /**
     * Builds "<serverId>/[<ROOT>/[<parentId>/]]<childId>". A playlist child becomes
     * "srv/__PLAYLIST__/<playlistId>/<childId>". Video children get EMPTY_PATH instead of an ID.
     */
    private static String getMediaIdForChildItem(final BaseItemDto child, String parentId, final String libraryType) {

        String childMediaId = EMPTY_PATH;

        if (!"video".equalsIgnoreCase(child.getMediaType())) {
            // Normal music item
            childMediaId = child.getServerId() + "/";

            // Playlist membership wins over the artist and tag checks.
            if (PLAYLIST_ROOT.equals(libraryType)) {
                childMediaId += PLAYLIST_ROOT + "/" + parentId + "/";
            } else if (child.getIsArtist() && (ARTIST_ROOT.equals(libraryType) || ALBUM_ARTIST_ROOT.equals(libraryType) || COMPOSERS_ROOT.equals(libraryType))) {
                childMediaId += ARTIST_ROOT + "/";
            } else if ("Tag".equalsIgnoreCase(child.getType())) {
                childMediaId += TAGS_ROOT + "/";
            }

            childMediaId += child.getId();
        }

        return childMediaId;
    }

    /**
     * The caller's map is changed in place. Limit and IncludeItemTypes fall back to 24 and Audio
     * only when the caller left them unset, so caller values win.
     */
    private void getMusic(final ApiClient apiClient, final String parentId, HashMap<String, String> queryMap, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        if (queryMap == null) {
            queryMap = new HashMap<>();
        }

        if (queryMap.get("Limit") == null) {
            queryMap.put("Limit", "24");
        }

        // ParentId is sent only for a non-empty parent, so callers passing null search the whole
        // library.
        if (!TextUtils.isEmpty(parentId)) {
            queryMap.put("ParentId", parentId);
        }

        if (queryMap.get("IncludeItemTypes") == null) {
            queryMap.put("IncludeItemTypes", "Audio");
        }

        apiClient.getItems(apiClient.getUserId(), queryMap, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                for (BaseItemDto item : result.Items)
                    items.add(convertToMediaItem(apiClient, item));

                response.onResponse(items);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getMusic Error getting items.", exception);
                response.onError(exception);
            }
        });
    }


    private static Bundle getPlaybackInfoExtras(BaseItemDto libraryItem) {
        UserItemDataDto userData = libraryItem.getUserData();
        // A null result makes descriptionFromMetadata return the plain description with no
        // progress extras.
        if (userData == null || userData.getPlayedPercentage() == null) return null;

        Bundle extras = new Bundle();
        // The server reports 0-100. This scales to 0-1 and clamps, so 42.0 becomes 0.42 and 130
        // becomes 1.0.
        double completionPercentage = Math.min(Math.max(userData.getPlayedPercentage().doubleValue() / 100.0, 0.0), 1.0);
        extras.putDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE", completionPercentage);
        // Status 1 only strictly between 5% and 95%, and status 0 only for effectively zero
        // progress. Every other value is reported as status 2.
        if (completionPercentage > 0.05 && completionPercentage < 0.95) {
            // partially played
            extras.putInt("android.media.extra.PLAYBACK_STATUS", MediaConstants.DESCRIPTION_EXTRAS_VALUE_COMPLETION_STATUS_PARTIALLY_PLAYED);
        } else if (DoubleMath.fuzzyEquals(completionPercentage, 0.0, 1e-6)) {
            // not played
            extras.putInt("android.media.extra.PLAYBACK_STATUS", MediaConstants.DESCRIPTION_EXTRAS_VALUE_COMPLETION_STATUS_NOT_PLAYED);
        } else {
            // fully played
            extras.putInt("android.media.extra.PLAYBACK_STATUS", MediaConstants.DESCRIPTION_EXTRAS_VALUE_COMPLETION_STATUS_FULLY_PLAYED);
        }

        return extras;
    }


    public static String getThumbUrl(final ApiClient apiClient, final BaseItemDto libraryItem) {
        if (libraryItem.getId() != null) {
            if (libraryItem.getHasThumb())
                return getImageUrl(apiClient, libraryItem.getId(), libraryItem.getImageTags().get(ImageType.Thumb), ImageType.Thumb);
        }

        if (libraryItem.getParentThumbItemId() != null && libraryItem.getParentThumbImageTag() != null)
            return getImageUrl(apiClient, libraryItem.getParentThumbItemId(), libraryItem.getParentThumbImageTag(), ImageType.Thumb);

        if (libraryItem.getSeriesId() != null && libraryItem.getSeriesThumbImageTag() != null)
            return getImageUrl(apiClient, libraryItem.getSeriesId(), libraryItem.getSeriesThumbImageTag(), ImageType.Thumb);

        return null;
    }

    private void handlePagedResponse(final ApiClient apiClient, final ApiClient.GetItemsResponse result, final String parentMediaId, final String libraryType,
                                     final String id, final int pageIndex, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        boolean hasAudioItems = false;
        for (BaseItemDto item : result.Items) {
            // Child IDs come from the child's own server ID and the library type, so the playlist
            // path can keep the parent playlist ID.
            String childMediaId = getMediaIdForChildItem(item, id, libraryType);
            int flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
            // Video, folder, artist and tag entries are browsable. Anything else is playable and
            // marks the page as holding audio.
            if ("video".equalsIgnoreCase(item.getMediaType()) || item.getIsFolderItem() || item.getIsArtist() || "Tag".equalsIgnoreCase(item.getType())) {
                flags = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
            } else {
                hasAudioItems = true;
            }

            MediaMetadataCompat mediaMetadata = convertToMetadata(apiClient, childMediaId, item);
            MediaDescriptionCompat desc = descriptionFromMetadata(mediaMetadata, getPlaybackInfoExtras(item));
            items.add(new MediaBrowserCompat.MediaItem(desc, flags));
        }

        logger.Info("MediaSource.getItemsForParent Found %d items for parentId: %s. Displaying %d", result.Items.size(), id, items.size());

        // Add "play all" and "shuffle" options
        List<MediaBrowserCompat.MediaItem> displayItems = new ArrayList<>();
        // Play All and Shuffle are offered when nothing is directly playable (a list of folders,
        // artists or tags) or when there are more than two entries. items.size() is taken here,
        // before the next-page entry is appended to items.
        if (!hasAudioItems || items.size() > 2) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                    .setMediaId(apiClient.getServerId() + "/" + id)
                    .setTitle("Play All")
                    .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.ic_play_arrow_white_24dp)));
            displayItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            builder = new MediaDescriptionCompat.Builder()
                    .setMediaId(apiClient.getServerId() + "/" + SHUFFLE + "/" + id)
                    .setTitle("Shuffle")
                    .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.ic_shuffle_white_24dp)));
            displayItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        // Add pagination controls
        // The last page index is (TotalRecordCount - 1) / PAGE_SIZE: 500 items fill page 0 alone.
        if (pageIndex < ((int) ((result.TotalRecordCount - 1) / PAGE_SIZE))) {
            // Any existing "?page=N" suffix is cut off before the new one is added, so IDs do not
            // pile up suffixes. "srv/__ARTISTS__/abc?page=1" on page 1 becomes
            // "srv/__ARTISTS__/abc?page=2". A match at position 0 is not cut, because the check is
            // index > 0.
            int index = parentMediaId.indexOf(pageQuery);
            String mediaId;
            if (index > 0) {
                mediaId = parentMediaId.substring(0, index);
            } else {
                mediaId = parentMediaId;
            }
            mediaId += (pageQuery + (pageIndex + 1));

            // Display Item
            Bundle extras = new Bundle();
            extras.putInt(CONTENT_STYLE_SINGLE_ITEM,
                    CONTENT_STYLE_LIST_ITEM_HINT_VALUE);

            // The next-page entry is added twice with the same media ID. This copy goes at the
            // head of the display list with a single-item list style hint. The copy below goes at
            // the end of the item list with empty extras.
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                    .setMediaId(mediaId)
                    .setTitle(String.format("Next Page (%d/%d)", pageIndex + 2, (int) ((result.TotalRecordCount - 1) / PAGE_SIZE) + 1))
                    .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.baseline_arrow_forward_24)))
                    .setExtras(extras);
            displayItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

            // Browser Item
            builder = new MediaDescriptionCompat.Builder()
                    .setMediaId(mediaId)
                    .setTitle(String.format("Next Page (%d/%d)", pageIndex + 2, (int) ((result.TotalRecordCount - 1) / PAGE_SIZE) + 1))
                    .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.baseline_arrow_forward_24)))
                    .setExtras(new Bundle());
            items.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        }

        // Final order: Play All, Shuffle, the styled next-page entry, the child items, then the
        // plain next-page entry.
        displayItems.addAll(items);
        response.onResponse(displayItems);
    }

    /**
     * Get the album artists for this user.
     *
     * @param apiClient      The ApiClient to make the calls on
     * @param libraryType    The view type from jellyfin. So the extra metadata is not lost
     * @param type           The type parameter for the call
     * @param currentPageIdx The current page index
     * @param response       The response callback which will pass back a list of MediaItems
     */
    public void getAlbumArtists(final ApiClient apiClient, final String parentMediaId, final String type, final String libraryType, final int currentPageIdx, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("SortBy", "SortName");
        queryMap.put("Recursive", "true");
        queryMap.put("ArtistType", "AlbumArtist");
        queryMap.put("ParentId", type);
        queryMap.put("StartIndex", String.valueOf(currentPageIdx * PAGE_SIZE));
        queryMap.put("Limit", String.valueOf(PAGE_SIZE));
        apiClient.getAlbumArtistItems(queryMap, new Response<ApiClient.GetItemsResponse>(response) {
            @Override
            public void onResponse(final ApiClient.GetItemsResponse result) {
                handlePagedResponse(apiClient, result, parentMediaId, libraryType, type, currentPageIdx, response);
            }
        });
    }

    /**
     * Search for an album
     *
     * @param apiClient The ApiClient to make the call on
     * @param title     The title to search for
     * @param response  The response callback that returns the items
     */
    public void getAlbumFromSearch(final ApiClient apiClient, final String title, final Response<ApiClient.GetItemsResponse> response) {
        getItemsFromSearchWithType(apiClient, title, "MusicAlbum", response);
    }

    /**
     * Searches Jellyfin to find items that match the query.
     *
     * @param apiClient The ApiClient to make the call on
     * @param query     The query passed by the voice search
     * @param title     The title to search for. May be null
     * @param artist    The artist to search for. May be null
     * @param album     The album to search for. May be null
     * @param genre     The genre to search for. May be null
     * @param playlist  The playlist to search for. May be null
     * @param results   The SearchResultsCallback to notify of search result progress/results
     * @return True if this search has requirements that are not met by the signed in user.
     * These results are fired immediately from the same thread for a convenience.
     */
    public boolean getAllSearchResults(final ApiClient apiClient, String query, final String title, final String artist, final String album, final String genre, final String playlist, final SearchResultCallback results) {

        // Both failures are reported through results.onError before returning true, on the calling
        // thread. No request is made in that case.
        if (apiClient == null) {
            results.onError(new IllegalArgumentException("ApiClient cannot be null"));
            return true;
        } else if (TextUtils.isEmpty(apiClient.getAccessToken())) {
            results.onError(new IllegalStateException("User is not signed in"));
            return true;
        }

        // A given title replaces the query for all searches
        if (!TextUtils.isEmpty(title)) {
            query = title;
        }

        // The four searches run independently. Each error handler reports an empty list instead of
        // failing, so the callback still counts four completions and onAllUpdated still fires.
        getAudioItemsFromSearch(apiClient, query, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onError(Exception exception) {
                results.onSongsUpdated(Collections.emptyList());
            }

            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                results.onSongsUpdated(result.Items);
            }
        });

        getArtistFromSearch(apiClient, TextUtils.isEmpty(artist) ? query : artist, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onError(Exception exception) {
                results.onArtistUpdated(Collections.emptyList());
            }

            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                results.onArtistUpdated(result.Items);
            }
        });

        getAlbumFromSearch(apiClient, TextUtils.isEmpty(album) ? query : album, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onError(Exception exception) {
                results.onAlbumsUpdated(Collections.emptyList());
            }

            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                results.onAlbumsUpdated(result.Items);
            }
        });

        getPlaylistFromSearch(apiClient, TextUtils.isEmpty(playlist) ? query : playlist, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onError(Exception exception) {
                results.onPlaylistsUpdated(Collections.emptyList());
            }

            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                results.onPlaylistsUpdated(result.Items);
            }
        });
        // False means the searches were started; results arrive later through the callback.
        return false;
    }


    /**
     * Get the {@link ApiClient} for a particular serverId
     *
     * @param serverId The id of the current server
     * @return The relevant {@link ApiClient}
     */
    public ApiClient getApiClient(String serverId) {
        return connectionManager.getApiClient(serverId);
    }

    /**
     * Search for an artist
     *
     * @param apiClient The ApiClient to make the call on
     * @param artist    The artist to search for
     * @param response  The response callback
     */
    public void getArtistFromSearch(final ApiClient apiClient, final String artist, final Response<ApiClient.GetItemsResponse> response) {
        // Only the single best artist match is requested.
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("searchTerm", artist);
        queryMap.put("IncludeMedia", "false");
        queryMap.put("IncludeArtists", "true");
        queryMap.put("Recursive", "true");
        queryMap.put("EnableTotalRecordCount", "false");
        queryMap.put("Limit", "1");
        apiClient.getArtistItems(queryMap, response);
    }

    /**
     * Get all the artists. This is different from #getAlbumArtists in
     * that this version will pull both artist and albums artists.
     *
     * @param apiClient      The ApiClient to make the calls on
     * @param libraryType    The view type from jellyfin. So the extra metadata is not lost
     * @param type           The type parameter for the call
     * @param currentPageIdx The current page index
     * @param response       The response callback which will pass back a list of MediaItems
     */
    public void getArtists(final ApiClient apiClient, final String parentMediaId, final String type, final String libraryType, final int currentPageIdx, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        getArtists(apiClient, parentMediaId, type, libraryType, currentPageIdx, "Artist,AlbumArtist", response);
    }

    /**
     * Search for a Audio
     *
     * @param apiClient The ApiClient to make the call on
     * @param title     The title to search for
     * @param response  The response callback that returns the items
     */
    public void getAudioItemsFromSearch(final ApiClient apiClient, final String title, final Response<ApiClient.GetItemsResponse> response) {
        getItemsFromSearchWithType(apiClient, title, "Audio", response);
    }

    /**
     * Get all the composers. This is different from #getArtists in
     * that this version will pull out the composers.
     *
     * @param apiClient      The ApiClient to make the calls on
     * @param libraryType    The view type from jellyfin. So the extra metadata is not lost
     * @param type           The type parameter for the call
     * @param currentPageIdx The current page index
     * @param response       The response callback which will pass back a list of MediaItems
     */
    public void getComposers(final ApiClient apiClient, final String parentMediaId, final String type, final String libraryType, final int currentPageIdx, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        getArtists(apiClient, parentMediaId, type, libraryType, currentPageIdx, "Composer", response);
    }

    /**
     * Get all the 'continue listening' items. (Items that have been partially played.)
     *
     * @param apiClient The ApiClient to make the calls on
     * @param response  The response callback which will pass back a list of MediaItems
     */
    void getContinueListening(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> response) {

        HashMap<String, String> queryMap = new HashMap<>();
        // At most 12 resume items, and only audio.
        queryMap.put("Limit", "12");
        queryMap.put("Fields", "BasicSyncInfo,CanDelete,PrimaryImageAspectRatio,ProductionYear");
        queryMap.put("Recursive", "true");
        queryMap.put("MediaTypes", "Audio");

        apiClient.getResumeItems(queryMap, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                for (BaseItemDto item : result.Items)
                    items.add(convertToMediaItem(apiClient, item));

                response.onResponse(items);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getContinueListening Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Get all the favorite artists.
     * Uses the getArtist API.
     *
     * @param apiClient The ApiClient to make the calls on
     * @param response  The response callback which will pass back a list of MediaItems
     */
    void getFavoriteArtists(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> response) {

        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("SortBy", "SortName");
        queryMap.put("SortOrder", "Ascending");
        queryMap.put("Filters", "IsFavorite");
        queryMap.put("Recursive", "true");

        apiClient.getArtistItems(queryMap, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                for (BaseItemDto item : result.Items)
                    items.add(convertToMediaItem(apiClient, item));

                response.onResponse(items);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getFavoriteArtists Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Get's all the favorite music.
     *
     * @param apiClient The ApiClient to make the calls on
     * @param response  The response callback which will pass back a list of MediaItems
     */
    void getFavoriteMusic(final ApiClient apiClient, String type, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("SortBy", "Random");
        queryMap.put("Filters", "IsFavorite");
        queryMap.put("Recursive", "true");
        queryMap.put("IncludeItemTypes", type);
        getMusic(apiClient, null, queryMap, response);
    }

    /**
     * Get the most frequently played music.
     *
     * @param apiClient The ApiClient to make the calls on
     * @param response  The response callback which will pass back a list of  MediaItems
     */
    void getFrequentlyPlayedMusic(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("SortBy", "PlayCount");
        queryMap.put("SortOrder", "Descending");
        queryMap.put("Filters", "IsPlayed");
        queryMap.put("Recursive", "true");
        getMusic(apiClient, null, queryMap, response);
    }

    /**
     * Get the list of genres. Related to the 'Genres' tab
     *
     * @param apiClient      The ApiClient to make the calls on
     * @param type           The type parameter for the call
     * @param libraryType    The view type from jellyfin. So the extra metadata is not lost
     * @param currentPageIdx The current page index
     * @param response       The response callback which will pass back a list of MediaItems
     */
    public void getGenres(final ApiClient apiClient, final String type, final String libraryType, final int currentPageIdx, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        // Genres are looked up from music albums under the given parent, and the whole list comes
        // back in one response.
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("SortBy", "SortName");
        queryMap.put("IncludeItemTypes", "MusicAlbum");
        queryMap.put("Recursive", "true");
        queryMap.put("ParentId", type);

        apiClient.getGenres(queryMap, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                for (BaseItemDto item : result.Items)
                    items.add(convertToMediaItem(apiClient, item));

                response.onResponse(items);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getGenres Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    public String getImageUrl(BaseItemDto libraryItem) {
        ApiClient apiClient = connectionManager.getApiClient(libraryItem.getServerId());
        // Returns an empty string, not null, when the item's server is unknown or signed out.
        if (apiClient == null || TextUtils.isEmpty(apiClient.getAccessToken())) return "";

        return getImageUrl(apiClient, libraryItem);
    }

    /**
     * This is a catch-all method that returns most of the items for the tabs
     *
     * @param apiClient      The ApiClient to make the calls on
     * @param type           The type parameter for the call
     * @param libraryType    The view type from jellyfin. So the extra metadata is not lost
     * @param currentPageIdx The current page index
     * @param response       The response callback which will pass back a list of MediaItems
     */
    public void getItemsForParent(final ApiClient apiClient, final String parentMediaId, final String type, final String libraryType, final int currentPageIdx, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> queryMap = new HashMap<>();

        // For an artist root, the ID is the album artist, and the albums are collected across the
        // whole library rather than under a parent.
        if (ARTIST_ROOT.equals(libraryType)) {
            queryMap.put("AlbumArtistIds", type);
            queryMap.put("IncludeItemTypes", "MusicAlbum");
            queryMap.put("Recursive", "true");
        } else if (ALBUMS_ROOT.equals(libraryType)) {
            queryMap.put("IncludeItemTypes", "MusicAlbum");
            queryMap.put("Recursive", "true");
            queryMap.put("SortBy", "SortName");
            queryMap.put("ParentId", type);
        } else if (GENRES_ROOT.equals(libraryType)) {
            queryMap.put("GenreIds", type);
            queryMap.put("IncludeItemTypes", "MusicAlbum");
            queryMap.put("Recursive", "true");
            queryMap.put("SortBy", "SortName");
        } else if (SONGS_ROOT.equals(libraryType)) {
            queryMap.put("IncludeItemTypes", "Audio");
            queryMap.put("Recursive", "true");
            queryMap.put("SortBy", "SortName");
            queryMap.put("ParentId", type);
        } else if (TAGS_ROOT.equals(libraryType)) {
            // Tags filter by tag ID with no ParentId, so matches come from every library.
            queryMap.put("TagIds", type);
            queryMap.put("Recursive", "true");
            queryMap.put("SortBy", "SortName");
        } else {
            // Album folders or tracks
            queryMap.put("ParentId", type);
        }

        // Playlists are left unsorted so the server returns tracks in playlist order. Everything
        // else falls back to disc, then track, then name.
        if (queryMap.get("SortBy") == null && !PLAYLIST_ROOT.equals(libraryType)) {
            queryMap.put("SortBy", "ParentIndexNumber,IndexNumber,SortName");
        }

        // Video-type items are removed from every listing here, whatever the library type.
        queryMap.put("ExcludeItemTypes",
                "Movie,Series,Season,Episode,Trailer,Video,Game,Photo,PhotoAlbum,LiveTvProgram,LiveTvChannel,Channel");
        // Regardless of how we got here, paginate it
        queryMap.put("StartIndex", String.valueOf(currentPageIdx * PAGE_SIZE));
        queryMap.put("Limit", String.valueOf(PAGE_SIZE));
        apiClient.getItems(apiClient.getUserId(), queryMap, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(final ApiClient.GetItemsResponse result) {
                handlePagedResponse(apiClient, result, parentMediaId, libraryType, type, currentPageIdx, response);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getItemsForParent Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Get the last used client
     *
     * @return The #ApiClient. Will return null if nothing is signed in.
     */
    public ApiClient getLastUsedClient() {
        ApiClient apiClient = connectionManager.getLastUsedApiClient();
        // A client without an access token counts as not signed in and is hidden from callers.
        if (apiClient == null || !apiClient.hasAccessToken())
            return null;

        return apiClient;
    }

    /**
     * Get the latest music items. The number of items returned defaults to 25
     *
     * @param apiClient The ApiClient to make the calls on
     * @param response  The response callback which will pass back a list of  MediaItems
     */
    void getLatestMusic(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("Limit", "25");
        queryParams.put("IncludeItemTypes", "Audio,MusicAlbum");
        apiClient.getLatestItems(null, queryParams, new Response<BaseItemDto[]>() {
            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getLatestMusic Error getting items.", exception);
                response.onError(exception);
            }

            @Override
            public void onResponse(BaseItemDto[] result) {
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                // An empty or null result is passed on as an empty list rather than as an error.
                if (result == null || result.length == 0) {
                    // It is possible this user has no music
                    response.onResponse(items);
                    return;
                }

                for (BaseItemDto item : result)
                    items.add(convertToMediaItem(apiClient, item));


                response.onResponse(items);
            }
        });
    }

    /**
     * Search for playlists
     *
     * @param apiClient The ApiClient to make the calls on
     * @param title     The title to search for
     * @param response  The response callback that returns the items
     */
    public void getPlaylistFromSearch(final ApiClient apiClient, final String title, final Response<ApiClient.GetItemsResponse> response) {
        getItemsFromSearchWithType(apiClient, title, "Playlist", response);
    }

    /**
     * Get a list of the current users music playlists.
     *
     * @param apiClient The ApiClient to make the calls on
     * @param response  The response callback which will pass back a list of MediaItems
     */
    void getPlaylists(final ApiClient apiClient, String parentId, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("SortBy", "SortName");
        queryMap.put("SortOrder", "Ascending");
        queryMap.put("Recursive", "true");
        queryMap.put("IncludeItemTypes", "Playlist");
        // At most 50 playlists are listed.
        queryMap.put("Limit", "50");
        getMusic(apiClient, parentId, queryMap, response);
    }

    /**
     * Get's a list of random items by type
     *
     * @param apiClient The ApiClient to make the calls on
     * @param type      The kind of items to request
     * @param response  The response callback which will pass back the items
     */
    public void getRandomItemsWithType(final ApiClient apiClient, final String type, final Response<ApiClient.GetItemsResponse> response) {
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("IncludeItemTypes", type);
        queryMap.put("IncludeMedia", "true");
        queryMap.put("IncludeArtists", "false");
        queryMap.put("Recursive", "true");
        queryMap.put("EnableTotalRecordCount", "false");
        queryMap.put("Limit", "50");
        queryMap.put("SortBy", "Random");
        apiClient.getItems(apiClient.getUserId(), queryMap, response);
    }

    /**
     * Get the most recently played music items.
     *
     * @param apiClient The ApiClient to make the calls on
     * @param response  The response callback which will pass back a list of  MediaItems
     */
    void getRecentlyPlayedMusic(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("SortBy", "DatePlayed");
        queryMap.put("SortOrder", "Descending");
        queryMap.put("Filters", "IsPlayed");
        queryMap.put("Recursive", "true");
        getMusic(apiClient, null, queryMap, response);
    }

    /**
     * Returns the list of servers, most recently accessed first.
     *
     * @return A list of {@link ApiClient}s.
     */
    public List<ApiClient> getServerList() {
        List<ApiClient> servers = new ArrayList<>(connectionManager.getApiClients());

        // Sorted newest first by last access time. The copy keeps the connection manager's own
        // list order untouched.
        Collections.sort(servers, (apiClient, apiClient2) -> Long.compare(apiClient2.getDateLastAccessed(), apiClient.getDateLastAccessed()));

        for (ApiClient server : servers) {
            // A server with a token but no known address starts a background reconnect. The list
            // is still returned at once, without waiting for it.
            if (server.hasAccessToken() && server.getServerAddress() == null){
                server.tryBackgroundReconnect();
            }
        }

        return servers;
    }

    public void getTags(final ApiClient apiClient, final String parentMediaId, final String type, final String libraryType, final int currentPageIdx, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("IncludeItemTypes", "Tag");
        queryMap.put("Recursive", "true");
        queryMap.put("SortBy", "SortName");
        queryMap.put("ParentId", type);
        queryMap.put("StartIndex", String.valueOf(currentPageIdx * PAGE_SIZE));
        queryMap.put("Limit", String.valueOf(PAGE_SIZE));
        apiClient.getItems(apiClient.getUserId(), queryMap, new Response<ApiClient.GetItemsResponse>(response) {
            @Override
            public void onResponse(final ApiClient.GetItemsResponse result) {
                handlePagedResponse(apiClient, result, parentMediaId, libraryType, type, currentPageIdx, response);
            }
        });
    }

    /**
     * Get the libraries
     *
     * @param apiClient The ApiClient to make the calls on
     * @param response  The response callback which will pass back a list of MediaItems
     */
    public void getUserViews(final ApiClient apiClient, final Response<List<UserViewMediaItemWrapper>> response) {
        apiClient.getUserViews(null, null, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                logger.Info("MediaSource.getUserViews ApiClient returned %d user views.", result.Items.size());
                List<UserViewMediaItemWrapper> items = new ArrayList<>();
                for (BaseItemDto item : result.Items) {
                    // We only want to use certain views
                    String collectionType = item.getCollectionType();
                    // The null check must come first because toLowerCase is called on the type.
                    // Matching is lower case against COLLECTION_TYPES_SUBSET_CAR, whose entries
                    // are all lower case.
                    if(collectionType == null || !allowedCollectionTypes.contains(collectionType.toLowerCase())) continue;

                    // Extras are never null here, so descriptionFromMetadata always rebuilds the
                    // description with them.
                    Bundle extras = new Bundle();
                    String parentMediaId = apiClient.getServerId() + "/";

                    // Playlist views are rooted under PLAYLIST_ROOT with no style hint. Other
                    // views go under USER_VIEW and ask for list-style children.
                    if ("playlists".equalsIgnoreCase(collectionType))
                        parentMediaId += PLAYLIST_ROOT + "/";
                    else {
                        parentMediaId += USER_VIEW + "/";
                        extras.putInt(CONTENT_STYLE_BROWSABLE_HINT,
                                CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
                    }

                    parentMediaId += item.getId();
                    MediaMetadataCompat metadata = convertToMetadata(apiClient, parentMediaId, item);
                    items.add(new UserViewMediaItemWrapper(descriptionFromMetadata(metadata, extras), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE, item));
                }

                logger.Info("MediaSource.getUserViews Found %d valid user views.", items.size());
                response.onResponse(items);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getUserViews Error getting user views.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Search Jellyfin for items that match the supplied query
     *
     * @param query    The query to search for
     * @param response The response callback which will pass back a list of MediaItems.
     */
    public void searchForItems(final String query, final Response<ApiClient.GetItemsResponse> response) {
        ApiClient apiClient = connectionManager.getLastUsedApiClient();
        // Searching needs a signed-in last-used client; otherwise the callback gets an error and
        // no request is made.
        if (apiClient == null || TextUtils.isEmpty(apiClient.getAccessToken())) {
            response.onError(new IllegalStateException("Current user is not signed in."));
            return;
        }

        // Search for all known types
        getItemsFromSearchWithType(apiClient, query, "Audio,Video,Movie,Series,BoxSet,MusicAlbum,MusicArtist", response);
    }

    /**
     * Pairs a browsable media item with the user view it was built from.
     */
    public static class UserViewMediaItemWrapper {

        private final MediaBrowserCompat.MediaItem mediaItem;
        private final BaseItemDto userView;

        public UserViewMediaItemWrapper(MediaDescriptionCompat description, int flags, BaseItemDto userView) {
            this.mediaItem = new MediaBrowserCompat.MediaItem(description, flags);
            this.userView = userView;
        }

        public MediaBrowserCompat.MediaItem getMediaItem() {
            return mediaItem;
        }

        public BaseItemDto getUserView() {
            return userView;
        }
    }

    /**
     * Collects the four search categories and calls onAllUpdated once all four have reported, each
     * success or failure counting once. One instance serves one getAllSearchResults call, since
     * the lists and counter are never reset.
     */
    public static abstract class SearchResultCallback {
        private final List<BaseItemDto> songs = new ArrayList<>();
        private final List<BaseItemDto> artists = new ArrayList<>();
        private final List<BaseItemDto> albums = new ArrayList<>();
        private final List<BaseItemDto> playlists = new ArrayList<>();
        /**
         * Must equal the number of searches started in getAllSearchResults. If it is larger,
         * onAllUpdated never fires; if smaller, it fires before every list is filled.
         */
        private final int nTot = 4;
        int nRes = 0;

        private void onAlbumsUpdated(List<BaseItemDto> list) {
            albums.addAll(list);
            nRes++;
            // The fourth report triggers onAllUpdated, whichever category it belongs to.
            if(nRes >= nTot) onAllUpdated(songs, artists, albums, playlists);
        }

        private void onArtistUpdated(List<BaseItemDto> list) {
            artists.addAll(list);
            nRes++;
            if(nRes >= nTot) onAllUpdated(songs, artists, albums, playlists);
        }

        private void onPlaylistsUpdated(List<BaseItemDto> list) {
            playlists.addAll(list);
            nRes++;
            if(nRes >= nTot) onAllUpdated(songs, artists, albums, playlists);
        }

        private void onSongsUpdated(List<BaseItemDto> list) {
            songs.addAll(list);
            nRes++;
            if(nRes >= nTot) onAllUpdated(songs, artists, albums, playlists);
        }

        /**
         * This will be called when a search query fails
         *
         * @param exception The exception that caused the error
         */
        abstract void onError(Exception exception);

        abstract void onAllUpdated(List<BaseItemDto> songs, List<BaseItemDto> artists, List<BaseItemDto> albums, List<BaseItemDto> playlists);
    }
}
