// Stand-in helper for the RxFFmpeg library's native ffmpeg: runs the ffmpeg binary found on the
// PATH as a child process. Shared by RxFFmpegInvoke, VideoComposer and EpEditor.
package io.microshow.rxffmpeg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpegProcess {

    /** Receives progress parsed from ffmpeg's "time=" stats lines. */
    public interface ProgressListener {
        /** fraction is 0..1, timeUs the processed media time in microseconds. */
        void onProgress(double fraction, long timeUs);
    }

    private static final Pattern TIME =
            Pattern.compile("time=\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern DURATION =
            Pattern.compile("Duration:\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final String[] args;
    private long durationUs;
    private Process process;
    private boolean cancelled;
    private volatile String lastMessage = "";

    /**
     * args are the ffmpeg arguments without the program name; durationUs is the expected output
     * length for progress (0 or less: taken from the first "Duration:" ffmpeg prints).
     */
    public FFmpegProcess(String[] args, long durationUs) {
        this.args = args.clone();
        this.durationUs = durationUs;
    }

    /**
     * Like run(), but true only when outPath was written too; a failed or cancelled run deletes
     * it.
     */
    public boolean runTo(String outPath, ProgressListener listener) {
        File out = new File(outPath);
        if (run(listener) && out.isFile() && out.length() > 0) {
            return true;
        }
        out.delete();
        return false;
    }

    /** Runs "ffmpeg -y -nostdin args" and blocks until it exits; true only on exit code 0. */
    public boolean run(ProgressListener listener) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin"));
        command.addAll(Arrays.asList(args));
        Process started;
        synchronized (this) {
            if (cancelled) {
                return false;
            }
            try {
                started = new ProcessBuilder(command).redirectErrorStream(true).start();
            } catch (IOException e) {
                lastMessage = "cannot start ffmpeg: " + e.getMessage();
                return false;
            }
            process = started;
        }
        try {
            readOutput(started.getInputStream(), listener);
            int code = started.waitFor();
            return code == 0 && !isCancelled();
        } catch (IOException e) {
            lastMessage = e.toString();
            return false;
        } catch (InterruptedException e) {
            cancel();
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Kills the process (or keeps it from starting); run() then returns false. */
    public void cancel() {
        Process running;
        synchronized (this) {
            cancelled = true;
            running = process;
        }
        if (running != null) {
            running.destroy();
        }
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /** The last non-empty line ffmpeg printed, used as an error message. */
    public String getLastMessage() {
        return lastMessage;
    }

    // ffmpeg ends stats lines with '\r', so both '\r' and '\n' end a line here.
    private void readOutput(InputStream in, ProgressListener listener) throws IOException {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\r' || c == '\n') {
                handleLine(line.toString().trim(), listener);
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        handleLine(line.toString().trim(), listener);
    }

    private void handleLine(String line, ProgressListener listener) {
        if (line.isEmpty()) {
            return;
        }
        lastMessage = line;
        if (durationUs <= 0) {
            Matcher d = DURATION.matcher(line);
            if (d.find()) {
                durationUs = toMicros(d);
            }
        }
        Matcher t = TIME.matcher(line);
        if (t.find() && listener != null) {
            long timeUs = toMicros(t);
            double fraction = durationUs > 0 ? Math.min(1.0, (double) timeUs / durationUs) : 0.0;
            listener.onProgress(fraction, timeUs);
        }
    }

    private static long toMicros(Matcher m) {
        double seconds = Long.parseLong(m.group(1)) * 3600.0
                + Long.parseLong(m.group(2)) * 60.0
                + Double.parseDouble(m.group(3));
        return (long) (seconds * 1_000_000L);
    }
}
