// Stand-in for mobile-ffmpeg's Statistics: the frames written so far and the output time reached.
package com.arthenica.mobileffmpeg;

public class Statistics {
    private final int videoFrameNumber;
    private final int time;

    public Statistics(int videoFrameNumber, int time) {
        this.videoFrameNumber = videoFrameNumber;
        this.time = time;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    /** Output time reached, in milliseconds. */
    public int getTime() {
        return time;
    }
}
