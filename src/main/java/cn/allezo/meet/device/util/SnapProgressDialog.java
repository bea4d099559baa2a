/*
 * Modal progress dialog in the app's dialog style, whose text can be replaced at any time through
 * setMessage.
 */
package cn.allezo.meet.device.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.allezo.meet.R;

/**
 * 带转圈进度条和提示文字的小对话框
 */
public class SnapProgressDialog extends Dialog {

    private final TextView mMessage;

    public SnapProgressDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.utils_snap_progress);
        // Outside touches do not dismiss it, but the back key still does unless it is made
        // non-cancelable.
        setCanceledOnTouchOutside(false);
        mMessage = findViewById(R.id.utils_progress_message);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }
}
