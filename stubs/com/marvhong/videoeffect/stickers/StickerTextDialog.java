// Stand-in for the video-effect library's text-input dialog: an EditText (android.R.id.edit)
// and a confirm button (android.R.id.button1) that reports to an OnConfirmListener.
package com.marvhong.videoeffect.stickers;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class StickerTextDialog extends Dialog {

    public interface OnConfirmListener {
        void onConfirm(StickerTextDialog dialog);
    }

    private final EditText editText;
    private OnConfirmListener listener;

    public StickerTextDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        editText = new EditText(context);
        editText.setId(android.R.id.edit);
        editText.setHint("请输入文字");
        root.addView(editText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button confirm = new Button(context);
        confirm.setId(android.R.id.button1);
        confirm.setText("确定");
        // The listener decides whether to dismiss.
        confirm.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm(this);
            }
        });
        root.addView(confirm, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /** The EditText's current text. */
    public String getText() {
        return editText.getText().toString();
    }
}
