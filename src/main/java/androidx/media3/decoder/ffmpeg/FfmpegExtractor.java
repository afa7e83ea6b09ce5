/*
 * Demuxes a media container through native FFmpeg and feeds its samples to the player's track
 * outputs. sniff peeks up to MAX_SEARCH_LENGTH bytes and keeps the native input-format handle.
 * init refuses to run unless that handle is nonzero, then opens the Uri natively. Each read
 * publishes tracks and then the seek map, once each. It then pulls one sample from native code,
 * advances the ExtractorInput by the bytes the native reader consumed, and writes the sample out.
 * H.264/H.265 length prefixes are rewritten as start codes, with counters that are reset after
 * every sample.
 */
package androidx.media3.decoder.ffmpeg;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.NalUnitUtil;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.extractor.AvcConfig;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.HevcConfig;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.TrackOutput;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Extracts data from a media container by using FFmpeg. */
public class FfmpegExtractor implements Extractor {

  /**
   * Peek cap for sniff: 1024 * 1024 = 1,048,576 bytes; an input of known, smaller length is peeked
   * whole.
   */
  private static final int MAX_SEARCH_LENGTH = 1024 * 1024;

  private final Uri uri;
  /**
   * Four-byte start code written before each NAL unit; sampleData consumes it, so its position is
   * rewound to 0 before each write.
   */
  private final ParsableByteArray nalStartCode;
  /**
   * The length field is copied right-aligned into these four bytes so readUnsignedIntToInt reads
   * it as big-endian; a 2-byte field 0x01 0x2C lands in bytes 2-3 and gives 300.
   */
  private final ParsableByteArray nalLength;

  /**
   * Reused buffer that the native reader fills on each read; created in init.
   */
  @Nullable private SampleHolder outputSampleHolder;
  /**
   * Bytes sent to the track output for the current sample, including inserted start codes;
   * reported as the sample size.
   */
  private int sampleBytesWritten;
  /**
   * Bytes of the current sample buffer consumed so far, length fields included.
   */
  private int sampleBytesRead;
  /**
   * Payload bytes left in the current NAL unit; zero means the next bytes are a length field.
   */
  private int sampleCurrentNalBytesRemaining;

  /**
   * Null until init, which release checks.
   */
  @Nullable private FfmpegExtractorJni extractorJni;
  /**
   * Null until the first read; a non-null value means tracks have already been published.
   */
  private Track[] tracks;
  private ExtractorOutput extractorOutput;
  private ParsableByteArray scratch;
  /**
   * Native input-format handle from sniff; zero means FFmpeg did not recognize the peeked bytes.
   */
  private long pAVInputFormat;
  private boolean hasOutputSeekMap;

  /** Construct an instance with the {@link Uri} from which the input data is read. */
  public FfmpegExtractor(Uri uri) {
    this.uri = uri;
    this.nalStartCode = new ParsableByteArray(NalUnitUtil.NAL_START_CODE);
    this.nalLength = new ParsableByteArray(4);
  }

  /**
   * Returns the finished sample's byte count and zeroes all three counters so the next sample
   * starts clean.
   */
  private int finishWriteSampleData() {
    int sampleBytesWritten = this.sampleBytesWritten;
    resetWriteSampleData();
    return sampleBytesWritten;
  }

  private void maybeOutputSeekMap() {
    if (hasOutputSeekMap) {
      return;
    }

    // C.TIME_UNSET is below any real duration, so the largest known track duration wins; if every
    // track is unknown, the map reports an unknown duration.
    long maxDuration = C.TIME_UNSET;
    for (Track track : this.tracks) {
      long duration = track.duration;
      if (duration > maxDuration) {
        maxDuration = duration;
      }
    }

    FfmpegSeekMap seekMap = new FfmpegSeekMap(maxDuration);
    extractorOutput.seekMap(seekMap);
    hasOutputSeekMap = true;
  }

  /**
   * Each track gets an output keyed by its stream index. endTracks is signalled only after all of
   * them are registered and have their formats.
   */
  private void maybeOutputTracks() throws ParserException {
    if (tracks != null) {
      return;
    }

    Track[] tracks = extractorJni.getTracks();
    for (Track track : tracks) {
      track.initializeOutput(extractorOutput, track.streamIndex);
    }
    // Assigned only after every track initialized, because a non-null value stops later calls from
    // publishing again.
    this.tracks = tracks;
    extractorOutput.endTracks();
  }

  private void resetWriteSampleData() {
    sampleBytesRead = 0;
    sampleBytesWritten = 0;
    sampleCurrentNalBytesRemaining = 0;
  }

  /**
   * Slices the holder's buffer so its own position is untouched. Length-prefixed video is
   * converted NAL by NAL; everything else is copied in one write. Then one sample's metadata is
   * emitted.
   */
  private void writeSampleData(Track track, SampleHolder outputSampleHolder) {
    ByteBuffer data = outputSampleHolder.data.slice();
    int size = data.remaining();
    ParsableByteArray sampleData = new ParsableByteArray();

    if (MimeTypes.VIDEO_H264.equals(track.mimeType) || MimeTypes.VIDEO_H265.equals(track.mimeType)) {
      // Zero the top three bytes of the array that we'll use to parse nal unit lengths, in case
      // they're only 1 or 2 bytes long.
      byte[] nalLengthData = nalLength.getData();
      nalLengthData[0] = 0;
      nalLengthData[1] = 0;
      nalLengthData[2] = 0;
      int nalUnitLengthFieldLength = track.nalUnitLengthFieldLength;
      // Offset at which the field is copied into nalLengthData: a 4-byte field gives 0, a 2-byte
      // field gives 2.
      int nalUnitLengthFieldLengthDiff = 4 - track.nalUnitLengthFieldLength;
      // NAL units are length delimited; they are written out start code delimited instead.
      // Loop until we've written the sample to the track output, replacing progressive length
      // delimiters on-the-fly with start code delimiters as required.
      while (sampleBytesRead < size) {
        // At a NAL boundary: consume the length field and emit a start code in its place.
        if (sampleCurrentNalBytesRemaining == 0) {
          // Read the NAL length so that we know where we find the next one.
          data.get(nalLengthData, nalUnitLengthFieldLengthDiff, nalUnitLengthFieldLength);
          sampleBytesRead += nalUnitLengthFieldLength;
          nalLength.setPosition(0);
          sampleCurrentNalBytesRemaining = nalLength.readUnsignedIntToInt();
          // Write a start code for the current NAL unit.
          nalStartCode.setPosition(0);
          track.output.sampleData(nalStartCode, 4);
          sampleBytesWritten += 4;
        } else {
          // Write the payload of the NAL unit.
          byte[] bytes = new byte[sampleCurrentNalBytesRemaining];
          data.get(bytes, 0, sampleCurrentNalBytesRemaining);
          sampleData.reset(bytes);
          track.output.sampleData(sampleData, sampleCurrentNalBytesRemaining);
          sampleBytesRead += sampleCurrentNalBytesRemaining;
          sampleBytesWritten += sampleCurrentNalBytesRemaining;
          // Drops the counter to zero so the next pass reads the following length field.
          sampleCurrentNalBytesRemaining -= sampleCurrentNalBytesRemaining;
        }
      }
    } else {
      // Other codecs are passed through unchanged, so the written size equals the input size.
      byte[] bytes = new byte[data.remaining()];
      data.get(bytes);
      sampleData.reset(bytes);
      track.output.sampleData(sampleData, size);
      sampleBytesWritten = size;
    }
    // Only the key frame flag is carried over; all other flags are zero. The sample's size is
    // what was written, which start codes make larger than the input for short length fields.
    int sampleFlags =
        outputSampleHolder.isKeyFrame() ? C.BUFFER_FLAG_KEY_FRAME : 0;
    // Offset 0 and no encryption data.
    track.output.sampleMetadata(outputSampleHolder.timeUs, sampleFlags, sampleBytesWritten, 0, null);
    finishWriteSampleData();
  }

  @Override
  public void init(ExtractorOutput output) {
    // sniff must have run and recognized the input before init.
    if (pAVInputFormat == 0) {
      throw new RuntimeException("pAVInputFormat cannot be null");
    }

    // The native side opens the content from the Uri itself. ExtractorInput is only advanced by
    // skipping in read.
    extractorJni = new FfmpegExtractorJni(this.uri);
    outputSampleHolder = new SampleHolder();
    extractorOutput = output;
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition)
      throws IOException {
    // Tracks must come first, since the seek map reads their durations.
    maybeOutputTracks();
    maybeOutputSeekMap();

    // The return value is the number of bytes the native reader wrote into the holder; zero or
    // negative ends the input.
    int bytesRead = extractorJni.decodeSample(outputSampleHolder);
    if (bytesRead <= 0) {
      return RESULT_END_OF_INPUT;
    }
    // Skip the input bytes the native reader reports as consumed.
    bytesRead = (int) outputSampleHolder.bytesRead;
    if (bytesRead > 0) {
      input.skipFully(bytesRead);
    }
    int streamIndex = outputSampleHolder.currentStreamIndex;
    // Rejects an index outside the track array before it is used to look up a track.
    if (streamIndex < 0 || streamIndex >= tracks.length) {
      throw ParserException.createForMalformedContainer(
          "Invalid stream index: " + streamIndex, null);
    }
    Track track = tracks[streamIndex];
    // Checked before writing so a bad length raises ParserException before any bytes of this
    // sample reach the output.
    if ((MimeTypes.VIDEO_H264.equals(track.mimeType)
            || MimeTypes.VIDEO_H265.equals(track.mimeType))
        && !hasValidNalUnitLengths(outputSampleHolder.data, track.nalUnitLengthFieldLength)) {
      throw ParserException.createForMalformedContainer("Invalid NAL unit length", null);
    }
    writeSampleData(track, outputSampleHolder);

    return RESULT_CONTINUE;
  }

  /**
   * Walks length-prefixed units to the end of the buffer. With a 4-byte field, 00 00 00 02 AA BB
   * reads length 2 with 2 bytes left, skips them, and returns true. A leftover shorter than the
   * field, or a length beyond the remaining bytes, returns false; an empty buffer returns true.
   */
  private static boolean hasValidNalUnitLengths(ByteBuffer data, int nalUnitLengthFieldLength) {
    if (nalUnitLengthFieldLength < 1 || nalUnitLengthFieldLength > 4) {
      return false;
    }
    ByteBuffer buffer = data.slice();
    while (buffer.hasRemaining()) {
      if (buffer.remaining() < nalUnitLengthFieldLength) {
        return false;
      }
      // Accumulated in a long so a 4-byte length above Integer.MAX_VALUE stays positive and fails
      // the remaining-bytes check instead of wrapping negative.
      long nalUnitLength = 0;
      for (int i = 0; i < nalUnitLengthFieldLength; i++) {
        nalUnitLength = (nalUnitLength << 8) | (buffer.get() & 0xFF);
      }
      if (nalUnitLength > buffer.remaining()) {
        return false;
      }
      buffer.position(buffer.position() + (int) nalUnitLength);
    }
    return true;
  }

  @Override
  public void release() {
    // Null when init never ran.
    if (extractorJni != null) {
      extractorJni.release();
    }
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    // Without the native library no format can be probed, so the input is declined.
    if (!FfmpegLibrary.isAvailable()) {
      return false;
    }

    long inputLength = input.getLength();
    // Either branch is at most MAX_SEARCH_LENGTH, so the int cast cannot overflow.
    int bufferSize = (int)
        (inputLength == C.LENGTH_UNSET || inputLength > MAX_SEARCH_LENGTH
            ? MAX_SEARCH_LENGTH
            : inputLength);
    scratch = new ParsableByteArray(bufferSize);
    // Peeking leaves the read position unchanged for whichever extractor is chosen.
    input.peekFully(scratch.getData(), 0, bufferSize);
    pAVInputFormat = FfmpegExtractorJni.ffmpegGetInputFormat(scratch.getData());
    return pAVInputFormat != 0;
  }

  @Override
  public void seek(long position, long timeUs) {
    // Only the target time is forwarded to the native reader.
    extractorJni.seek(timeUs);
  }

  /**
   * One stream's properties as reported by native code. Non-positive or unset values are replaced
   * with C/Format unset markers so the built Format treats them as unknown.
   */
  static final class Track {

    private final String mimeType;
    private final byte[] initializationData;
    private final int streamIndex;
    private final int trackType;
    private final long bitrate;
    private final long duration;

    private final int channels;
    private final int sampleRate;
    private final int frameSize;
    private final int blockAlign;
    private final int bitsPerCodedSample;
    private final int pcmEncoding;

    private final int width;
    private final int height;
    private final float frameRate;
    private final float pixelWidthHeightRatio;

    /**
     * Assigned by initializeOutput.
     */
    public TrackOutput output;
    /**
     * Read by writeSampleData and read; replaced by the value from the H.264/H.265 configuration
     * when one is parsed.
     */
    public int nalUnitLengthFieldLength;

    public Track(
        int streamIndex,
        int type,
        String mimeType,
        byte[] initializationData,
        long bitrate,
        long duration,
        int channels,
        int sampleRate,
        int frameSize,
        int blockAlign,
        int bitsPerCodedSample,
        int width,
        int height,
        float pixelWidthHeightRatio,
        float frameRate) {
      this.streamIndex = streamIndex;
      this.trackType = type;
      this.mimeType = resolveMimeType(mimeType);
      // Derived from the raw MIME type as given, not the resolved one.
      this.pcmEncoding = FfmpegLibrary.getPcmEncoding(mimeType);
      this.initializationData = initializationData;
      // A bitrate of 0 becomes C.LENGTH_UNSET, and a duration of -5 becomes C.TIME_UNSET.
      this.bitrate = bitrate > 0 ? bitrate : C.LENGTH_UNSET;
      this.duration = duration > 0 ? duration : C.TIME_UNSET;

      this.channels = channels > 0 ? channels : Format.NO_VALUE;
      this.sampleRate = sampleRate > 0 ? sampleRate : Format.NO_VALUE;
      this.frameSize = frameSize > 0 ? frameSize : Format.NO_VALUE;
      this.blockAlign = blockAlign > 0 ? blockAlign : Format.NO_VALUE;
      this.bitsPerCodedSample = bitsPerCodedSample > 0 ? bitsPerCodedSample : Format.NO_VALUE;

      this.width = width > 0 ? width : Format.NO_VALUE;
      this.height = height > 0 ? height : Format.NO_VALUE;
      this.pixelWidthHeightRatio = validateFloat(pixelWidthHeightRatio);
      this.frameRate = validateFloat(frameRate);

      // Default NAL unit length field size; the codec configuration may override it.
      this.nalUnitLengthFieldLength = 4;
    }

    /**
     * Registers the track output and sends it a Format built from the stored properties.
     * H.264/H.265 configuration records also set codecs and the NAL length field size.
     */
    public void initializeOutput(ExtractorOutput output, int trackId)
        throws ParserException {
      this.output = output.track(trackId, this.trackType);

      List<byte[]> initializationData = null;
      String codecs = null;

      // With no initialization data, the Format gets null initialization data and no codecs
      // string.
      if (this.initializationData != null) {
        switch (this.mimeType) {
          case MimeTypes.AUDIO_VORBIS:
            initializationData = parseVorbisCodecPrivate(this.initializationData);
            break;
          case MimeTypes.VIDEO_H264:
            {
              AvcConfig h264Config = AvcConfig.parse(
                  new ParsableByteArray(this.initializationData));
              initializationData = h264Config.initializationData;
              nalUnitLengthFieldLength = h264Config.nalUnitLengthFieldLength;
              codecs = h264Config.codecs;
              break;
            }
          case MimeTypes.VIDEO_H265:
            {
              HevcConfig h265Config = HevcConfig.parse(
                  new ParsableByteArray(this.initializationData));
              initializationData = h265Config.initializationData;
              nalUnitLengthFieldLength = h265Config.nalUnitLengthFieldLength;
              codecs = h265Config.codecs;
              break;
            }
          default:
            // Unparsed codecs receive the blob as a single initialization-data entry.
            initializationData = ImmutableList.of(this.initializationData);
            break;
        }
      }

      // C.LENGTH_UNSET (-1) cast to int stays -1, which equals Format.NO_VALUE.
      Format.Builder formatBuilder =
          new Format.Builder()
              .setId(trackId)
              .setSampleMimeType(this.mimeType)
              .setInitializationData(initializationData)
              .setAverageBitrate((int) this.bitrate)
              .setCodecs(codecs);

      if (this.trackType == C.TRACK_TYPE_VIDEO) {
        formatBuilder
            .setWidth(this.width)
            .setHeight(this.height)
            .setFrameRate(this.frameRate)
            .setPixelWidthHeightRatio(this.pixelWidthHeightRatio);
      } else if (this.trackType == C.TRACK_TYPE_AUDIO) {
        formatBuilder
            .setChannelCount(this.channels)
            .setSampleRate(this.sampleRate)
            .setMaxInputSize(this.frameSize)
            // media3 1.8.0's Format.Builder has no setBlockAlign or setBitsPerCodedSample.
            .setPcmEncoding(this.pcmEncoding);
      }

      this.output.format(formatBuilder.build());
    }

    /**
     * Tries the media MIME type for the normalized value first, then FFmpeg's own mapping, and
     * finally falls back to the normalized string.
     */
    private String resolveMimeType(String mimeType) {
      String normalized = MimeTypes.normalizeMimeType(mimeType);

      String mediaMimeType = MimeTypes.getMediaMimeType(normalized);
      if (mediaMimeType != null) {
        return mediaMimeType;
      }

      String ffmpegMimeType = FfmpegLibrary.getMimeType(normalized);
      if (ffmpegMimeType != null) {
        return ffmpegMimeType;
      }

      return normalized;
    }

    /**
     * Expects a packet-count byte of 2, then two laced sizes, then headers starting 0x01, 0x03 and
     * 0x05. Each 0xFF lacing byte adds 255 until a smaller byte ends the size, so FF 1E gives 285.
     * Returns the first and third headers.
     */
    private static List<byte[]> parseVorbisCodecPrivate(byte[] codecPrivate)
        throws ParserException {
      try {
        if (codecPrivate[0] != 0x02) {
          throw ParserException.createForMalformedContainer("Error parsing vorbis codec private", null);
        }
        int offset = 1;
        int vorbisInfoLength = 0;
        while ((codecPrivate[offset] & 0xFF) == 0xFF) {
          vorbisInfoLength += 0xFF;
          offset++;
        }
        vorbisInfoLength += codecPrivate[offset++] & 0xFF;

        int vorbisSkipLength = 0;
        while ((codecPrivate[offset] & 0xFF) == 0xFF) {
          vorbisSkipLength += 0xFF;
          offset++;
        }
        vorbisSkipLength += codecPrivate[offset++] & 0xFF;

        if (codecPrivate[offset] != 0x01) {
          throw ParserException.createForMalformedContainer("Error parsing vorbis codec private", null);
        }
        byte[] vorbisInfo = new byte[vorbisInfoLength];
        System.arraycopy(codecPrivate, offset, vorbisInfo, 0, vorbisInfoLength);
        offset += vorbisInfoLength;
        if (codecPrivate[offset] != 0x03) {
          throw ParserException.createForMalformedContainer("Error parsing vorbis codec private", null);
        }
        // Steps over the 0x03 header by its laced size to reach the 0x05 header.
        offset += vorbisSkipLength;
        if (codecPrivate[offset] != 0x05) {
          throw ParserException.createForMalformedContainer("Error parsing vorbis codec private", null);
        }
        byte[] vorbisBooks = new byte[codecPrivate.length - offset];
        System.arraycopy(codecPrivate, offset, vorbisBooks, 0, codecPrivate.length - offset);
        List<byte[]> initializationData = new ArrayList<>(2);
        initializationData.add(vorbisInfo);
        initializationData.add(vorbisBooks);
        return initializationData;
      } catch (ArrayIndexOutOfBoundsException e) {
        throw ParserException.createForMalformedContainer("Error parsing vorbis codec private", null);
      }
    }

    /**
     * NaN, infinite, zero or negative values become Format.NO_VALUE.
     */
    private float validateFloat(float value) {
      if (Float.isNaN(value) || Float.isInfinite(value) || value <= 0) {
        return Format.NO_VALUE;
      } else {
        return value;
      }
    }
  }

  /**
   * Sample buffer with direct replacement mode. After the native read, currentStreamIndex selects
   * the track and bytesRead gives the bytes to skip in the input.
   */
  static final class SampleHolder extends DecoderInputBuffer {
    public int currentStreamIndex;
    public long bytesRead;

    public SampleHolder() {
      super(BUFFER_REPLACEMENT_MODE_DIRECT);
    }

    /**
     * Grows the buffer to hold at least size bytes and zeroes the consumed count.
     */
    public void reset(final int size) {
      ensureSpaceForWrite(size);
      bytesRead = 0;
    }

  }

  /**
   * Reports seekability unconditionally, and every requested time maps to byte position 0.
   */
  private static final class FfmpegSeekMap implements SeekMap {

    private final long durationUs;

    public FfmpegSeekMap(long durationUs) {
      this.durationUs = durationUs;
    }

    @Override
    public boolean isSeekable() {
      return true;
    }

    @Override
    public long getDurationUs() {
      return durationUs;
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
      SeekPoint seekPoint = new SeekPoint(timeUs, 0);
      return new SeekPoints(seekPoint);
    }
  }
}
