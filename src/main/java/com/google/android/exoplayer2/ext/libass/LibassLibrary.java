/*
 * Declares the JNI entry points of the native library "ass_renderer", loaded on demand through a
 * LibraryLoader. libassInitialize returns a native context handle that every other native method
 * takes, until libassRelease frees it.
 */
package com.google.android.exoplayer2.ext.libass;

import android.view.Surface;

import androidx.media3.common.util.LibraryLoader;

import java.nio.ByteBuffer;

/** Exposes libass methods */
public class LibassLibrary {
  /**
   * Returned by libassRenderFrame when the native side has no surface to draw into; the renderer
   * answers it by passing the surface again.
   */
  public static final int SUBTITLE_DECODER_ERROR_NO_SURFACE = -1;
  public static final int SUBTITLE_DECODER_ERROR = -99;

  /**
   * isAvailable attempts the System.loadLibrary call and reports whether it succeeded.
   */
  private static final LibraryLoader LOADER =
      new LibraryLoader("ass_renderer") {
        @Override
        protected void loadLibrary(String name) {
          System.loadLibrary(name);
        }
      };

  public static boolean isAvailable() {
    return LOADER.isAvailable();
  }

  /**
   * Callers treat a returned handle of 0 as "no context".
   */
  public static native long libassInitialize(
      byte[] extraData, int width, int height, String defaultFont, int fontSizeMax);

  public static native void libassReset(long context, byte[] extraData);

  public static native void libassRelease(long context);

  public static native void libassAddFont(long context, String name, byte[] data);

  public static native long libassDecode(
      long context, ByteBuffer data, int length, long timeMs);

  public static native int libassRenderFrame(long context, long timeMs);

  public static native int libassSetSurface(long context, Surface surface,
                                            int srcWidth, int srcHeight);

  public static native void libassClearSurface(long context);

  public static native void libassOutputReset(long context);

}
