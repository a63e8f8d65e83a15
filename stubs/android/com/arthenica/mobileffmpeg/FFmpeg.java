// Stand-in for mobile-ffmpeg's FFmpeg (not served by any registry): runs the ffmpeg command found
// on the PATH (Debian's ffmpeg package) with the given arguments, so the transcode really happens.
// Its output lines go to Config's log callback, and its progress lines to the statistics callback.
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {
    private static final AtomicLong nextId = new AtomicLong(3000);
    private static final Pattern FRAME = Pattern.compile("frame=\\s*(\\d+)");
    private static final Pattern TIME = Pattern.compile("time=\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    /** Runs ffmpeg to the end and returns its exit code (Config.RETURN_CODE_SUCCESS on success). */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        // Extra flags the library does not add: no stdin reads, no banner lines in the log.
        command.add("-nostdin");
        command.add("-hide_banner");
        for (String a : arguments) command.add(a);
        Process process;
        try {
            process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            Config.log("ffmpeg could not be started: " + e.getMessage());
            // Exit code 1 when no ffmpeg can start; the library runs its own bundled ffmpeg.
            return 1;
        }
        try (InputStream err = process.getErrorStream()) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = err.read()) != -1) {
                // progress lines end with a carriage return, messages with a new line
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0) report(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) report(line.toString());
            return process.waitFor();
        } catch (IOException e) {
            process.destroy();
            return 1;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return Config.RETURN_CODE_CANCEL;
        }
    }

    /** Runs ffmpeg on its own thread and hands its exit code to the callback. */
    public static long executeAsync(final String[] arguments, final ExecuteCallback callback) {
        final long id = nextId.getAndIncrement();
        Thread t = new Thread(() -> {
            int rc = execute(arguments);
            if (callback != null) callback.apply(id, rc);
        }, "ffmpeg-" + id);
        t.start();
        return id;
    }

    private static void report(String line) {
        Config.log(line);
        Matcher f = FRAME.matcher(line), t = TIME.matcher(line);
        if (f.find() && t.find()) {
            double seconds = Integer.parseInt(t.group(1)) * 3600 + Integer.parseInt(t.group(2)) * 60
                    + Double.parseDouble(t.group(3));
            Config.statistics(new Statistics(Integer.parseInt(f.group(1)), (int) Math.round(seconds * 1000)));
        }
    }
}
