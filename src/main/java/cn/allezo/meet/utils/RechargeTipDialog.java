/*
 * Fixed-layout dialog with sure and cancel buttons. The caller may set a DialogCallback, whose
 * onSure runs on the sure button just before the dialog closes.
 */
package cn.allezo.meet.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import cn.allezo.meet.R;

/**
 * 提示定位服务未开启：确定执行回调 onSure 并关闭，取消直接关闭
 */
public class RechargeTipDialog extends Dialog {

    private DialogCallback mCallback;

    public RechargeTipDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.utils_recharge_tip);
        // Taps outside the dialog do not dismiss it, so the user has to choose one of the buttons.
        setCanceledOnTouchOutside(false);
        findViewById(R.id.utils_tip_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without setCallback, the sure button only dismisses.
                if (mCallback != null) {
                    mCallback.onSure();
                }
                dismiss();
            }
        });
        findViewById(R.id.utils_tip_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setCallback(DialogCallback callback) {
        mCallback = callback;
    }
}
