/*
 * Answers codec and playback-state questions using one shared MediaCodecList, built once when the
 * class loads. canDecode asks that list for a decoder matching a full MediaFormat. checkDecoder
 * instead scans the codec infos by MIME type and requires every given type to have some decoder.
 * getPlaybackStateString turns a PlaybackStateCompat state into its constant's name.
 */
package es.prilevel.tv.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.support.v4.media.session.PlaybackStateCompat;

public class MediaUtils {

    /**
     * REGULAR_CODECS lists codecs suitable for regular playback, leaving out tunneled and
     * secure-only ones, so every query here sees only those.
     */
    private static final MediaCodecList sMCL = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

    public static boolean canDecode(MediaFormat format) {
        return sMCL.findDecoderForFormat(format) != null;
    }

    public static boolean check(boolean condition, String message) {
        return condition;
    }

    /**
     * Passes false so that only decoders count. With no MIME types, the loop in hasCodecForMimes
     * never runs and the result is true.
     */
    public static boolean checkDecoder(String ... mimeTypes) {
        return check(hasCodecForMimes(false /* encoder */, mimeTypes), "no decoder found");
    }

    /**
     * Any state outside the listed constants gives an empty string.
     */
    public static String getPlaybackStateString(int state) {
        String stateStr = "";

        switch(state) {
            case PlaybackStateCompat.STATE_NONE:
                stateStr = "STATE_NONE";
                break;

            case PlaybackStateCompat.STATE_STOPPED:
                stateStr = "STATE_STOPPED";
                break;

            case PlaybackStateCompat.STATE_PAUSED:
                stateStr = "STATE_PAUSED";
                break;

            case PlaybackStateCompat.STATE_PLAYING:
                stateStr = "STATE_PLAYING";
                break;

            case PlaybackStateCompat.STATE_FAST_FORWARDING:
                stateStr = "STATE_FAST_FORWARDING";
                break;

            case PlaybackStateCompat.STATE_REWINDING:
                stateStr = "STATE_REWINDING";
                break;

            case PlaybackStateCompat.STATE_BUFFERING:
                stateStr = "STATE_BUFFERING";
                break;

            case PlaybackStateCompat.STATE_ERROR:
                stateStr = "STATE_ERROR";
                break;

            case PlaybackStateCompat.STATE_CONNECTING:
                stateStr = "STATE_CONNECTING";
                break;

            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                stateStr = "STATE_SKIPPING_TO_PREVIOUS";
                break;

            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                stateStr = "STATE_SKIPPING_TO_NEXT";
                break;

            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                stateStr = "STATE_SKIPPING_TO_QUEUE_ITEM";
                break;
        }

        return stateStr;
    }

    /**
     * Returns at the first codec of the requested kind that lists the MIME type. The comparison
     * ignores case, so "VIDEO/AVC" matches "video/avc".
     */
    private static boolean hasCodecForMime(boolean encoder, String mime) {
        for (MediaCodecInfo info: sMCL.getCodecInfos()) {
            if (encoder != info.isEncoder()) {
                continue;
            }

            for (String type: info.getSupportedTypes()) {
                if(type.equalsIgnoreCase(mime)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * All-or-nothing: stops at the first MIME type with no matching codec. Different types may be
     * served by different codecs.
     */
    private static boolean hasCodecForMimes(boolean encoder, String[] mimes) {
        for (String mime: mimes) {
            if(!hasCodecForMime(encoder, mime)) {
                return false;
            }
        }

        return true;
    }
}
