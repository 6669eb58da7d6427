/*
 * Robolectric tests for BeautifyActivity, opened on a generated clip passed as the PATH extra with
 * type 0. Native graphics are on, so exported videos can be decoded back into RGB frames. Each
 * test clicks views and list items, flushes the main looper after each step, and then checks the
 * save folder, the media scanner, the toast, the activity result and sample pixels.
 */
package tai.mengzhu.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.marvhong.videoeffect.stickers.StickerView;
import com.marvhong.videoeffect.stickers.TextSticker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import tai.mengzhu.circle.activty.function.BeautifyActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautifyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String clip;
    private BeautifyActivity a;

    @Before
    public void open() throws Exception {
        // The clip lives in a folder the rule deletes after each test, so a test is free to delete
        // it.
        clip = TestSupport.makeVideo(tmp.getRoot());
        // Granted before launch, so any permission check the activity makes during export passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BeautifyActivity.class)
                .putExtra("PATH", clip).putExtra("type", 0);
        a = Robolectric.buildActivity(BeautifyActivity.class, i).setup().get();
        TestSupport.prepare(a.findViewById(R.id.y0));
        idle();
    }

    @Test
    public void frameExportBurnsTheFrameAroundTheVideo() throws Exception {
        a.findViewById(R.id.S).performClick();
        tap(R.id.c0, 0);
        a.findViewById(R.id.L).performClick();
        export();
        // Export completes asynchronously; idleUntil keeps flushing the looper until the screen
        // finishes.
        TestSupport.idleUntil(a::isFinishing);
        List<File> out = TestSupport.files(App.getContext().getSaveDir());
        assertEquals(1, out.size());
        String path = out.get(0).getPath();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        byte[] f = TestSupport.frameRgb(path);
        byte[] src = TestSupport.frameRgb(clip);
        // Points are x, y in a 320-wide frame: (316, 120) near the right edge and (160, 236) near
        // the bottom must be 244,67,54, while the centre (160, 120) must still match the source
        // clip.
        assertNear(Color.rgb(244, 67, 54), TestSupport.rgb(f, 320, 316, 120));
        assertNear(Color.rgb(244, 67, 54), TestSupport.rgb(f, 320, 160, 236));
        assertNear(TestSupport.rgb(src, 320, 160, 120), TestSupport.rgb(f, 320, 160, 120));
    }

    @Test
    public void nothingOrAClearedFrameIsNotExported() throws Exception {
        export();
        // The same tip must also appear after S, item 0 of c0 and then E, and the save folder must
        // stay empty.
        assertTrue(TestSupport.dialogTexts().contains("未修改视频，无需导出"));
        a.findViewById(R.id.S).performClick();
        tap(R.id.c0, 0);
        a.findViewById(R.id.E).performClick();
        export();
        assertTrue(TestSupport.dialogTexts().contains("未修改视频，无需导出"));
        assertTrue(TestSupport.files(App.getContext().getSaveDir()).isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void failedOverlayShowsItsTipAndStays() throws Exception {
        a.findViewById(R.id.S).performClick();
        tap(R.id.c0, 0);
        // Deleting the source after a choice has been made makes the export fail.
        new File(clip).delete();
        export();
        TestSupport.idleUntil(() -> TestSupport.dialogTexts().contains("导出失败，可能视频被处理过或格式支持"));
        assertTrue(TestSupport.files(App.getContext().getSaveDir()).isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void textStickerNeedsTextAndTakesTheCheckedColour() throws Exception {
        a.findViewById(R.id.W).performClick();
        TestSupport.idleUntil(() -> ((RecyclerView) a.findViewById(R.id.e0)).getAdapter().getItemCount() > 0);
        tap(R.id.Y, 2);
        a.findViewById(R.id.C).performClick();
        // button1 is the dialog's positive button; with the field empty it must toast, keep the
        // dialog open and add no sticker.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(android.R.id.button1).performClick();
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());
        StickerView stickers = a.findViewById(R.id.m0);
        assertTrue(stickers.isEmpty() && d.isShowing());
        ((EditText) d.findViewById(android.R.id.edit)).setText("Hi");
        d.findViewById(android.R.id.button1).performClick();
        assertFalse(d.isShowing());
        TextSticker t = (TextSticker) stickers.getCurrentSticker();
        assertEquals("Hi", t.getText());
        // The same colour as Color.rgb(244, 67, 54), expected here after item 2 of Y was tapped.
        assertEquals(Color.parseColor("#f44336"), t.getColor());
    }

    @Test
    public void grayFilterExportWritesOneColourlessVideo() throws Exception {
        a.findViewById(R.id.R).performClick();
        tap(R.id.b0, 1);
        export();
        TestSupport.idleUntil(a::isFinishing);
        List<File> out = TestSupport.files(App.getContext().getSaveDir());
        assertEquals(1, out.size());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.get(0).getPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        byte[] f = TestSupport.frameRgb(out.get(0).getPath());
        // Samples every 97th pixel; a stride of 3 * 97 bytes keeps p on a red byte, so p + 1 and p
        // + 2 are its green and blue.
        for (int p = 0; p < f.length; p += 3 * 97) {
            assertTrue(TestSupport.isGray(f[p] & 0xff, f[p + 1] & 0xff, f[p + 2] & 0xff));
        }
    }

    private void export() {
        // The id of the top bar's right button comes from the library's R class, not the app's.
        a.findViewById(com.sgs.hsaz.kwr.R.id.topbar_right_btn).performClick();
        idle();
    }

    private void tap(int list, int pos) {
        idle();
        ((RecyclerView) a.findViewById(list)).findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNear(int want, int got) {
        // Passes when the channel differences add up to less than 60; for example, 244,67,54
        // against 230,70,60 gives 14 + 3 + 6 = 23.
        assertTrue(Integer.toHexString(want) + " vs " + Integer.toHexString(got),
                Math.abs(Color.red(want) - Color.red(got)) + Math.abs(Color.green(want) - Color.green(got))
                        + Math.abs(Color.blue(want) - Color.blue(got)) < 60);
    }
}
