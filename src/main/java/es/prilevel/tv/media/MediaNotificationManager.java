/*
 * Builds, shows and removes the media-style notification of MediaService's session, and moves the
 * service into and out of the foreground. A MediaControllerCompat over the service's session
 * supplies the playback state and metadata that decide the title, icons and play/pause button.
 * startNotification shows or updates it; stopNotification removes it, also when the session
 * reports that playback has stopped or gone. The started flag makes stopNotification do nothing
 * unless the notification was shown.
 */
package es.prilevel.tv.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import es.prilevel.tv.R;
import es.prilevel.tv.model.logging.ILogger;

/**
 * The media-style notification of the session's item, with previous, play/pause, next and stop.
 * Its actions reach MediaService as the commands it handles; the service is in the foreground
 * while it plays.
 */
public class MediaNotificationManager {

    /**
     * One id for startForeground, notify and cancel, so all of them act on the same notification.
     */
    static final int NOTIFICATION_ID = 412;
    /**
     * Channel the notification is posted to; it is created in the constructor on Android 8.0 and
     * later.
     */
    static final String CHANNEL_ID = "es.prilevel.tv.MEDIA_PLAYBACK";

    private final MediaService service;
    private final MediaControllerCompat controller;
    private final NotificationManagerCompat notificationManager;
    private final PendingIntent previousIntent;
    private final PendingIntent playPauseIntent;
    private final PendingIntent nextIntent;
    private final PendingIntent stopIntent;
    /**
     * True between startNotification and stopNotification.
     */
    private boolean started;

    public MediaNotificationManager(MediaService service, ILogger logger) throws RemoteException {
        this.service = service;
        // Reads the service's own session, the source of state and metadata for every build.
        controller = new MediaControllerCompat(service, service.getSessionToken());
        notificationManager = NotificationManagerCompat.from(service);

        // Distinct request codes keep the three PendingIntents apart: their intents differ only in
        // extras, which don't make intents distinct, so with one code FLAG_UPDATE_CURRENT would
        // give all three the last command.
        previousIntent = commandIntent("com.emby.prev", 100);
        playPauseIntent = commandIntent("com.emby.playpause", 101);
        nextIntent = commandIntent("com.emby.next", 102);
        // MediaService's receiver for this takes only the app's own broadcasts.
        stopIntent = PendingIntent.getBroadcast(service, 103,
                new Intent("com.emby.stop").setPackage(service.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist only from Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.media_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        }

        // One left by a service that was killed.
        notificationManager.cancel(NOTIFICATION_ID);

        // When playback stops or ends, the notification goes, even one left while paused.
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                // Paused keeps the notification; only no state, none or stopped removes it.
                if (state == null || state.getState() == PlaybackStateCompat.STATE_NONE || state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    stopNotification();
                }
            }
        });
    }

    private PendingIntent commandIntent(String command, int requestCode) {
        Intent intent = new Intent(service, MediaService.class)
                .setAction(MediaService.ACTION_CMD)
                .putExtra(MediaService.CMD_NAME, command);
        // Immutable, and an existing PendingIntent with the same code gets this intent's extras.
        return PendingIntent.getService(service, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shows or updates the notification from the session's state. While playing, or when
     * startForeground is set (the service was started as a foreground service), the service goes
     * to the foreground; when paused the notification stays and can be dismissed.
     */
    public void startNotification(boolean startForeground) {
        PlaybackStateCompat state = controller.getPlaybackState();
        // Buffering counts as playing, so the service stays in the foreground while it loads.
        boolean playing = state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING);

        Notification notification = buildNotification(controller.getMetadata(), playing);

        // Example: paused and startForeground false gives the else branch, which posts the
        // notification and detaches it from the service, so the service leaves the foreground and
        // the user can swipe it away.
        if (playing || startForeground) {
            service.startForeground(NOTIFICATION_ID, notification);
        } else {
            notificationManager.notify(NOTIFICATION_ID, notification);
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH);
        }
        // Set after either branch, so stopNotification then removes the notification.
        started = true;
    }

    public void stopNotification() {
        // Makes a repeated call, or one before any start, a no-op.
        if (!started) {
            return;
        }
        started = false;
        // Leaves the foreground and takes the notification with it; cancel also removes one that
        // was posted with notify.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private Notification buildNotification(MediaMetadataCompat metadata, boolean playing) {
        // Swiping the notification away or pressing its cancel button sends the same stop
        // broadcast as the stop action. setShowActionsInCompactView uses the order of the
        // addAction calls: 0, 1 and 2 are previous, play/pause and next, so stop shows only in the
        // expanded view.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_white)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(stopIntent)
                .addAction(R.drawable.ic_skip_previous_white_24dp, service.getString(R.string.previous), previousIntent)
                .addAction(playing ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp,
                        service.getString(playing ? R.string.pause : R.string.play), playPauseIntent)
                .addAction(R.drawable.ic_skip_next_white_24dp, service.getString(R.string.next), nextIntent)
                .addAction(R.drawable.ic_stop_white_24dp, service.getString(R.string.stop), stopIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(service.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(stopIntent));

        // Without metadata the title is the app's name and there is no text or large icon.
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setLargeIcon(description.getIconBitmap());
        } else {
            builder.setContentTitle(service.getString(R.string.app_name));
        }

        return builder.build();
    }
}
