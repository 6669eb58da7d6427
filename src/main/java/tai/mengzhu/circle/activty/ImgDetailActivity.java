/*
 * Shows one wallpaper full screen with banner ads and lets the user save it. start puts the image
 * URL in the "img" extra, and initViews reads it back, loads it with Glide and wires the back and
 * download buttons. A download first asks for storage write permission, then hands the same URL to
 * DownloadHelper. On success it refreshes the gallery for the saved path.
 */
package tai.mengzhu.circle.activty;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.quexin.pickmedialib.util.MediaUtils;
import com.quexin.pickmedialib.util.permission.PermissionHelper;
import com.sgs.hsaz.kwr.R;

import java.util.ArrayList;
import java.util.List;

import tai.mengzhu.circle.ad.AdActivity;
import tai.mengzhu.circle.util.DownloadCallback;
import tai.mengzhu.circle.util.DownloadHelper;

public class ImgDetailActivity extends AdActivity {
    private List<String> mDatas = new ArrayList<>();
    @BindView(R.id.rvImage)
    ImageView rvImage;
    @BindView(R.id.back)
    ImageView back;
    @BindView(R.id.ivDownload)
    QMUIAlphaImageButton ivDownload;
    /**
     * URL taken from the "img" extra and shared by the Glide load and the download.
     */
    private String imageUrl;

    private void onBackClicked(View v) {
        finish();
    }

    private void onDownloadClicked(View v) {
        // Nothing happens on denial; the download starts only from onGranted.
        PermissionHelper.request(mActivity, "保存壁纸", new PermissionHelper.Callback() {
                    @Override
                    public void onDenied() {

                    }

                    @Override
                    public void onGranted() {
                        DownloadHelper.INSTANCE.download(mActivity, imageUrl, new DownloadCallback() {
                            @Override
                            public void onSuccess(String path) {
                                hideLoading();
                                // Registers the saved file with the media gallery so it appears
                                // there.
                                MediaUtils.refreshGallery(mActivity, path);
                                Toast.makeText(mActivity, "下载成功", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure() {
                                // Failure only ends the loading state; no message is shown.
                                hideLoading();
                            }
                        });
                    }
                },
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The key "img" must match the one initViews reads.
     */
    public static void start(Context ctx, String imgUrl) {
        Intent it = new Intent(ctx, ImgDetailActivity.class);
        it.putExtra("img", imgUrl);
        ctx.startActivity(it);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void initViews() {
        showBannerAd((ViewGroup) findViewById(R.id.bannerView), (ViewGroup) findViewById(R.id.bannerView2));
        back.setOnClickListener(v -> {
            onBackClicked(v);
        });
        imageUrl = getIntent().getStringExtra("img");
        // The placeholder stays in rvImage until the image arrives.
        Glide.with(mContext)
                .load(imageUrl)
                .placeholder(R.mipmap.img_default)
                .into(rvImage);
        ivDownload.setOnClickListener(v -> {
            onDownloadClicked(v);
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_img;
    }
}
