/*
 * Stand-in for media3's FFmpeg decoder extension (media3-decoder-ffmpeg, not served): only the
 * members the app calls. It loads the extension's native library, which is not here, so it reports
 * unavailable and supports no format; the codec-name tables work without it.
 */
package androidx.media3.decoder.ffmpeg;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.LibraryLoader;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FfmpegLibrary {

    private static final LibraryLoader LOADER = new LibraryLoader("ffmpegJNI") {
        @Override
        protected void loadLibrary(String name) {
            System.loadLibrary(name);
        }
    };

    /** FFmpeg codec names and the MIME types they decode. */
    private static final Map<String, String> MIME_TYPES = new LinkedHashMap<>();
    /** FFmpeg PCM codec names and their encodings. */
    private static final Map<String, Integer> PCM_ENCODINGS = new LinkedHashMap<>();

    static {
        MIME_TYPES.put("h264", MimeTypes.VIDEO_H264);
        MIME_TYPES.put("hevc", MimeTypes.VIDEO_H265);
        MIME_TYPES.put("mpeg2video", MimeTypes.VIDEO_MPEG2);
        MIME_TYPES.put("mpeg4", MimeTypes.VIDEO_MP4V);
        MIME_TYPES.put("vc1", MimeTypes.VIDEO_VC1);
        MIME_TYPES.put("vp8", MimeTypes.VIDEO_VP8);
        MIME_TYPES.put("vp9", MimeTypes.VIDEO_VP9);
        MIME_TYPES.put("av1", MimeTypes.VIDEO_AV1);
        MIME_TYPES.put("aac", MimeTypes.AUDIO_AAC);
        MIME_TYPES.put("mp3", MimeTypes.AUDIO_MPEG);
        MIME_TYPES.put("mp2", MimeTypes.AUDIO_MPEG_L2);
        MIME_TYPES.put("ac3", MimeTypes.AUDIO_AC3);
        MIME_TYPES.put("eac3", MimeTypes.AUDIO_E_AC3);
        MIME_TYPES.put("truehd", MimeTypes.AUDIO_TRUEHD);
        MIME_TYPES.put("dts", MimeTypes.AUDIO_DTS);
        MIME_TYPES.put("vorbis", MimeTypes.AUDIO_VORBIS);
        MIME_TYPES.put("opus", MimeTypes.AUDIO_OPUS);
        MIME_TYPES.put("flac", MimeTypes.AUDIO_FLAC);
        MIME_TYPES.put("alac", MimeTypes.AUDIO_ALAC);
        MIME_TYPES.put("amrnb", MimeTypes.AUDIO_AMR_NB);
        MIME_TYPES.put("amrwb", MimeTypes.AUDIO_AMR_WB);

        PCM_ENCODINGS.put("pcm_u8", C.ENCODING_PCM_8BIT);
        PCM_ENCODINGS.put("pcm_s16le", C.ENCODING_PCM_16BIT);
        PCM_ENCODINGS.put("pcm_s16be", C.ENCODING_PCM_16BIT_BIG_ENDIAN);
        PCM_ENCODINGS.put("pcm_s24le", C.ENCODING_PCM_24BIT);
        PCM_ENCODINGS.put("pcm_s32le", C.ENCODING_PCM_32BIT);
        PCM_ENCODINGS.put("pcm_f32le", C.ENCODING_PCM_FLOAT);
        for (String codecName : PCM_ENCODINGS.keySet()) {
            MIME_TYPES.put(codecName, MimeTypes.AUDIO_RAW);
        }
    }

    private FfmpegLibrary() {
    }

    /** Returns whether the native library loaded, loading it on the first call. */
    public static boolean isAvailable() {
        return LOADER.isAvailable();
    }

    /** Returns whether the native library is available and has a decoder for the format. */
    public static boolean supportsFormat(Format format) {
        return isAvailable() && getCodecName(format) != null;
    }

    /** Returns the MIME type for an FFmpeg codec name, or null when there is none. */
    @Nullable
    public static String getMimeType(@Nullable String codecName) {
        return codecName == null ? null : MIME_TYPES.get(codecName);
    }

    /** Returns the PCM encoding of an FFmpeg PCM codec name, or Format.NO_VALUE for any other. */
    public static int getPcmEncoding(@Nullable String codecName) {
        Integer encoding = codecName == null ? null : PCM_ENCODINGS.get(codecName);
        return encoding == null ? Format.NO_VALUE : encoding;
    }

    @Nullable
    private static String getCodecName(Format format) {
        if (format.sampleMimeType == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : MIME_TYPES.entrySet()) {
            if (entry.getValue().equals(format.sampleMimeType)
                    && (!MimeTypes.AUDIO_RAW.equals(format.sampleMimeType)
                    || PCM_ENCODINGS.get(entry.getKey()) == format.pcmEncoding)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
