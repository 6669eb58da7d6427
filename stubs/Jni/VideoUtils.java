// Stand-in for the EpMedia library's Jni.VideoUtils: media info read with the ffprobe binary on
// the PATH.
package Jni;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class VideoUtils {

    private VideoUtils() {
    }

    /** Container duration in microseconds; 0 when it can't be read. Blocks while ffprobe runs. */
    public static long getDuration(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration", "-of", "csv=p=0", String.valueOf(path))
                    .redirectErrorStream(true).start();
            String line;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                line = reader.readLine();
                while (reader.readLine() != null) {
                    // Drain the rest so ffprobe can exit.
                }
            }
            if (process.waitFor() != 0 || line == null) {
                return 0;
            }
            double seconds = Double.parseDouble(line.trim());
            return (long) (seconds * 1_000_000L);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
    }
}
