/*
 * Extends media3's EventLogger so that its debug and error lines go to the app's ILogger instead
 * of the Android log. When the tracks change it also writes one line for each renderer from the
 * track selector's mapped track info: the renderer's name, whether the selector's parameters
 * disable it, and each track mapped to it with its support level.
 */
package es.prilevel.tv.media.exoplayer;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.util.EventLogger;

import es.prilevel.tv.model.logging.ILogger;

/**
 * media3's event log written to the app's logger, with the renderer each track was mapped to.
 */
public class ExoEventLogger extends EventLogger {

    private final DefaultTrackSelector trackSelector;
    private final ExoPlayer player;
    private final ILogger logger;

    public ExoEventLogger(DefaultTrackSelector trackSelector, ExoPlayer player, ILogger logger) {
        // Tag given to media3's EventLogger for its own lines.
        super("ExoEventLogger");
        this.trackSelector = trackSelector;
        this.player = player;
        this.logger = logger;
    }

    @Override
    public void onTracksChanged(EventTime eventTime, Tracks tracks) {
        // Called first, so media3's own track lines come before the renderer lines.
        super.onTracksChanged(eventTime, tracks);

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        // Null until the selector has mapped tracks; then only media3's lines are written.
        if (mappedTrackInfo == null) {
            return;
        }

        // One line per renderer, with its tracks and how well it supports each, so it shows which
        // renderer got a track and which renderers the retry rules have turned off.
        for (int rendererIndex = 0; rendererIndex < player.getRendererCount(); rendererIndex++) {
            StringBuilder trackList = new StringBuilder();
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                for (int trackIndex = 0; trackIndex < trackGroups.get(groupIndex).length; trackIndex++) {
                    Format format = trackGroups.get(groupIndex).getFormat(trackIndex);
                    // Each track is written as [format, support], for example [..., YES] when the
                    // renderer can play it.
                    trackList.append(" [").append(Format.toLogString(format)).append(", ")
                            .append(Util.getFormatSupportString(mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex)))
                            .append(']');
                }
            }
            logger.Info("ExoPlayer renderer %s %s%s:%s", rendererIndex, player.getRenderer(rendererIndex).getName(),
                    trackSelector.getParameters().getRendererDisabled(rendererIndex) ? " (disabled)" : "",
                    trackList.length() > 0 ? trackList.toString() : " no tracks");
        }
    }

    @Override
    protected void logd(String msg) {
        // logd and loge are where media3's EventLogger writes its lines; here they go to the app's
        // logger.
        logger.Debug(msg);
    }

    @Override
    protected void loge(String msg) {
        logger.Error(msg);
    }
}
