/*
 * Helpers shared by the screen tests. One makes a real two-second clip with ffmpeg and registers
 * the same path with Robolectric's media player and metadata shadows, so app code opening it sees
 * a duration, a size and frames. Others run external tools and read a written video back through
 * ffprobe or ffmpeg. Others search a view tree for visible texts, or pump the main looper until a
 * condition holds. The players list is filled by the create listener that makeVideo installs, so
 * lastPlayer and prepare only work after makeVideo and always refer to the newest player.
 */
package tai.mengzhu.circle;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiao.nicevideoplayer.NiceVideoFilterPlayer;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Videos made with ffmpeg and registered with Robolectric's media shadows, and waiting helpers. */
public final class TestSupport {
    /**
     * Static, so it would outlive a test; makeVideo clears it to keep only players created since
     * the latest clip.
     */
    private static final List<MediaPlayer> players = new ArrayList<>();

    private TestSupport() {
    }

    /** A 2 s 320x240 clip with sound; the device's player and retriever learn it as a device would. */
    public static String makeVideo(File dir) throws Exception {
        // The name is fixed, so a second call for the same folder overwrites the file; `-y` lets
        // ffmpeg do that without asking.
        File file = new File(dir, "clip.mp4");
        // The sine source never ends, so `-t 2` and `-shortest` together stop both streams at 2 s.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", "2", "-shortest", "-pix_fmt", "yuv420p",
                file.getPath());
        String path = file.getPath();
        // Preparing waits for prepare(): playing screens re-post their ticks without delay, which
        // would keep the looper from ever going idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, -1));
        // Cleared before the listener is installed, so players from an earlier clip cannot become
        // `lastPlayer`.
        players.clear();
        // Replaces any earlier create listener and records every MediaPlayer created from now on,
        // whatever it plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // These values match what the ffmpeg command writes: 320 wide, 240 high, 2000 ms long.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Times are in microseconds, so this registers frames at 0 and 1,000,000. They are blank
        // 32x24 bitmaps, not the clip's real pictures.
        for (long us = 0; us < 2_000_000; us += 1_000_000) {
            ShadowMediaMetadataRetriever.addFrame(path, us, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        }
        return path;
    }

    /**
     * Stderr is merged into stdout and read to the end before waiting, so the process cannot stall
     * on a full pipe. `exitValue` is only read once `waitFor` has returned true, because `||`
     * stops at a timeout. A timeout or a nonzero exit throws with the tool's output in the
     * message; otherwise the output comes back trimmed.
     */
    public static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException(Arrays.toString(command) + " failed: " + out);
        }
        return out.trim();
    }

    /** Finishes preparing the player made last, which then plays, and pauses it at once. */
    public static void prepare(NiceVideoFilterPlayer view) {
        // Throws IndexOutOfBoundsException when no player was created since makeVideo.
        ShadowMediaPlayer shadow = lastPlayer();
        // The state is set before the listener runs, so code checking the player's state inside
        // the callback sees it prepared.
        shadow.setState(ShadowMediaPlayer.State.PREPARED);
        shadow.invokePreparedListener();
        // Pausing stops the playing view, which, per makeVideo's note, would otherwise keep
        // re-posting ticks, so the tests' later `idle()` calls can return.
        view.pause();
    }

    public static ShadowMediaPlayer lastPlayer() {
        return shadowOf(players.get(players.size() - 1));
    }

    /** "width,height" of a video's first stream. */
    public static String size(String path) throws Exception {
        // With `csv=p=0` ffprobe prints only the values, such as "320,240", and tests compare that
        // string directly.
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-of", "csv=p=0", path);
    }

    /** One frame in the middle of a video as packed RGB bytes. */
    public static byte[] frameRgb(String path) throws Exception {
        // `-ss 1` before `-i` seeks to 1 s, the middle of the 2 s clip. rgb24 gives width × height
        // × 3 bytes, for example 320 × 240 × 3 = 230400. The exit code is not checked, so a failed
        // run just gives fewer bytes.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "1", "-i", path, "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        process.waitFor();
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds, for work that other threads post back. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 60 s of wall time. A condition already true returns without running the
        // looper.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives worker threads time to post back before the looper runs what they
            // posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static List<File> files(String dir) {
        File[] files = new File(dir).listFiles();
        // `listFiles` gives null for a missing folder or for a path that is not a folder; both
        // become an empty list. The result is mutable, so callers can `removeAll`.
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    /** The visible text views under a view that show some text, in tree order. */
    private static List<TextView> textViews(View view) {
        List<TextView> out = new ArrayList<>();
        // A view that is INVISIBLE or GONE hides its whole subtree, including children marked
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Subclasses of TextView such as Button and CheckBox count as well; views with empty text
        // are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(textViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Texts of the visible text views under a view, in tree order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        for (TextView tv : textViews(view)) {
            out.add(tv.getText().toString());
        }
        return out;
    }

    /** The visible view under root whose text is the given one, or null. */
    public static View findText(View root, String text) {
        for (TextView tv : textViews(root)) {
            // Compares the exact text without trimming and returns the first match in tree order.
            if (text.equals(tv.getText().toString())) {
                return tv;
            }
        }
        return null;
    }

    /** Texts of the dialog shown last, such as a tip. */
    public static List<String> dialogTexts() {
        return ShadowDialog.getLatestDialog() == null ? new ArrayList<>()
                : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    public static boolean isGray(int r, int g, int b) {
        // Checks only the two neighbouring gaps, so red and blue may differ by up to 22. For
        // example, (100, 111, 122) counts as gray.
        return Math.abs(r - g) < 12 && Math.abs(g - b) < 12;
    }

    public static int rgb(byte[] frame, int width, int x, int y) {
        // The frame is packed rows of three bytes. For width 240, pixel (40, 60) starts at (60 ×
        // 240 + 40) × 3 = 43320. `& 0xff` turns Java's signed bytes into 0–255.
        int i = (y * width + x) * 3;
        return Color.rgb(frame[i] & 0xff, frame[i + 1] & 0xff, frame[i + 2] & 0xff);
    }
}
