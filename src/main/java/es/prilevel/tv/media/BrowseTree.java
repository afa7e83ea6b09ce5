/*
 * Builds and caches the media-browser hierarchy a MediaBrowserCompat client walks: fixed top-level
 * nodes, per-server suggestion and favorite rows, and per-library sub-sections, each stored under
 * its parent media id. getChildren is the entry point; it answers from the browseTree map when it
 * can and otherwise routes the media id through getItems, which splits it on "/" and hands it to a
 * MediaSource loader. Results come back asynchronously through Response callbacks and are written
 * back into the map, so the map is the state shared by every method. A local favorites-changed
 * broadcast refreshes the cached favorite-songs list between browses, and release must be called
 * to undo the receiver registration made in the constructor.
 */
package es.prilevel.tv.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.prilevel.tv.R;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.Response;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BrowseTree {

    /**
     * Handles the same action string the constructor filters on; the action is checked again here,
     * so any other intent delivered to this receiver does nothing.
     */
    private final BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("es.prilevel.tv.ACTION_FAVORITES_CHANGED".equals(intent.getAction())) {
                updateFavoriteSongs();
            }
        }
    };
    private final Context context;
    private final ILogger logger;
    private final MediaSource mediaSource;
    /**
     * Keyed by parent media id, each value being the children last built or fetched for that id;
     * buildRoot, populateLibrarySubSection, updateFavoriteSongs and getChildren all write to it.
     */
    private final HashMap<String, List<MediaBrowserCompat.MediaItem>> browseTree;

    /**
     * Registering here means every instance must later call release, or the local broadcast
     * manager keeps a reference to the receiver and through it to this tree.
     */
    public BrowseTree(Context context, ILogger logger, MediaSource mediaSource) {
        this.context = context;
        this.logger = logger;
        this.mediaSource = mediaSource;

        browseTree = new HashMap<>();

        // Register broadcast receiver for favorites changes
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(favoritesReceiver, new IntentFilter("es.prilevel.tv.ACTION_FAVORITES_CHANGED"));
    }

    /**
     * Rebuilt on every root browse, so server list and last-used client changes are picked up; it
     * writes four map entries: the root, the library, the suggestions and the favorites lists.
     */
    private void buildRoot() {

        List<MediaBrowserCompat.MediaItem> rootChildren = new ArrayList<>();

        MediaDescriptionCompat description;

        // This bundle is shared by the Suggestions and Library entries; it is replaced further
        // down before the Favorites entry, so those two keep the list hint.
        Bundle extras = new Bundle();
        extras.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);

        description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId("__MEDIA_ID_SUGGESTIONS__")
                        .setTitle("Suggestions")
                        .setIconUri(Uri.parse("android.resource://es.prilevel.tv/drawable/" + context.getResources().getResourceEntryName(R.drawable.ic_headphones_white_24dp)))
                        .setExtras(extras)
                        .build();
        rootChildren.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId("__MEDIA_ID_LIBRARY__")
                        .setTitle("Library")
                        .setIconUri(Uri.parse("android.resource://es.prilevel.tv/drawable/" + context.getResources().getResourceEntryName(R.drawable.ic_folder_white_24dp)))
                        .setExtras(extras)
                        .build();
        rootChildren.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // One browsable entry per server, keyed by server id, which getItems treats as a
        // one-segment path and answers with that server's user views.
        List<MediaBrowserCompat.MediaItem> servers = new ArrayList<>();

        for (ApiClient server : mediaSource.getServerList())
        {
            description =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(server.getServerId())
                            .setTitle(server.getServerName())
                            .setIconUri(Uri.parse("android.resource://es.prilevel.tv/drawable/" + context.getResources().getResourceEntryName(R.drawable.ic_wifi_white_24dp)))
                            .build();

            servers.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        // The Library node's children are only these server entries; the Library item itself is
        // added to the root list above.
        browseTree.put("__MEDIA_ID_LIBRARY__", servers);

        String serverId;

        // With no last-used client the prefix is empty, so ids such as "/__LATEST__" split to ["",
        // "__LATEST__"] and getItems looks up a client for the empty server id.
        ApiClient lastUsedClient = mediaSource.getLastUsedClient();

        if (lastUsedClient == null)
        {
            serverId = "";
        }
        else
        {
            serverId = lastUsedClient.getServerId();
        }

        // Grid hint for both browsable and playable children; used by the Latest, Recently Played,
        // Frequently Played and the three favorite rows.
        Bundle playableRowBundle = new Bundle();
        playableRowBundle.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        playableRowBundle.putInt(
                "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);

        List<MediaBrowserCompat.MediaItem> suggestions = new ArrayList<>();

        description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId(serverId + "/__LATEST__")
                        .setTitle("Latest Music")
                        .setExtras(playableRowBundle)
                        .build();
        suggestions.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId(serverId + "/__RECENT__")
                        .setTitle("Recently Played")
                        .setExtras(playableRowBundle)
                        .build();
        suggestions.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Continue Listening differs from the other rows by showing playable children as a list
        // rather than a grid.
        Bundle continueBundle = new Bundle();
        continueBundle.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        continueBundle.putInt(
                "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
        description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId(serverId + "/__CONTINUE__")
                        .setTitle("Continue Listening")
                        .setExtras(continueBundle)
                        .build();
        suggestions.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        extras = new Bundle();
        extras.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
        // The Favorites id carries no server prefix, because it is one of the root ids whose
        // children come straight from the map filled below.
        description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId("__FAVORITE__")
                        .setTitle("Favorites")
                        .setExtras(extras)
                        .build();
        suggestions.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId(serverId + "/__FREQUENT__")
                        .setTitle("Frequently Played")
                        .setExtras(playableRowBundle)
                        .build();
        suggestions.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        List<MediaBrowserCompat.MediaItem> favorites = new ArrayList<>();
        description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId(serverId + "/__FAVORITE_ALBUMS__")
                        .setTitle("Favorite Albums")
                        .setExtras(playableRowBundle)
                        .build();
        favorites.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId(serverId + "/__FAVORITE_ARTISTS__")
                        .setTitle("Favorite Artists")
                        .setExtras(playableRowBundle)
                        .build();
        favorites.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Matches the key updateFavoriteSongs writes, so a favorites broadcast replaces this
        // node's cached children.
        description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId(serverId + "/__FAVORITE_SONGS__")
                        .setTitle("Favorite Songs")
                        .setExtras(playableRowBundle)
                        .build();
        favorites.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        browseTree.put("__FAVORITE__", favorites);
        browseTree.put("__MEDIA_ID_SUGGESTIONS__", suggestions);

        // Added after the suggestion and favorite lists are built, so Playlists is the third root
        // child after Suggestions and Library; getItems answers its id from the last-used client.
        description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId("__MEDIA_ID_PLAYLIST__")
                        .setTitle("Playlists")
                        .setIconUri(Uri.parse("android.resource://es.prilevel.tv/drawable/" + context.getResources().getResourceEntryName(R.drawable.ic_view_list_white_24dp)))
                        .build();
        rootChildren.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        browseTree.put("__ROOT__", rootChildren);
    }

    /**
     * Like the other per-row loaders below, it answers with an empty list rather than an error
     * when no client matches the server id.
     */
    private void getContinueListening(String serverId, Response<List<MediaBrowserCompat.MediaItem>> outerResponse)
    {
        ApiClient apiClient = mediaSource.getApiClient(serverId);

        if (apiClient == null)
        {
            outerResponse.onResponse(new ArrayList<>());
        }
        else
        {
            mediaSource.getContinueListening(apiClient, outerResponse);
        }
    }

    /**
     * Used when a library reports no subviews; populateLibrarySubSection only checks this list for
     * albums, artists, playlists, genres and tags, so with these defaults the tags entry is never
     * added.
     */
    private String[] getDefaultSubviews() {
        return new String[]{
                "albums",
                "albumartists",
                "artists",
                "playlists",
                "songs",
                "genres",
                "folders"
        };
    }

    private void getFavoriteArtists(String serverId, Response<List<MediaBrowserCompat.MediaItem>> outerResponse)
    {
        ApiClient apiClient = mediaSource.getApiClient(serverId);

        if (apiClient == null)
        {
            outerResponse.onResponse(new ArrayList<>());
        }
        else
        {
            mediaSource.getFavoriteArtists(apiClient, outerResponse);
        }
    }

    /**
     * includeItemTypes is passed through to MediaSource unchanged; getItems uses "MusicAlbum" for
     * favorite albums and "Audio" for favorite songs.
     */
    private void getFavorites(String serverId, String includeItemTypes, Response<List<MediaBrowserCompat.MediaItem>> outerResponse)
    {
        ApiClient apiClient = mediaSource.getApiClient(serverId);

        if (apiClient == null)
        {
            outerResponse.onResponse(new ArrayList<>());
        }
        else
        {
            mediaSource.getFavoriteMusic(apiClient, includeItemTypes, outerResponse);
        }
    }

    private void getFrequent(String serverId, Response<List<MediaBrowserCompat.MediaItem>> outerResponse)
    {
        ApiClient apiClient = mediaSource.getApiClient(serverId);

        if (apiClient == null)
        {
            outerResponse.onResponse(new ArrayList<>());
        }
        else
        {
            mediaSource.getFrequentlyPlayedMusic(apiClient, outerResponse);
        }
    }

    /**
     * Routes a media id by its "/"-separated segments: the first is the server id, the second a
     * row tag or "__USER_VIEW__", and the last the parent item id with an optional "?page=N"
     * suffix.
     */
    private void getItems(String mediaId, Response<List<MediaBrowserCompat.MediaItem>> response)
    {
        if ("@empty@".equalsIgnoreCase(mediaId)) {
            response.onResponse(new ArrayList<>());
            return;
        }

        // Java drops trailing empty strings, so an id made only of slashes, such as "/", splits to
        // an empty array and takes the invalid-id branch below.
        String[] pathParts = mediaId.split("/");

        if (pathParts.length == 0)
        {
            logger.Error("MediaSource.getItems Invalid mediaId");
            response.onResponse(new ArrayList<>());
            return;
        }

        // The playlist id has no server prefix, so it has to be caught before the first segment is
        // used as a server id.
        if (pathParts.length == 1 && "__MEDIA_ID_PLAYLIST__".equalsIgnoreCase(pathParts[0]))
        {
            getPlaylists(response);
            return;
        }

        String serverId = pathParts[0];

        ApiClient apiClient = mediaSource.getApiClient(serverId);

        if (apiClient == null)
        {
            logger.Error("MediaSource.getItems Failed to get ApiClient for serverId: %s", serverId);
            response.onResponse(new ArrayList<>());
            return;
        }

        // A bare server id, as produced by the Library entries, lists that server's libraries.
        if (pathParts.length == 1)
        {
            getUserViews(apiClient, response);
        }
        else
        {
            String parentId = pathParts[pathParts.length - 1];
            String root = pathParts[1];

            // Row tags are matched case-insensitively and only as exactly two segments; an
            // unmatched two-segment id falls through to the generic parent lookup.
            if (pathParts.length == 2)
            {
                if ("__LATEST__".equalsIgnoreCase(root))
                {
                    getLatest(serverId, response);
                    return;
                }
                else if ("__RECENT__".equalsIgnoreCase(root))
                {
                    getRecent(serverId, response);
                    return;
                }
                else if ("__FREQUENT__".equalsIgnoreCase(root))
                {
                    getFrequent(serverId, response);
                    return;
                }
                else if ("__CONTINUE__".equalsIgnoreCase(root))
                {
                    getContinueListening(serverId, response);
                    return;
                }
                else if ("__FAVORITE_ALBUMS__".equalsIgnoreCase(root))
                {
                    getFavorites(serverId, "MusicAlbum", response);
                    return;
                }
                else if ("__FAVORITE_ARTISTS__".equalsIgnoreCase(root))
                {
                    getFavoriteArtists(serverId, response);
                    return;
                }
                else if ("__FAVORITE_SONGS__".equalsIgnoreCase(root))
                {
                    getFavorites(serverId, "Audio", response);
                    return;
                }
            }

            // Unlike the row tags this check is case-sensitive; "srv/__USER_VIEW__/v1/__ALBUMS__"
            // gives viewId "v1" and section "__ALBUMS__", while the three-segment
            // "srv/__USER_VIEW__/v1" goes to the generic branch with parent "v1" and root
            // "__USER_VIEW__".
            if ("__USER_VIEW__".equals(root) && pathParts.length == 4)
            {
                String userViewId = pathParts[2];
                root = pathParts[3];

                getLibrarySubSection(apiClient, mediaId, userViewId, root, response);
            }
            else
            {
                int page = 0;

                // Example: parent "abc?page=3" gives index 3; the length 10 exceeds 9, so "3" is
                // parsed as page 3 and the parent becomes "abc".
                int pageIndex = parentId.indexOf("?page=");

                if (pageIndex != -1)
                {
                    // A bare trailing "?page=" leaves page at 0; the suffix is still stripped
                    // below.
                    if (parentId.length() > (pageIndex + 6))
                    {
                        String pageString = parentId.substring(pageIndex + 6);

                        try {
                            page = Integer.parseInt(pageString);
                        }
                        catch (NumberFormatException e)
                        {
                            // A bad page number is logged and page stays 0, so the request still
                            // runs for the first page.
                            logger.ErrorException(String.format("Unable to parse page number for parentId: %s", parentId), e);

                        }
                    }

                    parentId = parentId.substring(0, pageIndex);
                }

                // root here is always the second segment, so for a two-segment id like "srv/v1"
                // both parent and root are "v1".
                mediaSource.getItemsForParent(apiClient, mediaId, parentId,root, page, response);
            }
        }
    }

    private void getLatest(String serverId, Response<List<MediaBrowserCompat.MediaItem>> outerResponse)
    {
        ApiClient apiClient = mediaSource.getApiClient(serverId);

        if (apiClient == null)
        {
            outerResponse.onResponse(new ArrayList<>());
        }
        else
        {
            mediaSource.getLatestMusic(apiClient, outerResponse);
        }
    }

    /**
     * parentMediaId here is the full media id; userViewId is the library to query. root is the
     * sub-section tag plus an optional "?page=N" suffix, parsed as in getItems.
     */
    private void getLibrarySubSection(ApiClient apiClient, String parentMediaId, String userViewId, String root, Response<List<MediaBrowserCompat.MediaItem>> response)
    {
        // Same page parsing as in getItems but applied to the section tag; "__ALBUMS__?page=2"
        // becomes section "__ALBUMS__" with page 2.
        int page = 0;

        int pageIndex = root.indexOf("?page=");

        if (pageIndex != -1)
        {
            if (root.length() > (pageIndex + 6))
            {
                String pageString = root.substring(pageIndex + 6);

                try {
                    page = Integer.parseInt(pageString);
                }
                catch (NumberFormatException e)
                {
                    logger.ErrorException(String.format("Unable to parse page number for root: %s", root), e);

                }
            }

            root = root.substring(0, pageIndex);
        }

        // Section tags are compared case-sensitively and must match the ids
        // populateLibrarySubSection builds.
        if ("__ALBUMS__".equals(root)) {
            mediaSource.getItemsForParent(apiClient, parentMediaId, userViewId, "__ALBUMS__", page, response);
        }
        else if ("__ALBUM_ARTIST__".equals(root)) {
            mediaSource.getAlbumArtists(apiClient, parentMediaId, userViewId, "__ALBUM_ARTIST__", page, response);
        }
        else if ("__ARTISTS__".equals(root)) {
            mediaSource.getArtists(apiClient, parentMediaId, userViewId, "__ARTISTS__", page, response);
        }
        else if ("__COMPOSERS__".equals(root))
        {
            mediaSource.getComposers(apiClient, parentMediaId, userViewId, "__COMPOSERS__", page, response);
        }
        else if ("__PLAYLIST__".equals(root))
        {
            // The playlist section ignores the parsed page and lists playlists under the library
            // id.
            getPlaylists(apiClient, userViewId, response);
        }
        else if ("__GENRES__".equals(root))
        {
            // Genres is the one section call that is not given the full parent media id.
            mediaSource.getGenres(apiClient, userViewId, "__GENRES__", page, response);
        }
        else if ("__SONGS__".equals(root))
        {
            mediaSource.getItemsForParent(apiClient, parentMediaId, userViewId, "__SONGS__", page, response);
        }
        else if ("__TAGS__".equals(root))
        {
            mediaSource.getTags(apiClient, parentMediaId, userViewId, "__TAGS__", page, response);
        }
        else {
            logger.Error("[BrowseTree] getLibrarySubSection: Unknown root '%s'", root);
            response.onResponse(new ArrayList<>());
        }
    }

    /**
     * First looks for a cached child titled "music" under the server id, taking the last segment
     * of its media id; the loop runs over every child, so the last match wins.
     */
    private void getMusicViewId(ApiClient apiClient, Response<String> outerResponse)
    {
        List<MediaBrowserCompat.MediaItem> children = browseTree.get(apiClient.getServerId());

        String musicViewId = null;

        if (children != null) {

            for (MediaBrowserCompat.MediaItem child : children) {

                if (child.getDescription().getTitle() != null && child.getDescription().getTitle().toString().equalsIgnoreCase("music")) {
                    String[] parts = child.getMediaId().split("/");
                    musicViewId = parts[parts.length - 1];
                }
            }
        }

        if (musicViewId != null)
        {
            outerResponse.onResponse(musicViewId);
        }
        else
        {
            // Fallback when nothing is cached: asks the server for its views and answers with the
            // first whose collection type is "music", or an empty string when none is.
            apiClient.getUserViews(null,null, new Response<ApiClient.GetItemsResponse>() {
                @Override
                public void onError(Exception exception) {
                    outerResponse.onError(exception);
                }

                @Override
                public void onResponse(ApiClient.GetItemsResponse response) {

                    for (BaseItemDto item : response.Items) {

                        if (item.getCollectionType().equalsIgnoreCase("music"))
                        {
                            outerResponse.onResponse(item.getId());
                            return;
                        }
                    }

                    outerResponse.onResponse("");
                }
            });
        }
    }

    /**
     * The parent id scopes the playlist query; the no-client overload below passes null.
     */
    private void getPlaylists(ApiClient apiClient, String parentId, Response<List<MediaBrowserCompat.MediaItem>> outerResponse)
    {
        mediaSource.getPlaylists(apiClient, parentId, outerResponse);
    }

    /**
     * Serves the top-level Playlists node, which has no server id in its media id, so the
     * last-used client is used.
     */
    private void getPlaylists(Response<List<MediaBrowserCompat.MediaItem>> outerResponse)
    {
        ApiClient apiClient = mediaSource.getLastUsedClient();

        if (apiClient == null)
        {
            outerResponse.onResponse(new ArrayList<>());
        }
        else
        {
            getPlaylists(apiClient, null, outerResponse);
        }
    }

    private void getRecent(String serverId, Response<List<MediaBrowserCompat.MediaItem>> outerResponse)
    {
        ApiClient apiClient = mediaSource.getApiClient(serverId);

        if (apiClient == null)
        {
            outerResponse.onResponse(new ArrayList<>());
        }
        else
        {
            mediaSource.getRecentlyPlayedMusic(apiClient, outerResponse);
        }
    }

    private void getUserViews(ApiClient apiClient, Response<List<MediaBrowserCompat.MediaItem>> response) {
        // The wrapper is built on the outer response; this override turns the library wrappers
        // into media items in the order MediaSource returns them.
        mediaSource.getUserViews(apiClient, new Response<List<MediaSource.UserViewMediaItemWrapper>>(response) {
            @Override
            public void onResponse(List<MediaSource.UserViewMediaItemWrapper> userViews) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

                for (MediaSource.UserViewMediaItemWrapper wrapper : userViews) {
                    mediaItems.add(wrapper.getMediaItem());

                    // Playlist libraries get no sub-section list; every other library has its
                    // sub-section children written into the map before the list is answered.
                    if (!"playlists".equalsIgnoreCase(wrapper.getUserView().getCollectionType())) {
                        // Fetches the full item for the library and rebuilds the sub-sections from
                        // it when it arrives; whichever of the two writes to the same key lands
                        // last stays in the map.
                        apiClient.getItem(apiClient.getUserId(), wrapper.getUserView().getId(), new Response<BaseItemDto>() {
                            @Override
                            public void onResponse(BaseItemDto item) {
                                populateLibrarySubSection(wrapper.getMediaItem().getMediaId(), item);
                            }
                        });

                        // Builds the sub-sections right away from the view as listed, so the
                        // entries exist as soon as the client can ask for them.
                        populateLibrarySubSection(wrapper.getMediaItem().getMediaId(), wrapper.getUserView());
                    }
                }

                // Sent once after every library has been processed, independently of the per-item
                // fetches still pending.
                response.onResponse(mediaItems);
            }
        });
    }

    /**
     * These four ids are exactly the keys buildRoot fills, so getChildren rebuilds them and never
     * sends them to getItems once cached.
     */
    private boolean isRootId(String id) {
        return "__ROOT__".equals(id)
                || "__MEDIA_ID_LIBRARY__".equals(id)
                || "__MEDIA_ID_SUGGESTIONS__".equals(id)
                || "__FAVORITE__".equals(id);
    }

    /**
     * Matches only the three-segment library key, for example "srv/__USER_VIEW__/v1"; its
     * four-segment sub-section ids do not match.
     */
    private boolean isUserView(String id) {
        return id.contains("__USER_VIEW__") && id.split("/").length == 3;
    }

    /**
     * The children's ids append a section tag to the library key; when the key is a three-segment
     * user-view id the result has the four segments getItems sends to getLibrarySubSection.
     */
    private void populateLibrarySubSection(String userViewKey, BaseItemDto userView)
    {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();

        String collectionType = userView.getCollectionType();

        // Only the albums, artists, playlists, genres and tags entries depend on this list.
        List<String> subViews = Arrays.asList(userView.getSubviews() == null ? getDefaultSubviews() : userView.getSubviews());

        MediaDescriptionCompat description;

        // One bundle shared by all entries: grid for browsable children, list for playable ones.
        Bundle extras = new Bundle();
        extras.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        extras.putInt(
                "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);

        if (subViews.contains("albums")) {
            description =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewKey, "__ALBUMS__"))
                            .setTitle("audiobooks".equalsIgnoreCase(collectionType) ? "Books" : "Albums")
                            .setExtras(extras)
                            .build();
            children.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        // Album artists, composers and songs are shown for every library that is not an audiobook
        // collection, whatever its subviews say.
        if (!"audiobooks".equalsIgnoreCase(collectionType)) {
            description =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewKey, "__ALBUM_ARTIST__"))
                            .setTitle("Album Artists")
                            .setExtras(extras)
                            .build();
            children.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (subViews.contains("artists")) {
            description =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewKey, "__ARTISTS__"))
                            .setTitle("audiobooks".equalsIgnoreCase(collectionType) ? "Authors" : "Artists")
                            .setExtras(extras)
                            .build();
            children.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (!"audiobooks".equalsIgnoreCase(collectionType)) {
            description =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewKey, "__COMPOSERS__"))
                            .setTitle("Composers")
                            .setExtras(extras)
                            .build();
            children.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (subViews.contains("playlists")) {
            description =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewKey, "__PLAYLIST__"))
                            .setTitle("Playlists")
                            .setExtras(extras)
                            .build();
            children.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (subViews.contains("genres")) {
            description =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewKey, "__GENRES__"))
                            .setTitle("Genres")
                            .setExtras(extras)
                            .build();
            children.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (!"audiobooks".equalsIgnoreCase(collectionType)) {
            description =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewKey, "__SONGS__"))
                            .setTitle("Songs")
                            .setExtras(extras)
                            .build();
            children.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (subViews.contains("tags")) {
            description =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewKey, "__TAGS__"))
                            .setTitle("Tags")
                            .setExtras(extras)
                            .build();
            children.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        // Folders is always added and its id is server id plus library id rather than the library
        // key, so getItems routes it through the generic branch with parent and root both set to
        // the library id.
        description =
                new MediaDescriptionCompat.Builder()
                        .setMediaId(String.format("%s/%s", userView.getServerId(), userView.getId()))
                        .setTitle("Folders")
                        .setExtras(extras)
                        .build();
        children.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Replaces any earlier list for this key, which is how the later item fetch in
        // getUserViews overrides the first build.
        browseTree.put(userViewKey, children);
    }

    /**
     * Runs on the favorites broadcast; with no last-used client there is nothing to refresh and it
     * returns silently.
     */
    private void updateFavoriteSongs() {

        ApiClient apiClient = mediaSource.getLastUsedClient();
        if (apiClient == null) return;

        String serverId = apiClient.getServerId();

        // Only a successful non-null result is stored; the map key is the same one getChildren
        // uses for the Favorite Songs row, so the next browse is served the new list first.
        getFavorites(serverId, "Audio", new Response<List<MediaBrowserCompat.MediaItem>>() {
            @Override
            public void onResponse(List<MediaBrowserCompat.MediaItem> response) {
                if (response != null) {
                    browseTree.put(serverId + "/__FAVORITE_SONGS__", response);
                }
            }
        });
    }

    /**
     * Cached lists are sent at once; for most nodes the call still goes on to fetch fresh
     * children, which replace the cache without being sent again, so a change shows on the next
     * browse.
     */
    public void getChildren(String parentMediaId, Response<List<MediaBrowserCompat.MediaItem>> outerResponse) {
        // Root ids are rebuilt before the lookup, so the cached read below always finds them.
        if (isRootId(parentMediaId)) {
            buildRoot();
        }

        List<MediaBrowserCompat.MediaItem> cachedItems = browseTree.get(parentMediaId);
        if (cachedItems != null) {
            outerResponse.onResponse(cachedItems);

            // Root and user-view lists are built locally rather than fetched, so a refresh would
            // only hit the generic server path and overwrite them.
            if (isRootId(parentMediaId) || isUserView(parentMediaId)) {
                return;
            }
        }

        // Captured before the call because the callback needs an effectively final copy to know
        // whether the caller already has an answer.
        boolean cached = cachedItems != null;

        getItems(parentMediaId, new Response<List<MediaBrowserCompat.MediaItem>>(outerResponse) {
            @Override
            public void onResponse(List<MediaBrowserCompat.MediaItem> response) {
                if (!cached) {
                    outerResponse.onResponse(response);
                }

                // The fetched list is stored even when it was not sent, so the following request
                // for this id sees it.
                browseTree.put(parentMediaId, response);
            }
        });
    }

    /**
     * Returns null until a root id has been browsed through getChildren, since only buildRoot
     * fills this entry.
     */
    public List<MediaBrowserCompat.MediaItem> getRoot() {
        return browseTree.get("__ROOT__");
    }

    /**
     * Unregisters the favorites broadcast receiver.
     */
    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(favoritesReceiver);
    }
}
