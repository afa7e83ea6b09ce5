/*
 * Exposes playback controls to a WebView page through @JavascriptInterface methods. Each call
 * becomes either an Intent for MediaService, passed to activity.tryStartService, or a call on the
 * activity's MediaControllerCompat. Every intent uses the same action string and names its command
 * in the "CMD_NAME" extra, with the player id and any argument as further extras.
 * sendLocalPlaybackCommand is the main dispatcher: it matches a command name and routes it to the
 * controller or to a private helper, switching remote playback to local for the duration of the
 * command. Many methods log and swallow exceptions rather than passing them to the page, and
 * static helpers map repeat modes to and from strings.
 */
package es.prilevel.tv.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.JavascriptInterface;

import es.prilevel.tv.MainActivity;
import es.prilevel.tv.model.extensions.StringHelper;
import es.prilevel.tv.model.logging.ILogger;

public class MediaPlayerBridge {

    private final ILogger logger;
    /**
     * Host activity: the Intent context, the owner of the media controller and video manager, and
     * the holder of the local/remote playback flag that sendLocalPlaybackCommand toggles.
     */
    private final MainActivity activity;

    public MediaPlayerBridge(ILogger logger, MainActivity activity) {
        this.logger = logger;
        this.activity = activity;
    }

    /**
     * Asks MediaService to destroy the given player with the "destroyPlayer" command. Returns true
     * whether or not dispatch threw, so the page cannot detect a failure from the result.
     */
    @JavascriptInterface
    public boolean destroyVlc(String playerId) {

        logger.Info("MainActivity.destroyVlc");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "destroyPlayer");
            intent.putExtra("es.prilevel.tv.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in destroyVlc", ex);
        }

        return true;
    }

    /**
     * Toggles play and pause by sending a custom command name and the player id to MediaService,
     * rather than through the transport controls that the pause and unpause commands use.
     */
    private void playPauseMedia(String playerId) {

        logger.Info("MainActivity.playPauseMedia");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "com.emby.playpause");
            intent.putExtra("es.prilevel.tv.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in playPauseMedia", ex);
        }
    }

    /**
     * Skips forward by sending a command name and the player id to MediaService; prevTrack below
     * is the same with a different command name.
     */
    private void nextTrack(String playerId) {

        logger.Info("MainActivity.nextTrack");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "com.emby.next");
            intent.putExtra("es.prilevel.tv.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in nextTrack", ex);
        }
    }

    /**
     * Maps a PlaybackStateCompat repeat mode to the page's string. GROUP and ALL both become
     * "RepeatAll", and any unknown value becomes "RepeatNone". The round trip through
     * repeatModeStringToPlaybackState is therefore lossy: GROUP comes back as REPEAT_MODE_ALL.
     */
    public static String playbackStateRepeatModeToString(@PlaybackStateCompat.RepeatMode int repeatMode) {
        switch (repeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_NONE:
            default:
                return "RepeatNone";
            case PlaybackStateCompat.REPEAT_MODE_GROUP:
            case PlaybackStateCompat.REPEAT_MODE_ALL:
                return "RepeatAll";
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                return "RepeatOne";
        }
    }

    private void prevTrack(String playerId) {

        logger.Info("MainActivity.prevTrack");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "com.emby.prev");
            intent.putExtra("es.prilevel.tv.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in prevTrack", ex);
        }
    }

    /**
     * The index is already clamped to at least 0 by sendLocalPlaybackCommand and is sent as an int
     * "index" extra with the player id.
     */
    private void playAtIndex(String playerId, final int index) {

        logger.Info("MainActivity.playAtIndex");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "playAtIndex");
            intent.putExtra("index", index);
            intent.putExtra("es.prilevel.tv.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in playAtIndex", ex);
        }

    }

    /**
     * Inverse of the mapping above, compared case-insensitively, so "repeatone" gives
     * REPEAT_MODE_ONE. Any other text, including "RepeatNone", gives REPEAT_MODE_NONE. value must
     * not be null, because equalsIgnoreCase is called on it.
     */
    public static int repeatModeStringToPlaybackState(String value) {
        if (value.equalsIgnoreCase("RepeatAll")) {
            return PlaybackStateCompat.REPEAT_MODE_ALL;
        }
        if (value.equalsIgnoreCase("RepeatOne")) {
            return PlaybackStateCompat.REPEAT_MODE_ONE;
        }
        return PlaybackStateCompat.REPEAT_MODE_NONE;
    }

    /**
     * Sends the page's mode string unconverted as the "mode" extra;
     * repeatModeStringToPlaybackState is not applied here.
     */
    private void setRepeatMode(String playerId, String repeatMode) {

        logger.Info("MainActivity.setRepeatMode");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setRepeatMode");
            intent.putExtra("es.prilevel.tv.EXTRA_PLAYER_ID", playerId);
            intent.putExtra("mode", repeatMode);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in setRepeatMode", ex);
        }
    }

    private void setShuffle(String playerId, final boolean shuffle) {

        logger.Info("MainActivity.setShuffle");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setShuffle");
            intent.putExtra("es.prilevel.tv.EXTRA_PLAYER_ID", playerId);
            intent.putExtra("shuffle", shuffle);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in setShuffle", ex);
        }
    }

    /**
     * The rate arrives already parsed from text and is sent as a float "rate" extra.
     */
    private void setPlaybackRate(String playerId, final float rate) {

        logger.Info("MainActivity.setPlaybackRate");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setPlaybackRate");
            intent.putExtra("es.prilevel.tv.EXTRA_PLAYER_ID", playerId);
            intent.putExtra("rate", rate);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in setPlaybackRate", ex);
        }

    }

    /**
     * Sends the offset as a long "offset" extra. incrementSubtitleOffset below builds an identical
     * intent except for its command name.
     */
    private void setSubtitleOffset(String playerId, final long offset) {

        logger.Info("MainActivity.setSubtitleOffset");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setSubtitleOffset");
            intent.putExtra("es.prilevel.tv.EXTRA_PLAYER_ID", playerId);
            intent.putExtra("offset", offset);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in setSubtitleOffset", ex);
        }

    }

    private void incrementSubtitleOffset(String playerId, final long offset) {

        logger.Info("MainActivity.incrementSubtitleOffset");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "incrementSubtitleOffset");
            intent.putExtra("es.prilevel.tv.EXTRA_PLAYER_ID", playerId);
            intent.putExtra("offset", offset);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in incrementSubtitleOffset", ex);
        }

    }

    /**
     * Informs MediaService of the new aspect ratio, then applies the same value directly through
     * the activity's video manager. No player id is sent. The intent goes first, so if dispatch
     * throws, the resize mode is left unchanged. Unlike setVideoBrightness, this calls the video
     * manager on the calling thread rather than through runOnUiThread.
     */
    private void setVideoAspectRatio(final String value) {

        logger.Info("MainActivity.setVideoAspectRatio");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setVideoAspectRatio");
            intent.putExtra("value", value);
            activity.tryStartService(intent);

            activity.getVideoManager().setResizeMode(value);

        } catch (Exception ex) {
            logger.ErrorException("Error in setVideoAspectRatio", ex);
        }
    }

    /**
     * JavaScript bridge calls arrive off the UI thread, so the brightness change is posted to the
     * UI thread. The value is the 0-100 percentage clamped by the caller, and any error is logged
     * there without reaching the page.
     */
    private void setVideoBrightness(final float value) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    activity.getVideoManager().setBrightness(value);

                } catch (Exception ex) {
                    logger.ErrorException("Error sending command %s to Vlc", ex);
                }
            }

        });
    }

    /**
     * Makes the session's player the local one, or a remote one the page runs (its own, or
     * "chromecast"), whose state the page then reports.
     */
    @JavascriptInterface
    public void setPlayback(boolean isLocal, String playerId) {
        // The same activity method that sendLocalPlaybackCommand calls to switch to local playback
        // temporarily.
        activity.setPlayback(isLocal, playerId);
    }

    /**
     * The state of the page's remote player: position and duration in milliseconds, volume 0-100.
     */
    @JavascriptInterface
    public void reportPlayback(String itemId, String title, String artist, String album, String imageUrl,
                               boolean isPaused, boolean canSeek, int position, int duration, int volume) {
        // This method has no try/catch, unlike the command helpers, and it uses MediaService's
        // constants instead of literal strings for the action and command name.
        Intent intent = new Intent(activity, MediaService.class);
        intent.setAction(MediaService.ACTION_CMD);
        intent.putExtra(MediaService.CMD_NAME, MediaService.ACTION_REPORT);
        intent.putExtra("itemId", itemId);
        intent.putExtra("title", title);
        intent.putExtra("artist", artist);
        intent.putExtra("album", album);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra("isPaused", isPaused);
        intent.putExtra("canSeek", canSeek);
        intent.putExtra("position", position);
        intent.putExtra("duration", duration);
        intent.putExtra("volume", volume);
        activity.tryStartService(intent);
    }

    @JavascriptInterface
    public void reportPlaybackStopped() {
        // Sends only the command name, with no other extras.
        Intent intent = new Intent(activity, MediaService.class);
        intent.setAction(MediaService.ACTION_CMD);
        intent.putExtra(MediaService.CMD_NAME, MediaService.ACTION_REPORT_REMOTE_PLAYBACK_STOPPED);
        activity.tryStartService(intent);
    }

    @JavascriptInterface
    public boolean streamAndSaveEnabled(String serverId) {
        // Builds a new StreamRecord on each call and returns its setting for the given server;
        // nothing is cached here.
        return new StreamRecord(activity, logger).getStreamRecordEnabled(serverId);
    }

    /**
     * name is matched case-insensitively against a fixed set of commands. An unknown name does
     * nothing beyond the debug log and, when playback was remote, the switch to local and back.
     * arg carries the command's value as text and is parsed per command. A parse failure, such as
     * "abc" for setvolume, is caught by the outer handler and logged with the command name.
     */
    @JavascriptInterface
    public void sendLocalPlaybackCommand(String playerId, String name, String arg) {

        // Captured before anything changes, so the finally block knows whether to switch back:
        // remote playback is made local for this one command and remote again afterwards.
        boolean switchPlayback = !activity.getIsPlaybackLocal();

        logger.Debug("Media command: %s, playerId: %s", name, playerId);

        try {

            if (switchPlayback) {
                activity.setPlayback(true, null);
            }

            if (name.equalsIgnoreCase("pause")) {
                // pause and unpause go straight to the transport controls and ignore the player
                // id. If the activity has no media controller, getMediaController returns null,
                // and the resulting exception is caught by the outer handler.
                MediaControllerCompat.getMediaController(this.activity).getTransportControls().pause();

            } else if (name.equalsIgnoreCase("unpause")) {
                MediaControllerCompat.getMediaController(this.activity).getTransportControls().play();

            } else if (name.equalsIgnoreCase("playpause")) {
                this.playPauseMedia(playerId);

            } else if (name.equalsIgnoreCase("stop")) {

                // An arg of "true", in any case, is a plain transport stop. Any other value sends
                // the custom stop action with destroyplayer "false" and the player id, the same
                // split that stop() makes on its boolean.
                if (StringHelper.EqualsIgnoreCase(arg, "true")) {
                    MediaControllerCompat.getMediaController(this.activity).getTransportControls().stop();

                } else {

                    Bundle bundle = new Bundle();
                    bundle.putString("destroyplayer", String.valueOf(false));
                    bundle.putString("es.prilevel.tv.EXTRA_PLAYER_ID", playerId);

                    MediaControllerCompat.getMediaController(this.activity).getTransportControls().sendCustomAction(
                            "com.emby.stop", bundle);
                }

            } else if (name.equalsIgnoreCase("setvolume") || name.equalsIgnoreCase("setmute")) {

                // setmute maps "true" to 0 percent and anything else to 50 percent; setvolume
                // rounds the parsed number. Example with a stream maximum of 15: setvolume "40"
                // gives 0.4 * 15 = 6, and setmute "false" gives 0.5 * 15 = 7.5, which the int cast
                // truncates to 7.
                float volume = 0;

                if (name.equalsIgnoreCase("setmute")) {
                    volume = arg.equalsIgnoreCase("true") ? 0 : 50;
                } else {
                    volume = Math.round(Float.parseFloat(arg));
                }

                logger.Info("setvolume command arg: %s", arg);

                AudioManager audio = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);

                int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                logger.Info("AudioManager.getStreamMaxVolume: %s", String.valueOf(max));

                // A non-positive maximum falls back to 100, so the percentage is then used
                // unscaled as the volume index.
                if (max <= 0) {
                    max = 100;
                }

                // volume is a percentage, scaled to the stream range and clamped to [0, max]
                float newVolume = Math.max(Math.min((volume / 100) * max, max), 0);

                logger.Info("Setting mediaController volume to %s", String.valueOf(newVolume));
                // The volume is set through the media controller; AudioManager is only read for
                // the maximum.
                MediaControllerCompat.getMediaController(this.activity).setVolumeTo((int) newVolume, 0);

            } else if (name.equalsIgnoreCase("setposition")) {

                logger.Info("Sending seek command to Vlc Service. Position: %s", arg);

                try {
                    // The position text is parsed as a float and rounded, so "1500.6" seeks to
                    // 1501. A bad number is caught by this inner handler and logged as a seek
                    // parse error rather than by the generic handler.
                    float timeFloat = Float.parseFloat(arg);
                    long timeLong = Math.round(timeFloat);

                    MediaControllerCompat.getMediaController(this.activity).getTransportControls().seekTo(timeLong);

                } catch (NumberFormatException ex) {
                    logger.ErrorException("Error parsing seek value", ex);
                }

            } else if (name.equalsIgnoreCase("setbrightness")) {

                // Clamps before rounding: "150" becomes 100 and "-5" becomes 0.
                int percentage = Math.round(Math.max(Math.min(Float.parseFloat(arg), 100), 0));

                setVideoBrightness(percentage);

            } else if (name.equalsIgnoreCase("setaspectratio")) {

                this.setVideoAspectRatio(arg);

            } else if (name.equalsIgnoreCase("nexttrack")) {
                this.nextTrack(playerId);

            } else if (name.equalsIgnoreCase("prevtrack")) {
                this.prevTrack(playerId);

            } else if (name.equalsIgnoreCase("playatindex")) {
                // Negative values are raised to 0, so "-3" plays index 0. No upper bound is
                // checked here.
                int index = Math.max(Integer.parseInt(arg), 0);
                this.playAtIndex(playerId, index);

            } else if (name.equalsIgnoreCase("setRepeatMode")) {
                this.setRepeatMode(playerId, arg);

            } else if (name.equalsIgnoreCase("setShuffle")) {
                // Only "true", in any case, enables shuffle. A null or any other text disables it,
                // because the literal is the receiver of equalsIgnoreCase.
                this.setShuffle(playerId, "true".equalsIgnoreCase(arg));

            } else if (name.equalsIgnoreCase("setPlaybackRate")) {
                // The rate accepts decimals such as "1.5", but both subtitle offsets below must be
                // whole numbers: "2.5" throws and is logged by the outer handler.
                this.setPlaybackRate(playerId, Float.parseFloat(arg));

            } else if (name.equalsIgnoreCase("setSubtitleOffset")) {
                this.setSubtitleOffset(playerId, Long.parseLong(arg));

            } else if (name.equalsIgnoreCase("incrementSubtitleOffset")) {
                this.incrementSubtitleOffset(playerId, Long.parseLong(arg));
            }

        } catch (Exception e) {
            logger.ErrorException("Error sending command %s to Vlc", e, name);
        } finally {
            // Restored whether or not the command went through.
            if (switchPlayback) {
                activity.setPlayback(false, null);
            }
        }
    }

    @JavascriptInterface
    public void volumeDown() {

        // Flags 0 moves the volume one step without showing the system volume UI. Without a
        // media controller there is nothing to change.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this.activity);
        if (controller != null) {
            controller.adjustVolume(AudioManager.ADJUST_LOWER, 0);
        }
    }

    /**
     * Raises the volume by one step, the mirror of volumeDown, with the same null-controller
     * guard.
     */
    @JavascriptInterface
    public void volumeUp() {

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this.activity);
        if (controller != null) {
            controller.adjustVolume(AudioManager.ADJUST_RAISE, 0);
        }
    }

    /**
     * Packs the request into a Bundle. If a media controller exists, the bundle goes to
     * playFromMediaId with the item id; otherwise the same bundle goes to MediaService as a
     * "playMedia" command, so both routes carry identical keys. mediaType is always "Video" here.
     */
    @JavascriptInterface
    public void playVideo(
            final String playPath,
            final boolean isLocalPlayer,
            final String itemId,
            final String item,
            final String mediaSource,
            final boolean isTranscoding,
            final long startPositionMs,
            final int videoStreamIndex,
            final int audioStreamIndex,
            final int subtitleStreamIndex,
            final String posterUrl) {

        // Called before the try, so an exception from it is not caught here and no playback is
        // requested.
        this.activity.ensureVideoManager();

        try {

            Bundle b = new Bundle();
            b.putString("path", playPath);
            b.putString("item", item);
            b.putString("itemId", itemId);
            b.putString("mediaSource", mediaSource);
            b.putString("posterUrl", posterUrl);
            b.putBoolean("isLocal", isLocalPlayer);
            b.putLong("startPositionMs", startPositionMs);
            b.putString("mediaType", "Video");
            b.putInt("videoStreamIndex", videoStreamIndex);
            b.putInt("audioStreamIndex", audioStreamIndex);
            b.putInt("subtitleStreamIndex", subtitleStreamIndex);
            b.putBoolean("isTranscoding", isTranscoding);

            MediaControllerCompat controller = MediaControllerCompat.getMediaController(this.activity);
            // controls is null when the activity has no media controller yet, and that selects the
            // intent fallback below.
            MediaControllerCompat.TransportControls controls = controller == null ? null : controller.getTransportControls();

            if (controls != null) {
                controls.playFromMediaId(itemId, b);
            } else {

                Intent intent = new Intent(this.activity, MediaService.class);
                intent.setAction("com.example.android.uamp.ACTION_CMD");
                intent.putExtra("CMD_NAME", "playMedia");
                intent.putExtras(b);
                this.activity.tryStartService(intent);
            }

        } catch (Exception e) {
            logger.ErrorException("Error starting video", e);
        }
    }

    /**
     * Unlike playVideo, this never uses the media controller and prepares no video manager. It
     * always sends a "playAudioPlaylist" command to MediaService, with mediaType "Audio" and the
     * items text passed through unparsed.
     */
    @JavascriptInterface
    public void playAudioVlc(
            final boolean isLocalPlayer,
            final String items,
            final String mediaSource,
            final int startIndex,
            final long startPositionMs,
            boolean shuffle,
            boolean fullscreen,
            int itemPageIndex) {

        try {
            Bundle b = new Bundle();
            b.putString("items", items);
            b.putString("mediaSource", mediaSource);
            b.putBoolean("isLocal", isLocalPlayer);
            b.putInt("startIndex", startIndex);
            b.putLong("startPositionMs", startPositionMs);
            b.putString("mediaType", "Audio");
            b.putBoolean("fullscreen", fullscreen);
            b.putBoolean("shuffle", shuffle);
            b.putInt("itemPageIndex", itemPageIndex);

            Intent intent = new Intent(this.activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "playAudioPlaylist");
            intent.putExtras(b);
            this.activity.tryStartService(intent);

        } catch (Exception e) {
            logger.ErrorException("Error starting audio", e);
        }
    }

    /**
     * The result is read right after the command is dispatched, so it reflects the controller
     * state at that moment. It is true only for STATE_STOPPED or STATE_NONE; no controller, or no
     * state yet, counts as STATE_NONE.
     */
    @JavascriptInterface
    public boolean stop(String playerId, boolean destroyPlayer) {

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this.activity);
        if (controller == null) {
            return true;
        }

        if (destroyPlayer) {
            // With destroyPlayer true this is a plain transport stop. Otherwise it sends the
            // custom stop action carrying destroyplayer "false" and the player id, matching the
            // stop branch in sendLocalPlaybackCommand.
            controller.getTransportControls().stop();

        } else {

            Bundle bundle = new Bundle();
            bundle.putString("destroyplayer", String.valueOf(false));
            bundle.putString("es.prilevel.tv.EXTRA_PLAYER_ID", playerId);

            controller.getTransportControls().sendCustomAction(
                    "com.emby.stop", bundle);
        }

        PlaybackStateCompat playbackState = controller.getPlaybackState();
        int state = playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState();
        return state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_NONE;
    }

    /**
     * Sends the items text and the queueNext flag to MediaService; no player id is sent, unlike
     * the per-player helpers.
     */
    @JavascriptInterface
    public void queueItems(
            final String items,
            final boolean queueNext) {

        logger.Info("MainActivity.queueItems");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "queueItems");
            intent.putExtra("items", items);
            intent.putExtra("queueNext", queueNext);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in queueItems", ex);
        }
    }

    /**
     * Both indexes are sent unchecked; no range or equality check is made here.
     */
    @JavascriptInterface
    public void movePlaylistItem(
            final int oldIndex,
            final int newIndex) {

        logger.Info("MainActivity.movePlaylistItem");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");

            intent.putExtra("CMD_NAME", "movePlaylistItem");
            intent.putExtra("oldIndex", oldIndex);
            intent.putExtra("newIndex", newIndex);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in movePlaylistItem", ex);
        }
    }

    /**
     * The index is sent as given, with no range check and no player id.
     */
    @JavascriptInterface
    public void removePlaylistItem(final int index) {

        logger.Info("MainActivity.removePlaylistItem");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "removePlaylistItem");
            intent.putExtra("index", index);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in removePlaylistItem", ex);
        }
    }

    /**
     * value is sent as the long "offsetMs" extra; its sign is not checked here.
     */
    @JavascriptInterface
    public void seekRelative(long value) {

        logger.Info("MainActivity.seekRelative");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "seekRelative");
            intent.putExtra("offsetMs", value);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in seekRelative", ex);
        }
    }

    /**
     * Only the stream index is sent, with no player id; setSubtitleStreamIndex below builds the
     * same intent under its own command name.
     */
    @JavascriptInterface
    public void setAudioStreamIndex(final int index) {

        logger.Info("MainActivity.setAudioStreamIndex");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setAudioStreamIndex");
            intent.putExtra("index", index);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in setAudioStreamIndex", ex);
        }
    }

    @JavascriptInterface
    public void setSubtitleStreamIndex(final int index) {

        logger.Info("MainActivity.setSubtitleStreamIndex");
        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setSubtitleStreamIndex");
            intent.putExtra("index", index);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in setSubtitleStreamIndex", ex);
        }
    }
}
