/*
 * Adds a hidden, full-width view as tall as the status bar to the top of the activity's DecorView.
 * The two setters then show or hide that one view and set its colour or drawable.
 */
package cn.allezo.meet.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 为半透明状态栏着色：在 DecorView 顶部加入一个状态栏高度的视图
 */
public class SystemStatusManager {

    private final View mStatusBarTintView;

    public SystemStatusManager(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        int height = 0;
        // The height comes from the platform's status_bar_height dimension; if that id is not
        // found, the height stays 0 and the view is zero-high.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            height = activity.getResources().getDimensionPixelSize(resId);
        }
        mStatusBarTintView = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.TOP;
        mStatusBarTintView.setLayoutParams(params);
        // The view stays hidden until setStatusBarTintEnabled(true) is called.
        mStatusBarTintView.setVisibility(View.GONE);
        decorView.addView(mStatusBarTintView);
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** res 为 0 时透明 */
    public void setStatusBarTintResource(int res) {
        if (res == 0) {
            mStatusBarTintView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mStatusBarTintView.setBackgroundResource(res);
        }
    }
}
