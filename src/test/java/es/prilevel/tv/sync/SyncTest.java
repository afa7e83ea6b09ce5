/*
 * Robolectric tests of offline sync against the ServerRule server and the app's local database.
 * startSyncDownloadsReportsAndRemoves runs the one-time sync twice: first it downloads a movie
 * with its images and subtitles, reports the transfer and uploads a queued offline action; after
 * the job is cancelled, the second run deletes the item and its files.
 * localLibraryFollowsTheStoredItems queries and updates rows without a server. The last two tests
 * run the periodic sync, first to completion and then held running by a server that never answers,
 * to show an app restart keeps the running work.
 */
package es.prilevel.tv.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.ServerRule;
import es.prilevel.tv.AppSyncWorker;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.logging.NullLogger;
import es.prilevel.tv.sync.data.LocalAssetHelper;
import es.prilevel.tv.sync.data.SyncJobStatus;
import es.prilevel.tv.sync.data.database.AndroidLocalDatabase;
import es.prilevel.tv.sync.data.database.LocalItem;
import es.prilevel.tv.sync.data.database.OfflineAction;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule server = new ServerRule();
    private AndroidLocalDatabase database;
    private List<String> pageMessages;

    @Before
    public void openDatabase() {
        // Opened before each test and before app.start(), so offline actions can be queued before
        // the app exists.
        database = new AndroidLocalDatabase(app.app(), new NullLogger());
        pageMessages = app.pageMessages();
    }

    private static byte[] libraryFile(String path) throws Exception {
        // Expected bytes for comparison, read from the stubs/server/library folder relative to the
        // working directory.
        return Files.readAllBytes(new File("stubs/server/library", path).toPath());
    }

    private LocalItem item(String itemId) throws Exception {
        // Database reads are run through AppRule.offMainThread rather than on the test thread.
        return AppRule.offMainThread(() -> database.getLocalItem(server.server.getServerId(), itemId));
    }

    @Test
    public void startSyncDownloadsReportsAndRemoves() throws Exception {
        // The job id is kept so the job can be cancelled before the second sync run.
        long job = server.server.createSyncJob("user1", AppRule.DEVICE_ID, "movie1");
        OfflineAction played = new OfflineAction();
        played.ServerId = server.server.getServerId();
        played.ItemId = "movie2";
        played.UserId = "user1";
        played.Date = new Date();
        // An offline action for another item, queued before start; the sync must send it to the
        // server and then delete it locally.
        AppRule.offMainThread(() -> {
            database.insertOfflineAction(played);
            return null;
        });
        app.start();
        app.signIn(server.server.getServerId(), server.server.getUrl(), "user1", "alice-token");
        AppSettings settings = app.bridge("AppSettings");
        settings.setSyncPath(app.app().getExternalFilesDir(null).getPath());
        settings.set("downloadProgressEnabled", "true");
        AndroidSync sync = app.bridge("AndroidSync");

        sync.startSync();
        app.runWork("EmbyAppSync-onetime");
        // Waits for the row to exist and be Completed, since it can be stored before the download
        // ends.
        app.await("the synced movie", () -> item("movie1") != null && item("movie1").Status == SyncJobStatus.Completed);

        LocalItem movie = item("movie1");
        assertArrayEquals(libraryFile("media/movie1.mp4"), Files.readAllBytes(new File(movie.LocalPath).toPath()));
        LocalAssetHelper assets = new LocalAssetHelper(app.app());
        String image = assets.getLocalMetadataPath(server.server.getServerId(), "movie1", "Primary", 0);
        // The image downloads are awaited separately from the item's completion.
        app.await("the images", () -> new File(image).exists() && new File(assets.getLocalMetadataPath(server.server.getServerId(), "movie1", "Backdrop", 0)).exists());
        assertArrayEquals(libraryFile("images/movie1.png"), Files.readAllBytes(new File(image).toPath()));
        File subtitles = new File(assets.getSubtitleSaveFilePath(movie, null, "eng", false, false, "srt"));
        app.await("the subtitles", subtitles::exists);
        assertArrayEquals(libraryFile("media/movie1.en.srt"), Files.readAllBytes(subtitles.toPath()));
        // The transfer report names job item 1, the only item in the job created above.
        assertTrue(server.server.getRequests().contains("POST /emby/Sync/JobItems/1/Transferred"));
        assertEquals("movie2", server.server.getOfflineActions().get(0).get("ItemId").getAsString());
        assertTrue(AppRule.offMainThread(() -> database.getAllOfflineActions(server.server.getServerId())).isEmpty());
        assertTrue(pageMessages.toString(), pageMessages.contains("if(window.LocalSync){window.LocalSync.onProgress(1,1,100.000000);}"));
        String pageGot = app.lastJs();
        // lastJs() must agree with the last message the page received.
        assertEquals(pageMessages.get(pageMessages.size() - 1), pageGot);

        server.server.cancelSyncJob(job);
        sync.startSync();
        app.runWork("EmbyAppSync-onetime");
        // After the job is cancelled, the next run removes the row and the media file, and the
        // lines below check the image and subtitles too.
        app.await("the removal", () -> item("movie1") == null && !new File(movie.LocalPath).exists());
        assertFalse(new File(image).exists());
        assertFalse(subtitles.exists());
    }

    /**
     * A Completed item for server1 built only in memory, with the given id, type and sort name on
     * its item.
     */
    private LocalItem stored(String itemId, String type, String sortName) {
        BaseItemDto dto = new BaseItemDto();
        dto.setId(itemId);
        dto.setType(type);
        dto.setSortName(sortName);
        LocalItem item = new LocalItem();
        item.setItem(dto);
        item.ItemId = itemId;
        item.ServerId = "server1";
        item.Status = SyncJobStatus.Completed;
        return item;
    }

    @Test
    public void localLibraryFollowsTheStoredItems() throws Exception {
        AppRule.offMainThread(() -> database.insertLocalItems(stored("folder1", "Folder", "a"), stored("movie9", "Movie", "b")));

        AndroidLocalDatabase.Options underEmptyFolder = new AndroidLocalDatabase.Options();
        underEmptyFolder.SearchParentId = "folder1";
        underEmptyFolder.Recursive = true;
        underEmptyFolder.Filters = new ArrayList<>();
        // A recursive query under a folder with no children must give this exact JSON: an empty
        // Items list and a count of 0.
        assertEquals("{\"Items\":[],\"TotalRecordCount\":0}", new Gson().toJson(AppRule.offMainThread(() -> database.getLocalItemsByQuery("server1", underEmptyFolder))));

        // The server renames the movie: the row read back takes the new item and is stored again.
        LocalItem movie = AppRule.offMainThread(() -> database.getLocalItem("server1", "movie9"));
        // Replaces the stored item with one whose sort name is "c"; the read after the update must
        // show it.
        movie.setItem(stored("movie9", "Movie", "c").getItem());
        AppRule.offMainThread(() -> {
            database.updateLocalItem(movie);
            return null;
        });
        assertEquals("c", AppRule.offMainThread(() -> database.getLocalItem("server1", "movie9")).getSortName());
    }

    @Test
    public void scheduledSyncRunsWhenConstraintsMet() throws Exception {
        server.server.createSyncJob("user1", AppRule.DEVICE_ID, "ep1");
        app.start();
        app.signIn(server.server.getServerId(), server.server.getUrl(), "user1", "alice-token");
        ((AppSettings) app.bridge("AppSettings")).setSyncPath(app.app().getExternalFilesDir(null).getPath());

        // Runs the periodic worker directly instead of waiting for its schedule.
        app.runWork(AppSyncWorker.TAG + "-periodic");
        app.await("the synced episode", () -> item("ep1") != null);

        LocalItem episode = item("ep1");
        assertArrayEquals(libraryFile("media/ep1.mp4"), Files.readAllBytes(new File(episode.LocalPath).toPath()));
        // The episode's path is built from the series and season folders.
        assertTrue(episode.LocalPath, episode.LocalPath.endsWith("/Test Show/Season 1/ep1.mp4"));
    }

    private WorkInfo scheduledSync() throws Exception {
        return WorkManager.getInstance(app.app()).getWorkInfosForUniqueWork(AppSyncWorker.TAG + "-periodic").get().get(0);
    }

    @Test
    public void appStartLeavesRunningScheduledSyncAlone() throws Exception {
        // Port 0 gives a free loopback port; the socket is never accepted on, so the sync worker's
        // request hangs and the work stays RUNNING until the socket closes.
        try (ServerSocket silentServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            app.start();
            app.signIn("silent", "http://127.0.0.1:" + silentServer.getLocalPort(), "user1", "alice-token");
            app.runWork(AppSyncWorker.TAG + "-periodic");
            WorkInfo running = scheduledSync();
            assertEquals(WorkInfo.State.RUNNING, running.getState());

            app.controller.pause().stop().destroy();
            app.start();

            // Same work id and still RUNNING after the restart: starting the app kept the running
            // periodic work instead of replacing it.
            assertEquals(running.getId(), scheduledSync().getId());
            assertEquals(WorkInfo.State.RUNNING, scheduledSync().getState());
        }
    }
}
