/*
 * Extends media3's DefaultRenderersFactory with the app's libass and FFmpeg subtitle renderers,
 * and optionally a stereo down-mix audio sink. createRenderers builds the subtitle renderers from
 * the screen size and settings, then calls the base class, which calls buildTextRenderers, which
 * puts them ahead of media3's text renderer. Settings from the chained setters must be in place
 * before createRenderers runs, since they are read only there. When libass is present, video
 * events also reach it through VideoEventForwarder so it can follow the video size.
 */
package es.prilevel.tv.media.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.media3.common.Format;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.google.android.exoplayer2.ext.ffmpegsubtitles.FfmpegSubtitleLibrary;
import com.google.android.exoplayer2.ext.ffmpegsubtitles.FfmpegSubtitleRenderer;
import com.google.android.exoplayer2.ext.libass.LibassLibrary;
import com.google.android.exoplayer2.ext.libass.LibassRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * media3's renderers plus the app's libass and FFmpeg subtitle renderers, each added only when its
 * native library loads. The subtitle renderers get the screen size, media3's default caption style,
 * the subtitle font and the MIME types to prefer.
 */
public class ExtendedRenderersFactory extends DefaultRenderersFactory {

    private final Context context;
    /**
     * Filled in createRenderers and read in buildTextRenderers, which the base class calls from
     * inside createRenderers.
     */
    private final ArrayList<Renderer> subtitleRenderers = new ArrayList<>();
    /**
     * Passed unchanged to both subtitle renderers; empty unless set.
     */
    private List<String> preferredExtensionRendererMimeTypes = new ArrayList<>();
    /**
     * When false, buildAudioSink keeps media3's own sink.
     */
    private boolean forceStereoAudioOutput;
    // media3 1.8.0 turns offload on through the track selector's AudioOffloadPreferences, not
    // through the renderers, so this is only kept.
    private boolean enableAudioOffload;
    /**
     * Passed as is to both subtitle renderers; null unless set.
     */
    private String defaultFontFilePath;

    public ExtendedRenderersFactory(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Each setter returns this so they can be chained; the value is read at the next
     * createRenderers.
     */
    public ExtendedRenderersFactory setPreferredExtensionRendererMimeTypes(List<String> mimeTypes) {
        this.preferredExtensionRendererMimeTypes = mimeTypes;
        return this;
    }

    public ExtendedRenderersFactory setForceStereoAudioOutput(boolean forceStereoAudioOutput) {
        this.forceStereoAudioOutput = forceStereoAudioOutput;
        return this;
    }

    public ExtendedRenderersFactory setEnableAudioOffload(boolean enableAudioOffload) {
        this.enableAudioOffload = enableAudioOffload;
        return this;
    }

    public ExtendedRenderersFactory setDefaultFontFilePath(String defaultFontFilePath) {
        this.defaultFontFilePath = defaultFontFilePath;
        return this;
    }

    @Override
    public Renderer[] createRenderers(
            Handler eventHandler,
            VideoRendererEventListener videoRendererEventListener,
            AudioRendererEventListener audioRendererEventListener,
            TextOutput textRendererOutput,
            MetadataOutput metadataRendererOutput) {
        // Cleared so a second call, for another player, doesn't also hand over the renderers built
        // for the first.
        subtitleRenderers.clear();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // media3's fractions of the screen height: with 1080 pixels, 0.0533 gives a font size of
        // 57.6, rounded to 58, and 0.08 gives a bottom position of 86.4, rounded to 86.
        int fontSize = Math.round(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * metrics.heightPixels);
        // Only the FFmpeg renderer takes the bottom position.
        int positionBottom = Math.round(SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION * metrics.heightPixels);
        CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;

        // Each native renderer is added only when its library loaded; libass goes first, so it
        // stands ahead of the FFmpeg renderer.
        if (LibassLibrary.isAvailable()) {
            LibassRenderer libassRenderer = new LibassRenderer(metrics.widthPixels, metrics.heightPixels, fontSize,
                    style.foregroundColor, style.backgroundColor, style.edgeType, defaultFontFilePath,
                    preferredExtensionRendererMimeTypes);
            subtitleRenderers.add(libassRenderer);
            // libass sizes its output from the video, so it hears the video renderers' events too.
            videoRendererEventListener = new VideoEventForwarder(videoRendererEventListener, libassRenderer);
        }

        if (FfmpegSubtitleLibrary.isAvailable()) {
            subtitleRenderers.add(new FfmpegSubtitleRenderer(metrics.widthPixels, metrics.heightPixels, fontSize,
                    style.foregroundColor, style.backgroundColor, style.edgeType, positionBottom, defaultFontFilePath,
                    preferredExtensionRendererMimeTypes));
        }

        // The base class builds every renderer here, passing through buildTextRenderers while
        // subtitleRenderers is filled.
        return super.createRenderers(eventHandler, videoRendererEventListener, audioRendererEventListener,
                textRendererOutput, metadataRendererOutput);
    }

    @Override
    protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper,
                                      int extensionRendererMode, ArrayList<Renderer> out) {
        // Ahead of media3's text renderer, so a track both handle goes to the app's renderer.
        out.addAll(subtitleRenderers);
        // media3's text renderer is appended after the app's renderers.
        super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out);
        // External subtitle files reach the player whole, as single samples, which media3's text
        // renderer decodes only with its legacy decoding on.
        for (Renderer renderer : out) {
            // out holds the renderers built before the text ones too, so only TextRenderer
            // instances are changed.
            if (renderer instanceof TextRenderer) {
                ((TextRenderer) renderer).experimentalSetLegacyDecodingEnabled(true);
            }
        }
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                       boolean enableAudioTrackPlaybackParams) {
        // Without forced stereo, media3's sink with its own audio processing is kept.
        if (!forceStereoAudioOutput) {
            return super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams);
        }

        // Mixes one to six channels down to two; seven and eight, for which media3 has no down-mix,
        // pass as they are.
        ChannelMixingAudioProcessor stereoMixer = new ChannelMixingAudioProcessor();
        // Example: six channels (5.1) get a constant-power 6-to-2 matrix; eight channels get an
        // 8-by-8 matrix, which leaves them unchanged.
        for (int channelCount = 1; channelCount <= 8; channelCount++) {
            stereoMixer.putChannelMixingMatrix(channelCount <= 6
                    ? ChannelMixingMatrix.createForConstantPower(channelCount, 2)
                    : ChannelMixingMatrix.create(channelCount, channelCount));
        }

        // The sink is built anew, so only float output, playback parameters and the mixer come
        // from here; everything else keeps the builder's defaults.
        return new DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(new AudioProcessor[] {stereoMixer})
                .build();
    }

    /**
     * Hands every video event to the player's listener, and the video size also to the second one.
     */
    private static final class VideoEventForwarder implements VideoRendererEventListener {

        /**
         * Receives every event.
         */
        private final VideoRendererEventListener listener;
        /**
         * Receives only video size changes; here it is the libass renderer.
         */
        private final VideoRendererEventListener sizeListener;

        VideoEventForwarder(VideoRendererEventListener listener, VideoRendererEventListener sizeListener) {
            this.listener = listener;
            this.sizeListener = sizeListener;
        }

        @Override
        public void onVideoEnabled(DecoderCounters counters) {
            // Every event other than the size change goes to the player's listener alone.
            listener.onVideoEnabled(counters);
        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            listener.onVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }

        @Override
        public void onVideoInputFormatChanged(Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
            listener.onVideoInputFormatChanged(format, decoderReuseEvaluation);
        }

        @Override
        public void onDroppedFrames(int count, long elapsedMs) {
            listener.onDroppedFrames(count, elapsedMs);
        }

        @Override
        public void onVideoFrameProcessingOffset(long totalProcessingOffsetUs, int frameCount) {
            listener.onVideoFrameProcessingOffset(totalProcessingOffsetUs, frameCount);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            listener.onVideoSizeChanged(videoSize);
            // The player's listener hears the size first, then the second listener.
            sizeListener.onVideoSizeChanged(videoSize);
        }

        @Override
        public void onRenderedFirstFrame(Object output, long renderTimeMs) {
            listener.onRenderedFirstFrame(output, renderTimeMs);
        }

        @Override
        public void onVideoDecoderReleased(String decoderName) {
            listener.onVideoDecoderReleased(decoderName);
        }

        @Override
        public void onVideoDisabled(DecoderCounters counters) {
            listener.onVideoDisabled(counters);
        }

        @Override
        public void onVideoCodecError(Exception videoCodecError) {
            listener.onVideoCodecError(videoCodecError);
        }
    }
}
