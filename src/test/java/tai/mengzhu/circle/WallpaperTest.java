/*
 * Tests the wallpaper screens. BzActivity, opened with a `clickPos`, must show that category's
 * title and one cell per entry of the matching asset JSON, and a tapped cell must open
 * ImgDetailActivity with its URL. Downloads run against a local HTTP server. A served image must
 * land in the save folder, reach the media scanner and give a toast; a failed one must leave no
 * file and no toast.
 */
package tai.mengzhu.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.sgs.hsaz.kwr.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.List;

import tai.mengzhu.circle.activty.BzActivity;
import tai.mengzhu.circle.activty.ImgDetailActivity;
import tai.mengzhu.circle.adapter.BzAdapter;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Five bytes served as the image; a saved file must equal them byte for byte.
     */
    private static final byte[] JPG = {(byte) 0xFF, (byte) 0xD8, 7, 8, 9};

    @Test
    public void eachCategoryShowsItsTitleAndOneCellPerEntry() throws Exception {
        // The array index is the `clickPos` that opens each category.
        String[] titles = {"海绵宝宝", "星黛露", "太空人", "动漫"};
        for (int i = 0; i < 4; i++) {
            BzActivity bz = open(i);
            assertEquals(titles[i], ((QMUITopBarLayout) bz.findViewById(R.id.topbar)).getTopBar().getTitle().toString());
            // The expected list is each entry's `smallUrl`, in file order, from
            // `src/main/assets/<title>.json`.
            assertEquals(urls(titles[i]), ((BzAdapter) ((RecyclerView) bz.findViewById(R.id.rv)).getAdapter()).getData());
        }
    }

    @Test
    public void tapOnACellOpensThatImage() throws Exception {
        BzActivity bz = open(2);
        ((RecyclerView) bz.findViewById(R.id.rv)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(bz).getNextStartedActivity();
        assertEquals(ImgDetailActivity.class.getName(), next.getComponent().getClassName());
        // The cell at position 1 must hand over the second URL of the same list.
        assertEquals(urls("太空人").get(1), next.getStringExtra("img"));
    }

    @Test
    public void grantedSaveWritesTheServedBytesToTheGallery() throws Exception {
        // Served path: exactly one file, holding the served bytes, passed to the media scanner and
        // followed by a toast.
        save("/w/1.jpg");
        List<File> saved = TestSupport.files(App.getContext().getSaveDir());
        assertEquals(1, saved.size());
        assertArrayEquals(JPG, Files.readAllBytes(saved.get(0).toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.get(0).getAbsolutePath()));
        assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSaveLeavesNoFileNorToast() throws Exception {
        // No context matches this path, so the server answers with an error status instead of the
        // image.
        save("/missing.jpg");
        assertEquals(List.of(), TestSupport.files(App.getContext().getSaveDir()));
        assertNull(ShadowToast.getLatestToast());
    }

    private BzActivity open(int clickPos) throws Exception {
        BzActivity bz = Robolectric.buildActivity(BzActivity.class,
                new Intent(App.getContext(), BzActivity.class).putExtra("clickPos", clickPos)).setup().get();
        // The list fills in after setup, so the test waits until the adapter has items.
        TestSupport.idleUntil(() -> ((RecyclerView) bz.findViewById(R.id.rv)).getAdapter().getItemCount() > 0);
        return bz;
    }

    private void save(String path) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/w/1.jpg", ex -> {
            ex.sendResponseHeaders(200, JPG.length);
            ex.getResponseBody().write(JPG);
            ex.close();
        });
        server.start();
        shadowOf(App.getContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A plain host activity lets the intent built by `start` be captured from its shadow and
        // used to build the detail screen.
        Activity host = Robolectric.setupActivity(Activity.class);
        ImgDetailActivity.start(host, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        Robolectric.buildActivity(ImgDetailActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get().findViewById(R.id.ivDownload).performClick();
        // The download shows a dialog while it runs; the wait ends once it is no longer showing.
        TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // `stop(0)` stops the server at once, without waiting for exchanges to end.
        server.stop(0);
    }

    private static List<String> urls(String title) throws Exception {
        return JsonParser.parseString(Files.readString(Path.of("src/main/assets", title + ".json"))).getAsJsonArray()
                .asList().stream().map(e -> e.getAsJsonObject().get("smallUrl").getAsString()).toList();
    }
}
