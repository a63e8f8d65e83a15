// Stand-in for mobile-ffmpeg's Config: return codes and the log and statistics callbacks that
// the FFmpeg stand-in feeds from the ffmpeg command's output.
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile LogCallback logCallback;
    private static volatile StatisticsCallback statisticsCallback;

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    static void log(String text) {
        LogCallback c = logCallback;
        if (c != null) c.apply(new LogMessage(text));
    }

    static void statistics(Statistics s) {
        StatisticsCallback c = statisticsCallback;
        if (c != null) c.apply(s);
    }
}
