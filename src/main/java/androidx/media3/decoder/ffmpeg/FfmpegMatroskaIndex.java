package androidx.media3.decoder.ffmpeg;

import androidx.media3.common.C;
import java.io.IOException;

/**
 * Builds Matroska cue indexes through FFmpeg.
 */
public final class FfmpegMatroskaIndex {

  private FfmpegMatroskaIndex() {}

  /** Cue index returned by FFmpeg. */
  public static final class Index {

    /** Matroska media duration in microseconds, or an unset value when absent. */
    public final long durationUs;
    /** Non-decreasing cue times in microseconds. */
    public final long[] timesUs;
    /** Absolute file position of each cue. */
    public final long[] positions;

    private Index(long durationUs, long[] timesUs, long[] positions) {
      this.durationUs = durationUs;
      this.timesUs = timesUs;
      this.positions = positions;
    }
  }

  /**
   * Builds the cue index of a Matroska source.
   *
   * @return A valid index, or null when the source has no usable cue index.
   */
  public static Index build(Input input, long length) throws IOException {
    // Throwing here, rather than returning null, keeps null for sources that simply have no cues.
    if (!FfmpegLibrary.isAvailable()) {
      throw new IOException("FFmpeg JNI library is unavailable");
    }
    long[] encoded = nativeBuild(input, length);
    // Fewer than four values cannot hold the duration, the count and one cue pair.
    if (encoded == null || encoded.length < 4) {
      return null;
    }
    long durationUs = encoded[0];
    int count = Math.toIntExact(encoded[1]);
    // The layout is duration, count, then one time/position pair per cue, so three cues need
    // exactly eight values.
    if (count <= 0 || encoded.length != 2 + count * 2) {
      return null;
    }
    long[] timesUs = new long[count];
    long[] positions = new long[count];
    long previousTimeUs = Long.MIN_VALUE;
    long previousPosition = -1;
    for (int i = 0; i < count; i++) {
      long timeUs = encoded[2 + i * 2];
      long position = encoded[3 + i * 2];
      // Equal neighbouring times or positions are accepted; a step backwards or a negative
      // position rejects the whole index.
      if (timeUs < previousTimeUs || position < 0 || position < previousPosition) {
        throw new IOException("FFmpeg returned an invalid Matroska cue index");
      }
      timesUs[i] = timeUs;
      positions[i] = position;
      previousTimeUs = timeUs;
      previousPosition = position;
    }
    // A zero or negative duration is reported as the unset value.
    return new Index(durationUs > 0 ? durationUs : C.TIME_UNSET, timesUs, positions);
  }

  /** Source read by the native index builder. */
  public interface Input {

    /**
     * Reads contiguous bytes.
     *
     * @return The number of bytes read.
     */
    int read(byte[] target, int targetOffset, int length) throws IOException;

    boolean seek(long position) throws IOException;
  }

  private static native long[] nativeBuild(Input input, long length) throws IOException;
}
