/*
 * Holds a native FFmpeg format-context handle opened from a Uri and forwards sample reads, track
 * queries, seeks and release to native code. The constructor throws if the handle is zero.
 * decodeSample clears the holder, lets native code fill it, and sets the buffer limit to the
 * reported size.
 */
package androidx.media3.decoder.ffmpeg;

import android.net.Uri;

import java.io.IOException;

/* package */ final class FfmpegExtractorJni {

  private final long pAVFormatContext;

  public FfmpegExtractorJni(Uri uri) {
    String resolvedPath = resolveUri(uri);
    this.pAVFormatContext = ffmpegInitialize(resolvedPath);
    if (pAVFormatContext == 0) {
      throw new RuntimeException("Failed to initialize FFmpeg extractor");
    }
  }

  private String resolveUri(Uri uri) {
    String scheme = uri.getScheme();
    if (scheme == null) {
      return String.format("file://%s", uri.toString());
    } else if (scheme.equalsIgnoreCase("file")) {
      return uri.getPath();
    } else {
      return uri.toString();
    }
  }

  public int decodeSample(FfmpegExtractor.SampleHolder sampleHolder) throws IOException {
    sampleHolder.clear();
    int bytesWritten = ffmpegReadSample(pAVFormatContext, sampleHolder);
    if (bytesWritten < 0) {
      // A negative result leaves an empty buffer.
      sampleHolder.data.limit(0);
    } else {
      sampleHolder.data.limit(bytesWritten);
    }
    return bytesWritten;
  }

  public FfmpegExtractor.Track[] getTracks() {
    return ffmpegGetTracks(pAVFormatContext);
  }

  public void release() {
    ffmpegRelease(pAVFormatContext);
  }

  public void seek(long time) {
    ffmpegSeek(pAVFormatContext, time);
  }

  /**
   * Static so sniff can probe bytes before any context exists; zero means unrecognized.
   */
  static native long ffmpegGetInputFormat(byte[] buffer);

  private native long ffmpegInitialize(String path);

  private native int ffmpegReadSample(long context, FfmpegExtractor.SampleHolder sampleHolder);

  private native FfmpegExtractor.Track[] ffmpegGetTracks(long context);

  private native void ffmpegSeek(long context, long time);

  private native void ffmpegRelease(long context);
}
