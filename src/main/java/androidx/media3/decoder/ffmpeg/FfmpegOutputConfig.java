package androidx.media3.decoder.ffmpeg;

/**
 * Output preferences for the FFmpeg decoder.
 */
public final class FfmpegOutputConfig {

  /**
   * Volatile so a count set on one thread is seen by decoder threads.
   */
  private static volatile int targetChannelCount = 2;

  private FfmpegOutputConfig() {}

  /**
   * Requests a decoded channel count.
   *
   * <p>6 and 8 channels are kept; any other value selects 2 channels.
   */
  public static void setTargetChannelCount(int channelCount) {
    // For example, 5 or 0 becomes 2.
    targetChannelCount =
        channelCount == 6 || channelCount == 8 ? channelCount : 2;
  }

  static int getTargetChannelCount() {
    return targetChannelCount;
  }
}
