/*
 * Three-button dialog. builder() creates it and binds every button, so each button closes the
 * dialog even without a caller listener. The setPositiveButton methods must be called after
 * builder(); they replace that binding with one that runs the given listener first.
 */
package cn.allezo.meet.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.allezo.meet.R;

/**
 * 连接记录仪对话框：选择WiFi / 连接预览 / 取消，点击后执行对应监听并关闭
 */
public class AlertDialog {

    private final Context mContext;
    private Dialog mDialog;
    private TextView mTitle;

    public AlertDialog(Context context) {
        mContext = context;
    }

    public AlertDialog builder() {
        View view = View.inflate(mContext, R.layout.utils_alert_dialog, null);
        mTitle = view.findViewById(R.id.utils_alert_title);
        mDialog = new Dialog(mContext, R.style.dialog);
        mDialog.setContentView(view);
        // Default bindings, so a button the caller never sets still dismisses the dialog.
        setPositiveButton(null);
        setPositiveButton1(null);
        setPositiveButton2(null);
        return this;
    }

    public AlertDialog setTitle(String title) {
        mTitle.setText(title);
        // A null or empty title hides the title view instead of leaving a blank line.
        mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    /** 选择记录仪WiFi */
    public AlertDialog setPositiveButton(View.OnClickListener listener) {
        return bind(R.id.utils_alert_wifi, listener);
    }

    /** 连接并预览 */
    public AlertDialog setPositiveButton1(View.OnClickListener listener) {
        return bind(R.id.utils_alert_connect, listener);
    }

    /** 取消 */
    public AlertDialog setPositiveButton2(View.OnClickListener listener) {
        return bind(R.id.utils_alert_cancel, listener);
    }

    private AlertDialog bind(int id, final View.OnClickListener listener) {
        // The button is looked up through the dialog, which works because setContentView already
        // ran in builder().
        mDialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener only dismisses.
                if (listener != null) {
                    listener.onClick(v);
                }
                mDialog.dismiss();
            }
        });
        return this;
    }

    public void show() {
        mDialog.show();
    }
}
