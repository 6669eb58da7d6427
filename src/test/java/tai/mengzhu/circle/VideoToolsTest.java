/*
 * Tests the rotate, reverse and crop screens against a real clip passed as the `videoPath` extra.
 * The `export` helper taps save, waits for the toast that follows the background work, and returns
 * the files that appeared in the app's save folder. Those files are then measured with ffprobe or
 * sampled with ffmpeg. Other tests check that refusals and failed runs write nothing and leave the
 * screen open, or close it when the input is unusable.
 */
package tai.mengzhu.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.widget.CheckBox;

import com.sgs.hsaz.kwr.R;
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import tai.mengzhu.circle.activty.function.*;

@RunWith(RobolectricTestRunner.class)
public class VideoToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A fresh clip for each test, in that test's own temporary folder.
     */
    private String video;

    @Before
    public void setUp() throws Exception {
        // Granted before any screen opens, for every test in the class.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a dotted folder, as app folders are: the saved name takes the file's extension alone
        video = TestSupport.makeVideo(tmp.newFolder("clips.v1"));
    }

    /**
     * `setup` takes the screen through its creation steps up to resumed.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T open(Class<T> type, String path) {
        return open(type, new Intent().putExtra("videoPath", path));
    }

    /**
     * Zero times taps nothing; the refusal test relies on that.
     */
    private static void tap(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) activity.findViewById(id).performClick();
    }

    private static void boxes(Activity activity, boolean video, boolean audio) {
        ((CheckBox) activity.findViewById(R.id.cb_inverted_video)).setChecked(video);
        ((CheckBox) activity.findViewById(R.id.cb_inverted_audio)).setChecked(audio);
    }

    // taps export, waits for its toast, returns the files it added
    private static List<File> export(Activity activity) throws Exception {
        String dir = App.getContext().getSaveDir();
        List<File> before = TestSupport.files(dir);
        // The toast count is taken before the tap, so the wait ends at the first new toast whether
        // export succeeds or fails.
        int toasts = ShadowToast.shownToastCount();
        tap(activity, R.id.topbar_right_btn, 1);
        // If no toast comes, this fails with "timed out" after 60 s.
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        List<File> added = TestSupport.files(dir);
        // Files are matched by path, so only names new to the folder remain.
        added.removeAll(before);
        return added;
    }

    private static String saved(Activity activity) throws Exception {
        List<File> added = export(activity);
        assertEquals("保存成功~", ShadowToast.getTextOfLatestToast());
        // A successful save also finishes the screen, and exactly one file must have been added.
        assertTrue(activity.isFinishing());
        assertEquals(1, added.size());
        return added.get(0).getPath();
    }

    @Test
    public void rotateWritesTheTurnAsPreviewed() throws Exception {
        RotateActivity activity = open(RotateActivity.class, video);
        tap(activity, R.id.qib_rotate, 1);
        String out = saved(activity);
        // One tap turns a 320x240 clip into 240x320.
        assertEquals("240,320", TestSupport.size(out));
        byte[] in = TestSupport.frameRgb(video), turned = TestSupport.frameRgb(out);
        // a quarter turn counter-clockwise: out(x, y) = in(319 - y, x)
        for (int[] p : new int[][] {{40, 60}, {200, 60}, {40, 260}, {200, 260}}) {
            // For the point (40, 60), the output pixel in the 240-wide frame is compared with
            // input pixel (259, 40) in the 320-wide frame. A total channel difference under 60
            // allows for re-encoding loss.
            int a = TestSupport.rgb(turned, 240, p[0], p[1]), b = TestSupport.rgb(in, 320, 319 - p[1], p[0]);
            assertTrue(Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                    + Math.abs(Color.blue(a) - Color.blue(b)) < 60);
        }
    }

    @Test
    public void rotateFreesItsPlayerWhenItsViewGoes() {
        // The controller is kept so the test can drive pause itself.
        ActivityController<RotateActivity> screen = Robolectric.buildActivity(RotateActivity.class,
                new Intent().putExtra("videoPath", video)).setup();
        TextureView view = screen.get().findViewById(R.id.texture_view);
        // A texture is handed to the view's listener as if the display had attached one; after
        // pause it is destroyed, and the newest player must then be in END, that is released.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 320);
        screen.pause();
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        assertEquals(ShadowMediaPlayer.State.END, TestSupport.lastPlayer().getState());
    }

    @Test
    public void reverseWritesAFileForEachBoxChoice() throws Exception {
        // Video only, audio only, and both; the choice with neither box is covered by
        // refusalsWriteNothing. Each choice gets a fresh screen.
        for (boolean[] choice : new boolean[][] {{true, false}, {false, true}, {true, true}}) {
            InvertedActivity activity = open(InvertedActivity.class, video);
            boxes(activity, choice[0], choice[1]);
            String out = saved(activity);
            assertTrue(out, new File(out).getName().matches("video_.+\\.mp4"));
            // Reversing keeps the original 320x240 size.
            assertEquals("320,240", TestSupport.size(out));
        }
    }

    @Test
    public void cropWritesTheFrameInVideoPixels() throws Exception {
        CropActivity activity = open(CropActivity.class, video);
        // Finishing preparation gives the player a video size; idling then runs the work posted
        // from it before saving.
        TestSupport.prepare(activity.findViewById(R.id.video_filter_player));
        shadowOf(Looper.getMainLooper()).idle();
        // the crop view's own frame: its bitmap, fitted to the video, inset 10% a side
        assertEquals("256,192", TestSupport.size(saved(activity)));
    }

    @Test
    public void cropResumesWhereItWasLeft() {
        ActivityController<CropActivity> screen = Robolectric.buildActivity(CropActivity.class,
                new Intent().putExtra("videoPath", video)).setup();
        NiceVideoFilterPlayer player = screen.get().findViewById(R.id.video_filter_player);
        TestSupport.prepare(player);
        // 1000 ms, the middle of the clip, so a reset to 0 would fail the check after resuming.
        player.seekTo(1000);
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the seek that resuming asks for
        assertEquals(1000, player.getCurrentPosition());
        // Pauses the view again so it does not keep playing.
        player.pause();
    }

    @Test
    public void refusalsWriteNothing() throws Exception {
        // A path in the temporary folder that is never created.
        Intent missing = new Intent().putExtra("videoPath", tmp.getRoot() + "/none.mp4");
        // Rotate gets no extra at all; the other two get a file that does not exist. Each must
        // finish with one toast, three in all, all with the same text.
        for (Activity activity : List.of(open(RotateActivity.class, new Intent()),
                open(InvertedActivity.class, missing), open(CropActivity.class, missing)))
            assertTrue(activity.isFinishing());
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("视频有误或不存在！", ShadowToast.getTextOfLatestToast());
        RotateActivity rotate = open(RotateActivity.class, video);
        // Zero taps and four quarter turns both leave the video unrotated. The dialog is reset
        // each round, so only this attempt's dialog is read.
        for (int taps : new int[] {0, 4}) {
            ShadowDialog.reset();
            tap(rotate, R.id.qib_rotate, taps);
            tap(rotate, R.id.topbar_right_btn, 1);
            assertEquals(List.of("未旋转，无需保存"), TestSupport.dialogTexts());
        }
        InvertedActivity inverted = open(InvertedActivity.class, video);
        boxes(inverted, false, false);
        // With neither box ticked, export adds no file and shows a toast instead.
        assertEquals(List.of(), export(inverted));
        assertEquals("至少有一个视频或音频倒放！", ShadowToast.getTextOfLatestToast());
        // Refusals at save time keep both screens open, unlike refusals of a bad input at start.
        assertFalse(rotate.isFinishing() || inverted.isFinishing());
        assertEquals(List.of(), TestSupport.files(App.getContext().getSaveDir()));
    }

    @Test
    public void failedRunSavesNothing() throws Exception {
        // `newFile` creates an empty file, so the path exists but processing fails.
        InvertedActivity activity = open(InvertedActivity.class, tmp.newFile("bad.mp4").getPath());
        assertEquals(List.of(), export(activity));
        assertEquals("处理失败，可能格式不支持或已处理过！", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
