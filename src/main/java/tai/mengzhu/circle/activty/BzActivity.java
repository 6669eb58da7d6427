/*
 * Shows a three-column grid of wallpaper thumbnails for one category and opens the tapped one full
 * screen. initViews wires the back button and the grid, reads the category index from the
 * launching intent, then calls loadBizhiList. That method parses the category's JSON on a worker
 * thread and posts the title and thumbnail URLs back to the UI thread. The adapter holds only the
 * small URLs, so a tap passes a thumbnail URL on to ImgDetailActivity.
 */
package tai.mengzhu.circle.activty;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.sgs.hsaz.kwr.R;

import java.util.ArrayList;
import java.util.List;

import tai.mengzhu.circle.ad.AdActivity;
import tai.mengzhu.circle.adapter.BzAdapter;
import tai.mengzhu.circle.decoration.GridSpaceItemDecoration;
import tai.mengzhu.circle.entity.BiZhiModel;
import tai.mengzhu.circle.util.JsonLoader;

public class BzActivity extends AdActivity {
    @BindView(R.id.rv)
    RecyclerView rv;
    @BindView(R.id.topbar)
    QMUITopBarLayout topbar;
    /**
     * Category index from the intent extra "clickPos". It stays -1 until initViews reads it, and
     * the switch in loadBizhiList uses it to pick the JSON asset.
     */
    private int clickPos = -1;
    private BzAdapter adapter;
    /**
     * Written by the worker thread in loadBizhiList and read on the UI thread by the Runnable that
     * thread posts afterwards.
     */
    private List<BiZhiModel> bizhiList;


    private void setupRecycler() {
        rv.setLayoutManager(new GridLayoutManager(mContext, 3));
        // Span count 3 matches the layout manager. Both spacings are converted from dp to pixels
        // so they scale with screen density.
        rv.addItemDecoration(new GridSpaceItemDecoration(3, QMUIDisplayHelper.dp2px(mContext, 16), QMUIDisplayHelper.dp2px(mContext, 22)));
        // No list is passed here; rows arrive through setList once loadBizhiList finishes.
        adapter = new BzAdapter(null);
        rv.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // The outer adapter field is read because the parameter is wildcard-typed; its
                // items are the smallUrl strings set in loadBizhiList.
                String imgUrl = (String) BzActivity.this.adapter.getItem(position);
                ImgDetailActivity.start(mContext, imgUrl);
            }
        });
    }

    private void onBackClicked(View v) {
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bz;
    }


    @Override
    protected void initViews() {
        topbar.addLeftImageButton(R.mipmap.icon_back_white, R.id.qmui_topbar_item_left_back)
                .setOnClickListener(v -> onBackClicked(v));
        // The adapter must exist before loadBizhiList starts, since its UI-thread callback calls
        // adapter.setList.
        setupRecycler();
        clickPos = getIntent().getIntExtra("clickPos", -1);
        loadBizhiList();
    }

    // Parses the wallpaper list of the chosen category off the UI thread, then shows the thumbnails
    private void loadBizhiList() {
        showLoading("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (clickPos) {
                    case 0:
                        // Views may only be touched on the UI thread, so the worker posts the
                        // title instead of setting it.
                        runOnUiThread(() -> topbar.setTitle("海绵宝宝"));
                        // The anonymous TypeToken subclass keeps the generic List<BiZhiModel>
                        // type, which Gson needs to build model objects.
                        bizhiList = new com.google.gson.Gson().fromJson(JsonLoader.load("海绵宝宝.json"), new com.google.gson.reflect.TypeToken<List<BiZhiModel>>() {
                        }.getType());
                        break;
                    case 1:
                        runOnUiThread(() -> topbar.setTitle("星黛露"));
                        bizhiList = new com.google.gson.Gson().fromJson(JsonLoader.load("星黛露.json"), new com.google.gson.reflect.TypeToken<List<BiZhiModel>>() {
                        }.getType());
                        break;
                    case 2:
                        runOnUiThread(() -> topbar.setTitle("太空人"));
                        bizhiList = new com.google.gson.Gson().fromJson(JsonLoader.load("太空人.json"), new com.google.gson.reflect.TypeToken<List<BiZhiModel>>() {
                        }.getType());
                        break;
                    case 3:
                        runOnUiThread(() -> topbar.setTitle("动漫"));
                        bizhiList = new com.google.gson.Gson().fromJson(JsonLoader.load("动漫.json"), new com.google.gson.reflect.TypeToken<List<BiZhiModel>>() {
                        }.getType());
                        break;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // Each model adds its smallUrl, so three parsed models give a three-cell
                        // grid.
                        List<String> list = new ArrayList<>();
                        for (BiZhiModel model : bizhiList) {
                            list.add(model.smallUrl);
                        }
                        adapter.setList(list);

                    }
                });

            }
        }).start();
    }
}
