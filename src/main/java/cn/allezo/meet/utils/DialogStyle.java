/*
 * Dialog built from a caller's view and theme that resizes its window only for the dimensions
 * given as non-zero.
 */
package cn.allezo.meet.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * 以指定样式显示给定布局的对话框，宽高为 0 时保持布局自身大小
 */
public class DialogStyle extends Dialog {

    public DialogStyle(Context context, int width, int height, View layout, int style) {
        super(context, style);
        setContentView(layout);
        // Example: width 600 and height 0 set only the width, while 0 and 0 leave the window
        // attributes untouched.
        if (width != 0 || height != 0) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            if (width != 0) {
                params.width = width;
            }
            if (height != 0) {
                params.height = height;
            }
            getWindow().setAttributes(params);
        }
    }
}
