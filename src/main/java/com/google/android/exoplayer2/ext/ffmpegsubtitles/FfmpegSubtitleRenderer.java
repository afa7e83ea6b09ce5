/*
 * Renders subtitle tracks by handing their data to a native FFmpeg decoder that draws onto a
 * Surface. The render method pulls from the sample stream: the first format read creates the
 * native context with a codec name, extra data and default styles, and later samples go to
 * ffmpegDecodeStream, with PGS and VobSub samples inflated first when compressed. A format whose
 * id is an http or https URL or an existing local file is instead decoded by path through
 * ffmpegDecodeFile after a single read. The shared state is nativeContext (0 means no decoder),
 * hasDecodedContent and the surface, which is passed to the native side whenever a context exists.
 * onDisabled releases the context, and the next format read creates a new one.
 */
package com.google.android.exoplayer2.ext.ffmpegsubtitles;

import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.Inflater;

/**
 * A renderer that uses FFmpeg for decoding subtitles.
 */
public class FfmpegSubtitleRenderer extends BaseRenderer {

  /**
   * Compared with the first non-zero byte of image-based samples in maybeInflateData to decide
   * whether they are inflated.
   */
  private static final byte INFLATE_HEADER = 0x78;
  private static final String TAG = "FfmpegSubtitleRenderer";

  private final FormatHolder formatHolder;
  private final DecoderInputBuffer inputBuffer;
  private final int screenWidth;
  private final int screenHeight;
  private final int fontSize;
  private final int foregroundColor;
  private final int backgroundColor;
  private final int edgeType;
  private final int positionBottom;
  private final String defaultFontPath;
  /**
   * Not final because handleMessage can replace it; supportsFormat reads it to choose between full
   * and plain handled support.
   */
  private List<String> preferredMimeTypes;

  /**
   * Holds a copy of an image sample, which Util.inflate decompresses into inflatedBuffer; the
   * Inflater is created on the first compressed sample and then reused.
   */
  private final ParsableByteArray buffer;
  private final ParsableByteArray inflatedBuffer;
  @Nullable private Inflater inflater;

  /**
   * Subtracted from playback positions and sample times so the native side works in
   * stream-relative time.
   */
  private long streamOffsetUs;
  private @Nullable Format inputFormat;
  private boolean inputStreamEnded;
  private @Nullable Surface surface;

  /**
   * Set by ffmpegInitialize in onInputFormatChanged and reset to 0 in onDisabled; 0 means no
   * native decoder exists yet.
   */
  private long nativeContext;

  /**
   * Becomes true once data has been handed to the decoder; it gates ffmpegRenderFrame in render
   * and whether resetDecoder calls ffmpegReset.
   */
  private boolean hasDecodedContent;

  /**
   * @param screenWidth          The initial width of the output.
   * @param screenHeight         The initial height of the output.
   * @param fontSize             The default font size.
   * @param foregroundColor      The initial foreground color.
   * @param backgroundColor      The initial background color.
   * @param edgeType             The initial edge rendering type.
   * @param positionBottom       The initial position, from the bottom.
   * @param defaultFontPath      The default font to use.
   * @param preferredMimeTypes   The mime types to prefer.
   */
  public FfmpegSubtitleRenderer(
      int screenWidth,
      int screenHeight,
      int fontSize,
      int foregroundColor,
      int backgroundColor,
      int edgeType,
      int positionBottom,
      String defaultFontPath,
      List<String> preferredMimeTypes) {
    super(C.TRACK_TYPE_TEXT);
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.fontSize = fontSize;
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.edgeType = edgeType;
    this.positionBottom = positionBottom;
    this.preferredMimeTypes = preferredMimeTypes;
    this.defaultFontPath = defaultFontPath;

    formatHolder = new FormatHolder();
    // Direct mode gives the native decode call a direct ByteBuffer.
    inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
    buffer = new ParsableByteArray();
    inflatedBuffer = new ParsableByteArray();

     Log.i(TAG, "FFmpeg version: " + FfmpegSubtitleLibrary.getVersion());
  }

  /**
   * Does something only when both a context and a surface exist; seeks and stream changes call it
   * so earlier subtitles are not left on screen.
   */
  private void clearOutput() {
    if (nativeContext != 0 && surface != null) {
      FfmpegSubtitleLibrary.ffmpegClearSurface(nativeContext);
    }
  }

  /**
   * SSA takes its extra data from the second initialization entry, so an SSA format with only one
   * entry gets null; empty initialization data gives null for every type.
   */
  @Nullable
  private byte[] getExtraData(String mimeType, List<byte[]> initializationData) {
    if (initializationData.isEmpty()) {
      return null;
    }
    switch (mimeType) {
      case "application/smil":
      case MimeTypes.APPLICATION_SUBRIP:
      case MimeTypes.APPLICATION_PGS:
      case MimeTypes.APPLICATION_VOBSUB:
        return initializationData.get(0);
      case MimeTypes.TEXT_SSA:
        return (initializationData.size() > 1) ? initializationData.get(1) : null;
      default:
        return null;
    }
  }

  private boolean isExternalFormat(Format format) {
    if (TextUtils.isEmpty(format.id)) {
      return false;
    }
    return format.id != null &&
            (format.id.startsWith("http://")
                    || format.id.startsWith("https://")
                    || (new File(format.id)).exists());
  }

  /**
   * These two types are bitmap subtitles and the only ones routed through maybeInflateData in
   * render.
   */
  private boolean isImageBasedSub(Format format) {
    return MimeTypes.APPLICATION_VOBSUB.equals(format.sampleMimeType)
            || MimeTypes.APPLICATION_PGS.equals(format.sampleMimeType);
  }

  /**
   * Returns true only when inflation succeeds, leaving buffer pointing at the inflated bytes; for
   * example 00 00 78 … skips two zeros and then inflates. Any other first byte, or a failed
   * inflate, returns false with the skipped zeros already consumed.
   */
  private boolean maybeInflateData(ParsableByteArray buffer) {
    while (buffer.bytesLeft() > 0) {
      int firstByte = buffer.peekUnsignedByte();
      if (firstByte == INFLATE_HEADER) {
        // The input is compressed. Set up the buffer and create the inflater as necessary.
        // The limit stays at the end of the data; skipped zero bytes moved only the position.
        int length = buffer.limit();
        buffer.setLimit(length);
        if (inflater == null) {
          inflater = new Inflater();
        }
        if (Util.inflate(buffer, inflatedBuffer, inflater)) {
          buffer.reset(inflatedBuffer.getData(), inflatedBuffer.limit());
          return true;
        }
        break;
      } else if (firstByte == 0) {
        // Skip leading null bytes.
        buffer.readUnsignedByte();
      } else {
        // Input only contains uncompressed and null suffixed data.
        break;
      }
    }

    return false;
  }

  @SuppressWarnings({"ConstantConditions", "ProtectedMemberInFinalClass"})
  private void onInputFormatChanged(Format format) {
    inputFormat = format;

    // The first format fixes the codec; checkNotNull throws when the MIME type has no codec name.
    // Later formats only reset the decoder and keep that codec.
    if (nativeContext == 0) {
      String name = Assertions.checkNotNull(
              FfmpegSubtitleLibrary.getCodecName(Assertions.checkNotNull(format.sampleMimeType)));
      nativeContext =
              FfmpegSubtitleLibrary.ffmpegInitialize(
                      name,
                      getExtraData(format.sampleMimeType, format.initializationData),
                      screenWidth,
                      screenHeight);
      FfmpegSubtitleLibrary.ffmpegAddDefaultStyles(
              nativeContext, fontSize, foregroundColor, backgroundColor, edgeType, defaultFontPath, positionBottom);
      onOutputChanged();
      return;
    }

    resetDecoder(format);
  }

  /**
   * The status returned by ffmpegSetSurface is ignored.
   */
  private void onOutputChanged() {
    Surface surface = this.surface;
    if (nativeContext != 0 && surface != null) {
      FfmpegSubtitleLibrary.ffmpegSetSurface(nativeContext, surface);
    }
  }

  private void onOutputRemoved() {

  }

  /**
   * Reached from setOutputSurface when the same non-null surface is set again.
   */
  private void onOutputReset() {
    if (nativeContext != 0) {
      FfmpegSubtitleLibrary.ffmpegOutputReset(nativeContext);
    }
  }

  /**
   * Acts only after something was decoded; clearing inputBuffer drops any sample already read but
   * not yet decoded.
   */
  private void resetDecoder(@Nullable Format format) {
    if (nativeContext != 0 && hasDecodedContent) {
      FfmpegSubtitleLibrary.ffmpegReset(nativeContext);
      hasDecodedContent = false;
      inputBuffer.clear();
    }
  }

  @Override
  public String getName() {
    return TAG;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void handleMessage(int messageType, @Nullable Object message) throws ExoPlaybackException {
    // The payload of MSG_SET_VIDEO_OUTPUT is cast to a Surface and may be null.
    if (messageType == MSG_SET_VIDEO_OUTPUT) {
      setOutputSurface((Surface) message);
    } else if (messageType == 9998) {
      // Custom message carrying the list of preferred MIME types.
      if (message != null) {
        preferredMimeTypes = (List<String>) message;
      }
    } else {
      super.handleMessage(messageType, message);
    }
  }

  @Override
  public boolean isEnded() {
    // External files count as ended after their single read, so isEnded can be true while
    // subtitles are still being drawn.
    return inputStreamEnded;
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onDisabled() {
    // Reset before release; zeroing the handle makes the next format read create a new context.
    if (nativeContext != 0) {
      resetDecoder(null);
      FfmpegSubtitleLibrary.ffmpegRelease(nativeContext);
      nativeContext = 0;
    }
  }

  @Override
  protected void onEnabled(boolean joining, boolean mayRenderStartOfStream)
      throws ExoPlaybackException {
    super.onEnabled(joining, mayRenderStartOfStream);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onPositionReset(long positionUs, boolean joining) {
    // A seek clears the screen, resets the native state and allows reading again.
    clearOutput();
    resetDecoder(inputFormat);
    inputStreamEnded = false;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs,
      MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
    clearOutput();
    // With no format, the next read in render uses FLAG_REQUIRE_FORMAT, so onInputFormatChanged
    // runs for the new stream.
    inputFormat = null;
    inputStreamEnded = false;
    this.streamOffsetUs = offsetUs;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void render(long positionUs, long elapsedRealtimeUs) {
    // For example, positionUs 10,000,000 with offset 1,000,000 gives renderTimeUs 9,000,000.
    long renderTimeUs = positionUs - streamOffsetUs;

    // The current time is drawn before any new input is read; a result of -1 hands the current
    // surface to the native side again.
    if (hasDecodedContent) {
      int frameResult = FfmpegSubtitleLibrary.ffmpegRenderFrame(nativeContext, renderTimeUs);
      if (frameResult == -1) {
        onOutputChanged();
      }
    }

    if (inputFormat != null) {
      // When the native side declines packets for this time, nothing is read this call.
      if (!FfmpegSubtitleLibrary.ffmpegAcceptsPackets(nativeContext, renderTimeUs)) {
        return;
      }

      // After the single read, every later call that passes the check above decodes the file again
      // with the current time and the time of the buffer that was read.
      if (isExternalFormat(inputFormat)) {
        if (!inputStreamEnded) {
          if (readSource(formatHolder, inputBuffer, 0) != C.RESULT_BUFFER_READ) {
            return;
          }
          inputStreamEnded = true;
        }
        long eventTimeUs = inputBuffer.timeUs - streamOffsetUs;
        FfmpegSubtitleLibrary.ffmpegDecodeFile(
                nativeContext,
                inputFormat.id,
                renderTimeUs,
                eventTimeUs);
        hasDecodedContent = true;
        return;
      }
    }

    if (!inputStreamEnded) {
      @SampleStream.ReadFlags
      int readFlags = inputFormat == null ? SampleStream.FLAG_REQUIRE_FORMAT : 0;

      @SuppressWarnings("UndefinedEquals")
      @SampleStream.ReadDataResult
      int result = readSource(formatHolder, inputBuffer, readFlags);
      switch (result) {
        case C.RESULT_FORMAT_READ:
          onInputFormatChanged(formatHolder.format);
          return;
        case C.RESULT_BUFFER_READ:
          // Times become stream-relative before the end-of-stream check.
          inputBuffer.timeUs -= streamOffsetUs;
          if (inputBuffer.isEndOfStream()) {
            inputStreamEnded = true;
            return;
          }
          inputBuffer.flip();
          break;
        case C.RESULT_NOTHING_READ:
        default:
          return;
      }

      // Returns without decoding when there is no data or no native decoder yet.
      if (inputBuffer.data == null || nativeContext == 0) {
        return;
      }

      ByteBuffer subtitleData = Util.castNonNull(inputBuffer.data);
      // After flip the limit is the sample's length in bytes.
      int sampleLength = subtitleData.limit();
      if (sampleLength > 0) {
        // The time is read before the inflate path clears inputBuffer.
        long eventTimeUs = inputBuffer.timeUs;

        if (isImageBasedSub(inputFormat)) {
          // The input buffer is direct, so its bytes are copied out: it has no backing array.
          byte[] sampleBytes = new byte[sampleLength];
          subtitleData.duplicate().get(sampleBytes);
          buffer.reset(sampleBytes, sampleLength);
          // Inflated bytes are written back into inputBuffer so the native call still gets the
          // direct buffer and the new length.
          if (maybeInflateData(buffer)) {
            inputBuffer.clear();
            inputBuffer.ensureSpaceForWrite(buffer.limit());
            inputBuffer.data.put(buffer.getData(), 0, buffer.limit());
            inputBuffer.flip();
            subtitleData = Util.castNonNull(inputBuffer.data);
            sampleLength = subtitleData.limit();
          }
        }

        FfmpegSubtitleLibrary.ffmpegDecodeStream(
                nativeContext,
                subtitleData,
                sampleLength,
                eventTimeUs);
        hasDecodedContent = true;
      }

      // Cleared so the next read starts from an empty buffer.
      inputBuffer.clear();
    }
  }

  /**
   * A new non-null surface is attached, null goes to onOutputRemoved, and setting the same
   * non-null surface again calls onOutputReset.
   */
  protected final void setOutputSurface(@Nullable Surface surface) {
    if (this.surface != surface) {
      this.surface = surface;
      if (surface != null) {
        onOutputChanged();
      } else {
        onOutputRemoved();
      }
    } else if (surface != null) {
      onOutputReset();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public @RendererCapabilities.Capabilities int supportsFormat(Format format) {
    // Checks run in order: library availability, text type, known codec, then encryption; the
    // first failure decides the result.
    if (!FfmpegSubtitleLibrary.isAvailable() || !MimeTypes.isText(format.sampleMimeType)) {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    } else if (!FfmpegSubtitleLibrary.supportsFormat(format.sampleMimeType)) {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
    } else if (format.cryptoType != C.CRYPTO_TYPE_NONE){
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
    } else {
      // Preferred MIME types report full support: handled, with seamless format changes.
      return preferredMimeTypes.contains(format.sampleMimeType)
              ? RendererCapabilities.create(C.FORMAT_HANDLED, RendererCapabilities.ADAPTIVE_SEAMLESS, RendererCapabilities.TUNNELING_NOT_SUPPORTED)
              : RendererCapabilities.create(C.FORMAT_HANDLED);
    }

  }

}
