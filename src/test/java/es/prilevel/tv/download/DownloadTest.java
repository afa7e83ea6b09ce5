package es.prilevel.tv.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.ServerRule;
import es.prilevel.tv.download.exo.ExoDownloadManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule server = new ServerRule();

    private List<String> notificationTitles() {
        NotificationManager manager = (NotificationManager) app.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return titles;
    }

    @Test
    public void pageDownloadsToTargetAndFailsOnRefusal() throws Exception {
        File otherFile = new File(app.app().getFilesDir(), "subtitle-font.ttf");
        Files.write(otherFile.toPath(), new byte[]{1, 2, 3});
        app.start();
        ExoDownloadManager downloads = app.bridge("ExoDownloadManager");
        File target = new File(app.app().getExternalFilesDir(null), "Test Pattern/movie1.mp4");

        downloads.queueDownload(server.server.getUrl() + "/emby/Items/movie1/Download?api_key=alice-token", target.getPath(), "Test Pattern", true, "");
        app.await("download to complete", () -> notificationTitles().contains("Download completed: Test Pattern"));

        assertArrayEquals(Files.readAllBytes(new File("stubs/server/library/media/movie1.mp4").toPath()), Files.readAllBytes(target.toPath()));
        assertTrue(otherFile.exists());

        File refused = new File(app.app().getExternalFilesDir(null), "missing.mp4");
        downloads.queueDownload(server.server.getUrl() + "/emby/Items/nothing/Download?api_key=alice-token", refused.getPath(), "Missing", true, "");
        // The server's refusal is retried for a while (media3's default) before the download fails.
        app.await("the refused download to run", () -> downloads.getCurrentDownloads().size() == 1 && notificationTitles().contains("Downloading 1 item: null"));
        assertEquals(refused.getPath(), downloads.getCurrentDownloads().get(0).getLocalFilename());
        app.await("the refused download to fail and go", () -> notificationTitles().contains("Download failed: Missing") && downloads.getCurrentDownloads().isEmpty());
        assertFalse(refused.exists());
    }
}
