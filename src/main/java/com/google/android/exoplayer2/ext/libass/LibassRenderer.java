/*
 * Renders SSA subtitles through a native libass context, drawing them onto a Surface. A decode
 * thread, started lazily from render, reads samples and passes them to the native decoder, while
 * render asks it for a frame at each playback position. The first format read creates the context
 * from the screen size, default font and font size, and later formats reset it. Video size changes
 * supply the source dimensions sent with the surface. The decode thread and the renderer callbacks
 * coordinate through a shared lock and flags; onDisabled stops the thread and frees the context.
 */
package com.google.android.exoplayer2.ext.libass;

import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.nio.ByteBuffer;
import java.util.List;

/** A renderer that calls into a libass decoder. */
public class LibassRenderer extends BaseRenderer implements VideoRendererEventListener {

  private static final String TAG = "LibassRenderer";

  private final int fontSize;
  private final int foregroundColor;
  private final int backgroundColor;
  private final int edgeType;
  /**
   * Monitor that guards inputFormat, decodeThreadReleased and the decoder reset; the decode thread
   * waits on it while it cannot decode and is woken by a position reset or a release.
   */
  private final Object lock;
  private final FormatHolder formatHolder;
  private final DecoderInputBuffer inputBuffer;
  /**
   * Not final because handleMessage may replace it; only supportsFormat reads it.
   */
  private List<String> preferredMimeTypes;
  private final int screenWidth;
  private final int screenHeight;
  private final String defaultFontPath;

  private Format inputFormat;
  /**
   * Source video size from onVideoSizeChanged, passed to the native side together with the
   * surface; 0 until a video size arrives.
   */
  private int srcWidth;
  private int srcHeight;
  /**
   * Set once libassDecode accepts a sample; render only draws, and resetDecoder only resets, while
   * it is true.
   */
  private boolean trackInitialized;
  /**
   * Set when the decode thread reads end of stream, which makes it wait; onPositionReset clears it
   * and wakes the thread.
   */
  private boolean inputStreamEnded;
  /**
   * Tells the decode loop to exit; set by releaseDecoderThread and cleared by render just before
   * it starts a new thread.
   */
  private boolean decodeThreadReleased;
  /**
   * Subtracted from sample timestamps and playback positions, so libass works with stream-relative
   * times.
   */
  private long streamOffsetUs;
  private long nativeContext; // May be reassigned on the decode thread.
  private @Nullable Thread decodeThread;
  private @Nullable Surface surface;

  public LibassRenderer(
      int screenWidth,
      int screenHeight,
      int fontSize,
      int foregroundColor,
      int backgroundColor,
      int edgeType,
      String defaultFontPath,
      List<String> preferredMimeTypes) {
    super(C.TRACK_TYPE_TEXT);
    this.fontSize = fontSize;
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.edgeType = edgeType;
    lock = new Object();
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.preferredMimeTypes = preferredMimeTypes;
    this.defaultFontPath = defaultFontPath;
    formatHolder = new FormatHolder();
    // Direct buffers let the native decoder read sample bytes without copying them into a Java
    // array.
    inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
  }

  // Render and input normalization methods.

  private boolean canDecode() {
    // Decode until the input stream has ended.
    return !inputStreamEnded;
  }

  /**
   * Does nothing before a format has created the context or while no surface is set.
   */
  private void clearOutput() {
    if (nativeContext != 0 && surface != null) {
      LibassLibrary.libassClearSurface(nativeContext);
    }
  }

  // Decode thread.

  private boolean decode() throws InterruptedException {
    // Wait until we're able to decode.
    synchronized (lock) {
      // The loop re-checks after every wakeup; after end of stream the thread sleeps here until
      // onPositionReset or releaseDecoderThread notifies.
      while (!decodeThreadReleased && !canDecode()) {
        lock.wait();
      }
      if (decodeThreadReleased) {
        return false;
      }
    }
    // Decode a single input event.
    decodeInternal();
    return true;
  }

  /**
   * For SSA the second initialization entry is the extra data, e.g. a list of two entries passes
   * get(1); with one entry, or for any other type, it is null.
   */
  private byte[] getExtraData(String mimeType, List<byte[]> initializationData) {
    byte[] extraData;
    switch (mimeType) {
      case MimeTypes.TEXT_SSA:
        extraData = initializationData.size() > 1 ? initializationData.get(1) : null;
        break;
      case MimeTypes.TEXT_VTT:
      default:
        extraData = null;
        break;
    }
    return extraData;
  }

  private void onInputFormatChanged(Format format) {
    synchronized (lock) {
      inputFormat = format;
    }
    // Runs inside decodeInternal's synchronized block, so the context is created or reset while
    // the lock is held.
    if (nativeContext == 0) {
      Assertions.checkNotNull(inputFormat.sampleMimeType);
      // The context is sized to the screen, not to the video; the video size is sent later with
      // the surface.
      nativeContext =
          LibassLibrary.libassInitialize(
              getExtraData(inputFormat.sampleMimeType, inputFormat.initializationData),
              screenWidth,
              screenHeight,
              defaultFontPath,
              fontSize);
      // media3 1.8.0's Format has no attachmentData (embedded fonts), so none is added.
      onOutputChanged();
    } else {
      resetDecoder(format);
    }
  }

  private void onOutputChanged() {
    if (nativeContext != 0L && surface != null) {
      LibassLibrary.libassSetSurface(nativeContext, surface, srcWidth, srcHeight);
    }
  }


  private void onOutputRemoved() {
    // no op
  }

  private void onOutputReset() {
    if (nativeContext != 0L) {
      LibassLibrary.libassOutputReset(nativeContext);
    }
  }

  /**
   * Called with null from onDisabled, so the reset then gets no extra data. When called on the
   * decode thread, releaseDecoderThread does not stop it.
   */
  private void resetDecoder(Format format) {
    // Stop the decode thread, then reset the native decoder. The reset is only done if a native
    // decoder exists and trackInitialized is true, i.e. a subtitle was decoded since the last
    // reset.
    releaseDecoderThread();
    synchronized (lock) {
      // If nothing was decoded since the last reset, both the native reset and the buffer clear
      // are skipped.
      if (nativeContext != 0L && trackInitialized) {
        byte[] extraData;
        if (format != null) {
          String mimeType = Assertions.checkNotNull(format.sampleMimeType);
          extraData = getExtraData(mimeType, format.initializationData);
        } else {
          extraData = null;
        }
        LibassLibrary.libassReset(nativeContext, extraData);
        trackInitialized = false;
        inputBuffer.clear();
      }
    }
  }

  /**
   * Decode-thread body: loops until decode returns false after a release; an interrupt while
   * waiting ends the thread with an IllegalStateException.
   */
  private void run() {
    try {
      while (decode()) {
        // Do nothing.
      }
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    Log.i(TAG, "Decoding finished");
  }

  @WorkerThread
  @SuppressWarnings("ByteBufferBackingArray")
  void decodeInternal() {
    synchronized (lock) {
      // Reading the source is skipped unless the renderer is enabled or started.
      if (getState() != Renderer.STATE_ENABLED && getState() != Renderer.STATE_STARTED) {
        return;
      }
      // Until a format is known for the current stream, the read is forced to return the format
      // first.
      int result =
          readSource(formatHolder, inputBuffer, /* readFlags= */ inputFormat == null ? SampleStream.FLAG_REQUIRE_FORMAT : 0);
      if (result == C.RESULT_FORMAT_READ) {
        onInputFormatChanged(formatHolder.format);
        return;
      }
      if (result == C.RESULT_BUFFER_READ) {
        // A buffer was read.
        inputBuffer.timeUs -= streamOffsetUs;
        if (inputBuffer.isEndOfStream()) {
          inputStreamEnded = true;
          return;
        }
        // Sets the limit to the bytes written and the position to 0, so the limit below is the
        // sample length.
        inputBuffer.flip();
      } else if (result == C.RESULT_NOTHING_READ) {
        return;
      }
    }

    // Runs outside the lock, after the read; without a context the sample is dropped.
    if (inputBuffer.data != null && nativeContext != 0L) {
      ByteBuffer buf = Util.castNonNull(inputBuffer.data);
      int length = buf.limit();
      // Empty samples are cleared without reaching the native decoder.
      if (length <= 0) {
        inputBuffer.clear();
        return;
      }
      long addSubResult = LibassLibrary.libassDecode(nativeContext, buf, length,
          Util.usToMs(inputBuffer.timeUs));
      // A result of 0 is treated as not accepted: the buffer is cleared and trackInitialized stays
      // unchanged.
      if (addSubResult == 0) {
        inputBuffer.clear();
        return;
      }
      trackInitialized = true;
      inputBuffer.clear();
    }
  }

  // BaseRenderer implementation.

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  public void handleMessage(int messageType, @Nullable Object message)
      throws ExoPlaybackException {
    // The player sends the output surface with this message.
    if (messageType == MSG_SET_VIDEO_OUTPUT) {
      setOutputSurface((Surface) message);
    } else if (messageType == 9998) {
      // Replaces the list of preferred MIME types.
      if (message != null) {
        preferredMimeTypes = (List<String>) message;
      }
    } else {
      super.handleMessage(messageType, message);
    }
  }

  @Override
  public boolean isEnded() {
    return inputStreamEnded;
  }

  @Override
  public boolean isReady() {
    // Always reports ready, so playback never waits for subtitle input.
    return true;
  }

  @Override
  protected void onDisabled() {
    // A decode thread started before any context exists is stopped too.
    releaseDecoderThread();
    // After the thread has stopped, the decoder is reset, the handle is freed and zeroed, so the
    // next format creates a fresh context.
    if (nativeContext != 0L) {
      resetDecoder(null);
      LibassLibrary.libassRelease(nativeContext);
      nativeContext = 0L;
    }
  }

  @Override
  protected void onEnabled(boolean joining, boolean mayRenderStartOfStream)
      throws ExoPlaybackException {
    super.onEnabled(joining, mayRenderStartOfStream);
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) {
    // A seek clears the drawn subtitle and re-enables decoding, waking a thread that waited after
    // end of stream; the native decoder itself is not reset here.
    clearOutput();
    inputStreamEnded = false;
    synchronized (lock) {
      lock.notify();
    }
  }

  @Override
  protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs,
      MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
    clearOutput();
    synchronized (lock) {
      // A null format makes the next read require a format, which then resets the existing
      // decoder.
      inputFormat = null;
    }
    streamOffsetUs = offsetUs;
    super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
  }

  @Override
  public int supportsFormat(Format format) {
    // Without the native library every format is unsupported.
    if (!LibassLibrary.isAvailable()) {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }
    // Only TEXT_SSA is handled; other text types get unsupported subtype, non-text types
    // unsupported type.
    if (!MimeTypes.isText(format.sampleMimeType)) {
      // Not an Ass text mime type.
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    } else if (!MimeTypes.TEXT_SSA.equals(format.sampleMimeType)) {
      // Not an Ass format we can handle.
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
    } else if (format.cryptoType != C.CRYPTO_TYPE_NONE) {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
    } else {
      // Preferred MIME types report full support: handled, with seamless format changes.
      return preferredMimeTypes.contains(format.sampleMimeType) ?
          RendererCapabilities.create(C.FORMAT_HANDLED, RendererCapabilities.ADAPTIVE_SEAMLESS, RendererCapabilities.TUNNELING_NOT_SUPPORTED) :
          RendererCapabilities.create(C.FORMAT_HANDLED);
    }
  }

  @Override
  public void onVideoSizeChanged(VideoSize videoSize) {
    // The video size is the source size the surface is configured with; the surface is sent again
    // with it.
    srcWidth = videoSize.width;
    srcHeight = videoSize.height;
    onOutputChanged();
  }

  public void releaseDecoderThread() {
    // The decode thread itself (a format change it read) goes on: it can't wait for its own end.
    if (decodeThread != null && decodeThread != Thread.currentThread()) {
      synchronized (lock) {
        decodeThreadReleased = true;
        lock.notify();
      }
      try {
        // Blocks until the decode loop returns; if interrupted, the thread reference is kept.
        decodeThread.join();
        decodeThread = null;
      } catch (InterruptedException e) {
        // Set the thread's interrupt flag and continue.
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) {
    if (trackInitialized && surface != null) {
      // Invoke libass to produce a frame at the specified position.
      long timeMs = Util.usToMs(positionUs - streamOffsetUs);
      int renderResult = LibassLibrary.libassRenderFrame(nativeContext, timeMs);
      if (renderResult == LibassLibrary.SUBTITLE_DECODER_ERROR_NO_SURFACE) {
        onOutputChanged();
      }
    }
    // Start the decode thread if necessary.
    if (decodeThread == null) {
      decodeThreadReleased = false;
      decodeThread =
          new Thread("ExoPlayer:LibassDecoder") {
            @Override
            public void run() {
              LibassRenderer.this.run();
            }
          };
      decodeThread.start();
    }
  }
  protected final void setOutputSurface(@Nullable Surface newSurface) {
    // Setting the same non-null surface again resets the native output instead of reattaching it.
    if (surface != newSurface) {
      surface = newSurface;
      if (newSurface != null) {
        onOutputChanged();
      } else {
        onOutputRemoved();
      }
    } else if (newSurface != null) {
      onOutputReset();
    }
  }
}
