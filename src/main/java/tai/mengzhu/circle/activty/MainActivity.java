/*
 * Builds the home screen at run time: each entry is a button appended to the entries layout and
 * runs its own action. A plain entry opens a screen directly. A video entry stores its tool in
 * videoTool and launches the system content picker for video. onVideoPicked then copies the chosen
 * content into the cache folder and passes the copy's absolute path to the stored tool.
 */
package tai.mengzhu.circle.activty;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.util.Consumer;

import com.sgs.hsaz.kwr.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tai.mengzhu.circle.App;
import tai.mengzhu.circle.ad.AdActivity;
import tai.mengzhu.circle.activty.function.BeautifyActivity;
import tai.mengzhu.circle.activty.function.CropActivity;
import tai.mengzhu.circle.activty.function.FilterActivity;
import tai.mengzhu.circle.activty.function.InvertedActivity;
import tai.mengzhu.circle.activty.function.RotateActivity;

/**
 * The start: one entry per job. A video tool first asks for a video, copies it under the cache
 * path and hands that copy to the tool.
 */
public class MainActivity extends AdActivity {
    /**
     * Each index goes to BzActivity as the clickPos extra, so the order of this array is the order
     * that screen receives.
     */
    private static final String[] CATEGORIES = {"海绵宝宝", "星黛露", "太空人", "动漫"};
    private ActivityResultLauncher<String> pickVideo;
    private Consumer<String> videoTool;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        // Registered from initViews, which onCreate calls, because a result launcher must be
        // registered before the activity is started.
        pickVideo = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onVideoPicked);
        for (int i = 0; i < CATEGORIES.length; i++) {
            // A copy made for each pass, since the lambda can only capture an effectively final
            // variable.
            int clickPos = i;
            addEntry(CATEGORIES[i], () -> startActivity(new Intent(this, BzActivity.class).putExtra("clickPos", clickPos)));
        }
        addEntry("手机清灰", () -> startActivity(new Intent(this, DeashActivity.class)));
        addVideoEntry("视频旋转", path -> RotateActivity.start(this, path));
        addVideoEntry("视频倒放", path -> InvertedActivity.Companion.start(this, path));
        addVideoEntry("视频滤镜", path -> FilterActivity.Companion.start(this, path));
        addVideoEntry("视频裁切", path -> CropActivity.Companion.start(this, path));
        addVideoEntry("视频剪辑", path -> BeautifyActivity.Companion.start(this, path, 0));
        addVideoEntry("视频贴纸", path -> BeautifyActivity.Companion.start(this, path, 1));
    }

    private void addEntry(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        ((LinearLayout) findViewById(R.id.entries)).addView(button);
    }

    private void addVideoEntry(String text, Consumer<String> tool) {
        addEntry(text, () -> {
            // Only the last tapped tool is kept, so the picker result always goes to the entry
            // tapped most recently.
            videoTool = tool;
            pickVideo.launch("video/*");
        });
    }

    private void onVideoPicked(Uri uri) {
        // A null uri means the picker was closed without a choice; a null tool means no video
        // entry was tapped.
        if (uri == null || videoTool == null) {
            return;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        // The millisecond stamp keeps earlier copies from being overwritten; with no known
        // extension the name becomes picked_<millis>.mp4.
        File copy = new File(App.getContext().getCachePath(),
                "picked_" + System.currentTimeMillis() + "." + (extension == null ? "mp4" : extension));
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A failed copy returns before the tool runs, and the file written so far stays in the
            // cache folder.
            showToast("视频读取失败");
            return;
        }
        videoTool.accept(copy.getAbsolutePath());
    }
}
