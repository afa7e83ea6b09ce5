/*
 * Connects a MediaBrowserCompat to MediaService and turns each asynchronous connect, browse or
 * search into a blocking call. Each call stores the callback's answer in an AtomicReference, and
 * waitFor pumps the main looper until that reference is set. The constructor therefore finishes
 * connecting before children or search can be used. titles and find read the item lists those
 * calls return.
 */
package es.prilevel.tv.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * A media browser connected to MediaService as another app (Android Auto, say) connects, and the
 * wait for what the service answers from the server and the player.
 */
public class MediaClient {
    public final MediaBrowserCompat browser;

    public MediaClient(Context context) {
        // Stays null until a callback runs. Success and failure both end the wait, and a failed
        // connection is left as false without raising an error here.
        final AtomicReference<Boolean> connected = new AtomicReference<>();
        browser = new MediaBrowserCompat(context, new ComponentName(context, MediaService.class), new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected.set(true);
            }

            @Override
            public void onConnectionFailed() {
                connected.set(false);
            }
        }, null);
        // The connection callbacks arrive on the main looper, which only waitFor advances.
        browser.connect();
        waitFor(() -> connected.get() != null);
    }

    public List<MediaBrowserCompat.MediaItem> children(String parentId) {
        final AtomicReference<List<MediaBrowserCompat.MediaItem>> children = new AtomicReference<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                children.set(items);
            }
        });
        waitFor(() -> children.get() != null);
        // Unsubscribing after the first answer means a later call for the same id starts a fresh
        // subscription.
        browser.unsubscribe(parentId);
        return children.get();
    }

    public List<MediaBrowserCompat.MediaItem> search(String query, Bundle extras) {
        final AtomicReference<List<MediaBrowserCompat.MediaItem>> results = new AtomicReference<>();
        browser.search(query, extras, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String q, Bundle e, List<MediaBrowserCompat.MediaItem> items) {
                results.set(items);
            }

            @Override
            public void onError(String q, Bundle e) {
                // An error yields an empty list, so the wait ends and the caller sees no results
                // instead of a timeout.
                results.set(new ArrayList<>());
            }
        });
        waitFor(() -> results.get() != null);
        return results.get();
    }

    public static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            // A missing title becomes the string "null" through String.valueOf.
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    public static MediaBrowserCompat.MediaItem find(List<MediaBrowserCompat.MediaItem> items, String title) {
        for (MediaBrowserCompat.MediaItem item : items) {
            // contentEquals compares the title's characters whatever CharSequence type it is; a
            // null title here throws.
            if (title.contentEquals(item.getDescription().getTitle())) {
                return item;
            }
        }
        // The failure message lists the titles that were present, so a wrong name shows what was
        // there to pick.
        throw new AssertionError(title + " not in " + titles(items));
    }

    /**
     * Runs the main thread, where the player and the session live, in 10 ms steps of the clock,
     * while the server and the player's own thread answer.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The 20-second limit runs on the wall clock, not on the looper clock that idleFor moves.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The short real sleep gives the server's and the player's own threads time to run
                // between looper steps.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so one met on the last step still
        // passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
