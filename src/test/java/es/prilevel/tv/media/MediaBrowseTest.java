/*
 * Browses and searches MediaService as another app would, through MediaClient, against the stub
 * server the rule signs in to. signedIn starts the app, signs in and connects a client, and the
 * tests then walk media ids down from the root. Other tests check which callers get a real root,
 * run a search with extras, and read downloaded artwork through the content provider, including a
 * path that climbs out of the artwork folder. Titles are compared as ordered lists, so these tests
 * also fix the order in which the service lists things.
 */
package es.prilevel.tv.media;

import static es.prilevel.tv.media.MediaClient.find;
import static es.prilevel.tv.media.MediaClient.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.ServerRule;
import es.prilevel.tv.sync.data.LocalAssetHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaBrowseTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Sign-in must follow app.start, and the client connects to the service only after both have
     * run.
     */
    private MediaClient signedIn() {
        app.start();
        server.signIn(app);
        return new MediaClient(app.activity);
    }

    private static String id(MediaBrowserCompat.MediaItem item) {
        return item.getMediaId();
    }

    @Test
    public void browseFromRootToSongs() {
        MediaClient client = signedIn();
        String serverId = server.server.getServerId();

        List<MediaBrowserCompat.MediaItem> root = client.children(client.browser.getRoot());
        // The root lists exactly these three entries, in this order.
        assertEquals(Arrays.asList("Suggestions", "Library", "Playlists"), titles(root));
        assertTrue(titles(client.children(id(find(root, "Suggestions")))).contains("Latest Music"));

        // Only music, audiobook and playlist views are listed.
        List<MediaBrowserCompat.MediaItem> views = client.children(id(find(client.children(id(find(root, "Library"))), "Test Library")));
        assertEquals(Arrays.asList("Music", "Playlists"), titles(views));

        List<MediaBrowserCompat.MediaItem> music = client.children(id(find(views, "Music")));
        // Music opens on eight fixed categories, in this order.
        assertEquals(Arrays.asList("Albums", "Album Artists", "Artists", "Composers", "Playlists", "Genres", "Songs", "Folders"), titles(music));

        List<MediaBrowserCompat.MediaItem> albums = client.children(id(find(music, "Albums")));
        // Lists of albums or songs lead with the Play All and Shuffle entries, followed by the
        // items.
        assertEquals(Arrays.asList("Play All", "Shuffle", "Blue Hour", "First Light"), titles(albums));
        List<MediaBrowserCompat.MediaItem> songs = client.children(id(find(albums, "First Light")));
        assertEquals(Arrays.asList("Play All", "Shuffle", "Opening", "Second Step", "Last Call"), titles(songs));
        // The Shuffle entry's id is the server id, the __SHUFFLE__ marker and the parent's id,
        // here album1.
        assertEquals(serverId + "/__SHUFFLE__/album1", id(find(songs, "Shuffle")));
        // Songs are marked playable.
        assertTrue(find(songs, "Opening").isPlayable());

        assertTrue(titles(client.children(id(find(music, "Artists")))).containsAll(Arrays.asList("Circle Band", "The Squares")));
        assertTrue(titles(client.children(id(find(music, "Genres")))).containsAll(Arrays.asList("Jazz", "Rock")));
        assertTrue(titles(client.children(id(find(music, "Folders")))).containsAll(Arrays.asList("Rock Collection", "Blue Hour")));

        // A playlist keeps its own order, and its songs carry it in their ids.
        List<MediaBrowserCompat.MediaItem> mix = client.children(id(find(client.children(id(find(root, "Playlists"))), "Mix")));
        assertEquals(Arrays.asList("Play All", "Shuffle", "Second Step", "Blue Intro", "Opening"), titles(mix));
        assertEquals(serverId + "/__PLAYLIST__/playlist1/song12", id(find(mix, "Second Step")));

        // The second page of a list asks the server from item 500 on.
        client.children(serverId + "/album1?page=1");
        boolean paged = false;
        // One recorded request that names both album1 as parent and the 500 start index is enough.
        for (String request : server.server.getRequests()) {
            paged |= request.contains("ParentId=album1") && request.contains("StartIndex=500");
        }
        assertTrue(paged);
    }

    @Test
    public void onlyTheAppAutoAndWearMayBrowse() {
        // The service is built directly, with no client, so that onGetRoot can be called with any
        // package name and uid.
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        // An unknown package gets the empty root id instead of the real one.
        assertEquals(MediaService.MEDIA_ID_EMPTY_ROOT, service.onGetRoot("com.example.other", 10999, null).getRootId());
        MediaBrowserServiceCompat.BrowserRoot auto = service.onGetRoot("com.google.android.projection.gearhead", 10998, null);
        assertEquals(MediaService.MEDIA_ID_ROOT, auto.getRootId());
        // The gearhead package's root also advertises search support through the standard browse
        // extra.
        assertTrue(auto.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));
        assertEquals(MediaService.MEDIA_ID_ROOT, service.onGetRoot("com.google.android.wearable.app", 10997, null).getRootId());
    }

    @Test
    public void searchFindsPlaylistsArtistsAlbumsAndSongs() {
        MediaClient client = signedIn();
        Bundle extras = new Bundle();
        // Besides the items matching Blue, these extras bring in the artist The Squares and the
        // playlist Mix.
        extras.putString(MediaStore.EXTRA_MEDIA_ARTIST, "Squares");
        extras.putString(MediaStore.EXTRA_MEDIA_PLAYLIST, "Mix");

        List<MediaBrowserCompat.MediaItem> results = client.search("Blue", extras);
        // Results come as playlists first, then artists, then albums, then songs.
        assertEquals(Arrays.asList("Mix", "The Squares", "Blue Hour", "Blue Intro"), titles(results));
        // Each result carries a group-title hint naming its section, here Artists.
        assertEquals("Artists", find(results, "The Squares").getDescription().getExtras().getString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT"));
        assertTrue(find(results, "Blue Intro").isPlayable());
    }

    @Test
    public void downloadedArtworkIsReadThroughTheProvider() throws Exception {
        MediaClient client = signedIn();
        // The image is written where downloads keep album2's Primary image at index 0, so the
        // service finds it already downloaded.
        File image = new File(new LocalAssetHelper(RuntimeEnvironment.getApplication()).getLocalMetadataPath(server.server.getServerId(), "album2", "Primary", 0));
        image.getParentFile().mkdirs();
        byte[] bytes = Files.readAllBytes(new File("stubs/server/library/images/album2.png").toPath());
        Files.write(image.toPath(), bytes);

        // The album list is opened by its id directly, without walking from the root.
        List<MediaBrowserCompat.MediaItem> albums = client.children(server.server.getServerId() + "/__USER_VIEW__/music/__ALBUMS__");
        android.net.Uri art = find(albums, "Blue Hour").getDescription().getIconUri();
        // Downloaded art is given as a content URI, which the app's provider serves.
        assertEquals("content", art.getScheme());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(art)) {
            // The buffer is one byte larger than the file, so any extra bytes served would show up
            // in n and fail the comparison.
            byte[] read = new byte[bytes.length + 1];
            int n = in.read(read);
            assertArrayEquals(bytes, Arrays.copyOf(read, n));
        }
        // Nothing outside the downloaded images, such as the app's settings, is served.
        RuntimeEnvironment.getApplication().getSharedPreferences("Sync", 0).edit().putString("syncPath", "/x").commit();
        File settings = new File(image.getParentFile(), "../../../shared_prefs/Sync.xml");
        assertTrue(settings.exists());
        // The URI keeps the provider's authority, but its path is replaced by one that climbs to
        // the settings file, and opening it must fail.
        android.net.Uri outside = art.buildUpon().path(null).appendPath(settings.getPath()).build();
        org.junit.Assert.assertThrows(java.io.FileNotFoundException.class, () -> RuntimeEnvironment.getApplication().getContentResolver().openInputStream(outside));
    }
}
