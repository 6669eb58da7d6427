/*
 * Robolectric tests that start MainActivity, tap an entry found by its visible text and check the
 * intent it starts. The wallpaper entry goes straight to BzActivity with a position. The video
 * entry first asks for a video to be picked. Only the result delivered for that pick leads on to
 * the tool screen, which gets the path of a copy of the picked file.
 */
package tai.mengzhu.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import tai.mengzhu.circle.activty.BzActivity;
import tai.mengzhu.circle.activty.MainActivity;
import tai.mengzhu.circle.activty.function.FilterActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wallpaperEntryOpensItsCategory() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.findText(main.getWindow().getDecorView(), "太空人").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BzActivity.class.getName(), next.getComponent().getClassName());
        // The title "太空人" maps to position 2, the same index WallpaperTest uses when it opens that
        // category.
        assertEquals(2, next.getIntExtra("clickPos", -1));
    }

    @Test
    public void videoEntryHandsTheCopiedPickToItsTool() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.findText(main.getWindow().getDecorView(), "视频滤镜").performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        // Three known bytes make it possible to check that the copy holds the whole picked content
        // and not just an empty file.
        File picked = tmp.newFile("picked.mp4");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        // Answers the pick as a picker would, with RESULT_OK and a file URI, so MainActivity's
        // result handling runs.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent tool = shadowOf(main).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), tool.getComponent().getClassName());
        String copy = tool.getStringExtra("Video");
        // The tool gets a path under the app's cache path rather than the picked file's own path,
        // so it is working on a copy.
        assertTrue(copy.startsWith(App.getContext().getCachePath()));
        assertEquals(3, new File(copy).length());
    }
}
