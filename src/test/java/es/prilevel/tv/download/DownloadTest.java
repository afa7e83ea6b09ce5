package es.prilevel.tv.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadProgress;
import androidx.media3.exoplayer.offline.DownloadRequest;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.ServerRule;
import es.prilevel.tv.download.exo.CustomCacheEvictor;
import es.prilevel.tv.download.exo.ExoDownloadManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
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
        // An unrelated file is written before the app starts and checked after the download, to
        // show that downloading doesn't delete other app files.
        File otherFile = new File(app.app().getFilesDir(), "subtitle-font.ttf");
        Files.write(otherFile.toPath(), new byte[]{1, 2, 3});
        app.start();
        ExoDownloadManager downloads = app.bridge("ExoDownloadManager");
        File target = new File(app.app().getExternalFilesDir(null), "Test Pattern/movie1.mp4");

        // The target is an explicit path under the external files directory, and the file must end
        // up exactly there.
        downloads.queueDownload(server.server.getUrl() + "/emby/Items/movie1/Download?api_key=alice-token", target.getPath(), "Test Pattern", true, "");
        app.await("download to complete", () -> notificationTitles().contains("Download completed: Test Pattern"));

        // The downloaded bytes must equal the library's copy of movie1.mp4.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/library/media/movie1.mp4").toPath()), Files.readAllBytes(target.toPath()));
        assertTrue(otherFile.exists());

        File refused = new File(app.app().getExternalFilesDir(null), "missing.mp4");
        downloads.queueDownload(server.server.getUrl() + "/emby/Items/nothing/Download?api_key=alice-token", refused.getPath(), "Missing", true, "");
        // The server's refusal is retried for a while (media3's default) before the download fails.
        app.await("the refused download to run", () -> downloads.getCurrentDownloads().size() == 1 && notificationTitles().contains("Downloading 1 item: null"));
        // The current download reports the page's target path as its local filename.
        assertEquals(refused.getPath(), downloads.getCurrentDownloads().get(0).getLocalFilename());
        app.await("the refused download to fail and go", () -> notificationTitles().contains("Download failed: Missing") && downloads.getCurrentDownloads().isEmpty());
        // Once the failed download is gone, no partial file is left at the target.
        assertFalse(refused.exists());
    }

    @Test
    public void downloadsPastTwoGigabytesReportTheirSizes() {
        DownloadRequest request = new DownloadRequest.Builder("big", Uri.parse("http://server/big.mkv")).setCustomCacheKey("/sdcard/big.mkv").build();
        DownloadProgress progress = new DownloadProgress();
        // 2,500,000,000 and 3,000,000,000 are both above Integer.MAX_VALUE (2,147,483,647), so the
        // asserts catch any narrowing to int on the way into ManagerDownloadInfo.
        progress.bytesDownloaded = 2_500_000_000L;
        ManagerDownloadInfo info = ManagerDownloadInfo.fromExoDownload(new Download(request, Download.STATE_DOWNLOADING, 0, 0, 3_000_000_000L, 0, 0, progress));

        assertEquals(3_000_000_000L, info.getTotalSize());
        assertEquals(2_500_000_000L, info.getBytesDownloaded());
    }

    /**
     * Creates a 40-byte file and a span that covers all of it, with the given last-touched time,
     * so eviction order depends only on touched.
     */
    private static CacheSpan span(String name, long touched) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), new byte[40]);
        return new CacheSpan(file.getPath(), 0, 40, touched, file);
    }

    @Test
    public void cacheEvictsTheSpanReadLongestAgo() throws Exception {
        // The evictor's limit is 100; the test holds three 40-byte spans, 120 in total.
        CustomCacheEvictor evictor = new CustomCacheEvictor(RuntimeEnvironment.getApplication(), 100);
        List<CacheSpan> removed = new ArrayList<>();
        // An array cell lets the proxy's handler refer to the proxy itself before it is assigned.
        Cache[] cache = new Cache[1];
        // The cache hands each span it removes back to its evictor.
        cache[0] = (Cache) Proxy.newProxyInstance(Cache.class.getClassLoader(), new Class<?>[]{Cache.class}, (proxy, method, args) -> {
            if (method.getName().equals("removeSpan")) {
                removed.add((CacheSpan) args[0]);
                evictor.onSpanRemoved(cache[0], (CacheSpan) args[0]);
            }
            return null;
        });
        CacheSpan first = span("a", 1);
        CacheSpan second = span("b", 2);
        evictor.onSpanAdded(cache[0], first);
        evictor.onSpanAdded(cache[0], second);
        // Touching a at time 3 leaves b, touched at 2, as the span read longest ago.
        evictor.onSpanTouched(cache[0], first, span("a", 3));

        // Adding c takes the total to 120 > 100. Removing b, the oldest read, brings it back to
        // 80, so only b is evicted.
        evictor.onSpanAdded(cache[0], span("c", 4));

        assertEquals(Collections.singletonList(second), removed);
    }
}
