/*
 * Robolectric test that values the page stores through the AppSettings bridge reach the code that
 * reads them after a full restart. By default both periodic works require an unmetered network;
 * turning off the two wifi-only settings must relax both to any connection. It also checks that
 * the sync path, roaming flag and camera folder list are read back by AndroidFileRepository and a
 * new AppSettings, and that removing the values clears them.
 */
package es.prilevel.tv.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.NetworkType;
import androidx.work.WorkManager;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.AppSyncWorker;
import es.prilevel.tv.CameraUploadWorker;
import es.prilevel.tv.model.logging.NullLogger;
import es.prilevel.tv.sync.data.AndroidFileRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public AppRule app = new AppRule();

    private NetworkType requiredNetwork(String uniqueName) throws Exception {
        // Reads the network constraint of the first WorkInfo under the unique name; the work must
        // already be enqueued.
        return WorkManager.getInstance(app.app()).getWorkInfosForUniqueWork(uniqueName).get().get(0).getConstraints().getRequiredNetworkType();
    }

    @Test
    public void pageSettingsReachTheirReaders() throws Exception {
        app.start();
        assertEquals(NetworkType.UNMETERED, requiredNetwork(AppSyncWorker.TAG + "-periodic"));
        assertEquals(NetworkType.UNMETERED, requiredNetwork(CameraUploadWorker.TAG + "-periodic"));
        AppSettings page = app.bridge("AppSettings");

        page.setSyncOnlyOnWifi(false);
        page.set("cameraUploadOnlyOnWifi", "false");
        page.setSyncWhenRoaming(true);
        page.setSyncPath("/storage/card/Sync");
        page.set("cameraUploadFolders", "11||22");
        // A full stop and destroy, then a new start, so the periodic work is scheduled again with
        // the new constraints.
        app.controller.pause().stop().destroy();
        app.start();

        assertEquals(NetworkType.CONNECTED, requiredNetwork(AppSyncWorker.TAG + "-periodic"));
        assertEquals(NetworkType.CONNECTED, requiredNetwork(CameraUploadWorker.TAG + "-periodic"));
        AndroidFileRepository files = new AndroidFileRepository(app.app(), new NullLogger());
        // The "##"-separated parts become folders under the sync path.
        assertEquals("/storage/card/Sync/Test Show/Season 1/ep1.mp4", files.getFullPath("Test Show##Season 1##ep1.mp4", true, false, false));
        // A separate AppSettings on the same app, so values are read back from storage rather than
        // through the page bridge.
        AppSettings settings = new AppSettings(app.app());
        assertTrue(settings.getSyncWhenRoaming());
        // "11||22" is split on "||" into two folder ids.
        assertArrayEquals(new String[]{"11", "22"}, settings.getCameraUploadFolders());

        page.remove("cameraUploadFolders");
        page.clearSyncPath();
        // With no stored value the folder list is empty rather than null.
        assertEquals(0, settings.getCameraUploadFolders().length);
        assertNull(page.getSyncPath());
    }
}
