/*
 * Reads the display size in pixels from a context's resource metrics and adds or clears the
 * full-screen flag on one activity's window.
 */
package cn.allezo.meet.device.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

public class ScreenUtil {

    public static int ScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int ScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * fullScreen 为 true 时隐藏状态栏（全屏），false 时显示状态栏
     */
    public static void isStateShow(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            // The flag applies to this activity's window only; other activities keep their own
            // setting.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
