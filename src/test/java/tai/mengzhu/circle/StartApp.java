/*
 * Opens the launcher screen and prints its texts. When an entry is named, it taps it and opens and
 * prints the screen that tap starts. If the tap asks for content instead of naming a screen, it
 * first answers with a generated clip and then follows the activity started in response.
 */
package tai.mengzhu.circle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the app from its launcher intent and prints what the screen shows. With -Dentry=TEXT it
 * taps that entry (a video entry gets a clip made by ffmpeg) and prints the screen that opens.
 * Not part of the suite: mvn -B test -Dtest=StartApp [-Dentry=视频滤镜]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        // The launch intent comes from the package manager, so the first screen is whichever
        // activity the manifest marks for launching and not a fixed class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = open(launch);
        String entry = System.getProperty("entry");
        if (entry == null) {
            // Without the property the run ends after printing the first screen.
            return;
        }
        View button = TestSupport.findText(main.getWindow().getDecorView(), entry);
        if (button == null) {
            throw new IllegalArgumentException("no entry " + entry);
        }
        button.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // A content request is answered with a clip and RESULT_OK, and the intent the activity
        // starts in reply replaces `next`. Only a screen intent reaches `open`.
        if (Intent.ACTION_GET_CONTENT.equals(next.getAction())) {
            System.out.println("picks a video (" + next.getType() + "): a test clip is given");
            String clip = TestSupport.makeVideo(tmp.getRoot());
            shadowOf(main).receiveResult(next, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(clip))));
            next = shadowOf(main).getNextStartedActivity();
        }
        open(next);
    }

    /**
     * Needs an explicit component, since it loads that class by name. It throws
     * ClassNotFoundException when the class is absent. `setup` takes the screen through its
     * creation steps up to resumed, so the printed texts are those of a shown screen.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        System.out.println(activity.getClass().getSimpleName() + ": " + TestSupport.texts(activity.getWindow().getDecorView()));
        return activity;
    }
}
