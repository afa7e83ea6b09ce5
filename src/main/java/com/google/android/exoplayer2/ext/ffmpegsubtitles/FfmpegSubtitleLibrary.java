package com.google.android.exoplayer2.ext.ffmpegsubtitles;

import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.LibraryLoader;

import java.nio.ByteBuffer;

/**
 * Configures and queries the underlying native library.
 */
public class FfmpegSubtitleLibrary {

  /**
   * Loading happens through this loader the first time isAvailable() is called, and it is shared
   * by every renderer.
   */
  private static final LibraryLoader LOADER = new LibraryLoader("ffmpeg_sub_jni") {
    @Override
    protected void loadLibrary(String name) {
      System.loadLibrary(name);
    }
  };

  /**
   * Cached once available; getVersion never calls the native method when the library failed to
   * load.
   */
  private static String version;

  /**
   * Returns whether the underlying library is available, loading it if necessary.
   */
  public static boolean isAvailable() {
    return LOADER.isAvailable();
  }

  /**
   * Returns the version of the underlying ffmpeg library if available, or null otherwise.
   */
  @Nullable
  public static String getVersion() {
    if (!isAvailable()) {
      return null;
    }
    if (version == null) {
      version = ffmpegGetVersion();
    }
    return version;
  }

  /**
   * Returns whether the underlying ffmpeg library supports the specified MIME type.
   */
  public static boolean supportsFormat(String mimeType) {
    return getCodecName(mimeType) != null;
  }

  @Nullable
  /* package */ static String getCodecName(String mimeType) {
    // These are the codec names passed to ffmpegInitialize. Any unlisted MIME type yields null, so
    // supportsFormat reports false and the renderer's first-format check fails.
    switch (mimeType) {
      case MimeTypes.APPLICATION_SUBRIP:
        return "subrip";
      case MimeTypes.APPLICATION_PGS:
        return "pgssub";
      case MimeTypes.APPLICATION_VOBSUB:
        return "dvdsub";
      case "application/smil":
        return "sami";
      default:
        return null;
    }
  }


  /**
   * Initializes a new decoder context.
   */
  public static native long ffmpegInitialize(
      String codecName, @Nullable byte[] extraData, int screenWidth, int screenHeight);

  public static native void ffmpegOutputReset(long context);
  public static native void ffmpegDecodeFile(long context, String path, long position, long offsetUs);
  public static native void ffmpegClearSurface(long context);
  public static native void ffmpegAddDefaultStyles(long context, int fontSize, int foregroundColor, int backgroundColor, int edgeId, String defaultFont, int positionBottom);


  /**
   * Decodes the first {@code length} bytes of the specified {@code buffer}.
   * @param context      Decoder context, received from {@link #ffmpegInitialize(String,
   *                     byte[], int, int)}.
   * @param buffer       The data to decode.
   * @param length       The size of the subtitle
   * @param timeUs       Container-supplied presentation timestamp
   */
  public static native void ffmpegDecodeStream(long context, ByteBuffer buffer, int length, long timeUs);

  /**
   * Releases the decoder context.
   */
  public static native void ffmpegRelease(long context);


  /**
   * Sets the {@code surface} to which output will be rendered.
   *
   * @param surface The surface.
   */
  public static native int ffmpegSetSurface(long context, @Nullable Surface surface);

  /**
   * The renderer treats a result of -1 as a cue to apply the surface again.
   */
  public static native int ffmpegRenderFrame(long context, long positionUs);

  public static native void ffmpegReset(long context);

  /**
   * When this returns false, the renderer reads no input for that position.
   */
  public static native boolean ffmpegAcceptsPackets(long context, long positionUs);


  private static native String ffmpegGetVersion();
}
