package com.v1.analyzecore.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one transcode (input, output, trim range in seconds, 720p output) turned into
 * ffmpeg arguments. The picture keeps its coded orientation: the app stores how to turn it.
 */
public class TranscodeBuilder {
    private String inFile;
    private String outFile;
    private boolean output720p = false;
    private boolean portrait = false;
    private float trimStart = -1;
    private float trimEnd = -1;

    public TranscodeBuilder setInFile(String inFile) {
        this.inFile = inFile;
        return this;
    }

    public TranscodeBuilder setOutFile(String outFile) {
        this.outFile = outFile;
        return this;
    }

    public String getOutFile() {
        return outFile;
    }

    /** Scales the short side down to 720 pixels (never up). */
    public TranscodeBuilder setOutput720p() {
        output720p = true;
        return this;
    }

    /** The coded picture is taller than wide, so its width is the short side. */
    public TranscodeBuilder setPortrait() {
        portrait = true;
        return this;
    }

    public TranscodeBuilder setTrimStart(float seconds) {
        trimStart = seconds;
        return this;
    }

    public TranscodeBuilder setTrimEnd(float seconds) {
        trimEnd = seconds;
        return this;
    }

    /** Length of the output in seconds, or -1 when no end is set. */
    public float getDuration() {
        // An unset start of -1 counts as 0. Start 2.5 and end 7 give 4.5; end 7 alone gives 7.
        return trimEnd > 0 ? trimEnd - Math.max(trimStart, 0) : -1;
    }

    public String[] build() {
        if (inFile == null || outFile == null)
            throw new IllegalStateException("input and output files must be set");
        List<String> a = new ArrayList<>();
        a.add("-y");
        // -ss before -i seeks in the input. A start of 0 or less adds no seek.
        if (trimStart > 0) {
            a.add("-ss");
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so 2.5
            // becomes "2.500".
            a.add(String.format(java.util.Locale.US, "%.3f", trimStart));
        }
        a.add("-noautorotate");
        a.add("-i");
        a.add(inFile);
        // -t after -i limits the output length, so it takes the trimmed length, not the end time.
        if (getDuration() > 0) {
            a.add("-t");
            a.add(String.format(java.util.Locale.US, "%.3f", getDuration()));
        }
        if (output720p) {
            a.add("-vf");
            // The backslash escapes the comma in the filter expression, and -2 keeps the aspect
            // ratio with an even size. 1920x1080 becomes 1280x720, portrait 1080x1920 becomes
            // 720x1280, and 640x480 stays as it is.
            a.add(portrait ? "scale=min(720\\,iw):-2" : "scale=-2:min(720\\,ih)");
        }
        a.add("-c:v");
        a.add("libx264");
        a.add("-preset");
        a.add("veryfast");
        a.add("-pix_fmt");
        a.add("yuv420p");
        a.add("-c:a");
        a.add("aac");
        a.add("-movflags");
        // +faststart moves the index to the front of the file so playback can begin before the
        // whole file is read.
        a.add("+faststart");
        a.add(outFile);
        return a.toArray(new String[0]);
    }
}
