/*
 * Robolectric tests for FilterActivity: export with and without ads, a failing render, the play
 * and voice buttons, and how the screen handles its video path. Screens are opened through
 * FilterActivity.Companion.start, so the real launch intent is used. Each export picks a row of
 * recycler_filter, where row 0 means no filter and row 1 gives a colourless result, and then
 * clicks the top bar's right button.
 */
package tai.mengzhu.circle;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sgs.hsaz.kwr.R;
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.util.*;

import tai.mengzhu.circle.activty.function.FilterActivity;
import tai.mengzhu.circle.ad.AdConfig;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String video;
    private ActivityController<FilterActivity> controller;

    @Before
    public void setUp() throws Exception {
        video = TestSupport.makeVideo(tmp.getRoot());
    }

    @After
    public void tearDown() {
        // AdConfig.adDisabled is static, so it is reset after each test; otherwise the next test
        // would run with ads off.
        AdConfig.adDisabled = false;
    }

    private FilterActivity start(String path) {
        // start only fires the intent; the started intent is read back from the shadow application
        // and used to build the activity.
        FilterActivity.Companion.start(App.getContext(), path);
        controller = Robolectric.buildActivity(FilterActivity.class,
                shadowOf(App.getContext()).getNextStartedActivity()).setup();
        return controller.get();
    }

    private static void export(FilterActivity a, int filter) {
        // Flushes the looper so the filter rows are laid out; findViewHolderForAdapterPosition
        // returns null for rows that are not.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.recycler_filter);
        list.findViewHolderForAdapterPosition(filter).itemView.performClick();
        a.findViewById(R.id.topbar_right_btn).performClick();
    }

    private static List<File> saved() {
        return TestSupport.files(App.getContext().getSaveDir());
    }

    @Test
    public void grayExportWritesColourlessVideoAndCloses() throws Exception {
        AdConfig.adDisabled = true;
        FilterActivity a = start(video);
        export(a, 1);
        TestSupport.idleUntil(a::isFinishing);
        assertEquals("导出成功~", ShadowToast.getTextOfLatestToast());
        String out = saved().get(0).getPath();
        // The exported file must sit in the save folder, with a name that starts with VID_ and
        // ends in .mp4.
        assertTrue(out.matches(".*/VID_[^/]+\\.mp4"));
        assertEquals(Set.of(out), ShadowMediaScannerConnection.getSavedPaths());
        byte[] f = TestSupport.frameRgb(out);
        // A full 320 by 240 frame at three bytes per pixel, and every pixel must be gray.
        assertEquals(320 * 240 * 3, f.length);
        for (int i = 0; i < f.length; i += 3) {
            assertTrue(TestSupport.isGray(f[i] & 0xff, f[i + 1] & 0xff, f[i + 2] & 0xff));
        }
    }

    @Test
    public void noFilterOnlyTips() {
        AdConfig.adDisabled = true;
        FilterActivity a = start(video);
        export(a, 0);
        assertTrue(TestSupport.dialogTexts().contains("未使用滤镜，无需导出"));
        assertTrue(saved().isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void withAdsExportPausesThenStartsAfterTheAd() {
        FilterActivity a = start(video);
        NiceVideoFilterPlayer player = a.findViewById(R.id.video_player);
        TestSupport.prepare(player);
        a.findViewById(R.id.qib_play).performClick();
        // With ads on, playback must already be stopped right after the click, and the export
        // dialog must be up after one looper flush.
        export(a, 1);
        assertFalse(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.dialogTexts().contains("正在导出"));
        controller.pause().stop().destroy();
    }

    @Test
    public void failedRenderShowsErrorDialog() throws Exception {
        AdConfig.adDisabled = true;
        FilterActivity a = start(video);
        // Overwriting the clip with three bytes after the screen has opened makes the render fail;
        // the test then waits for the error dialog and its button.
        Files.write(Paths.get(video), new byte[] {1, 2, 3});
        export(a, 1);
        TestSupport.idleUntil(() -> TestSupport.dialogTexts().contains("渲染滤镜失败，视频有误或格式不支持！"));
        assertTrue(TestSupport.dialogTexts().contains("确定"));
        assertTrue(saved().isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void playButtonFollowsPlayerState() {
        FilterActivity a = start(video);
        NiceVideoFilterPlayer player = a.findViewById(R.id.video_player);
        View play = a.findViewById(R.id.qib_play);
        TestSupport.prepare(player);
        assertFalse(play.isSelected());
        play.performClick();
        // The button's selected state follows playback in both directions.
        assertTrue(player.isPlaying() && play.isSelected());
        play.performClick();
        assertFalse(player.isPlaying() || play.isSelected());
    }

    @Test
    public void voiceButtonMutesAndRestoresTheSavedVolume() {
        AudioManager audio = App.getContext().getSystemService(AudioManager.class);
        // Volume 5 is saved when muting and put back when unmuting.
        audio.setStreamVolume(STREAM_MUSIC, 5, 0);
        View voice = start(video).findViewById(R.id.qib_voice);
        voice.performClick();
        assertTrue(voice.isSelected());
        assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));
        voice.performClick();
        assertFalse(voice.isSelected());
        assertEquals(5, audio.getStreamVolume(STREAM_MUSIC));
        audio.setStreamVolume(STREAM_MUSIC, 0, 0);
        voice = start(video).findViewById(R.id.qib_voice);
        // A screen opened at volume 0 starts with the button selected, and unmuting it then sets 7
        // rather than 0.
        assertTrue(voice.isSelected());
        voice.performClick();
        assertEquals(7, audio.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void videoPathRules() throws Exception {
        // A path to a file that does not exist makes the screen finish at once and show a toast.
        assertTrue(start(tmp.getRoot() + "/none.mp4").isFinishing());
        assertEquals("视频有误或不存在！", ShadowToast.getTextOfLatestToast());
        File copy = new File(App.getContext().getCachePath(), "clip.mp4");
        Files.copy(Paths.get(video), copy.toPath());
        start(copy.getPath());
        controller.pause().stop().destroy();
        // A video under the cache path is deleted when the screen is destroyed, so the copies
        // MainActivity makes there do not pile up.
        assertFalse(copy.exists());
    }
}
