/*
 * Base screen that hides the title bar, makes the status bar translucent and forwards toast and
 * dialog requests to the application singleton held in mappApplication. onCreate is the only place
 * that field is assigned, so it must run before any show or cancel method is called. onStop
 * cancels any pending toast so the toast does not outlive the screen.
 */
package cn.allezo.meet.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.utils.SystemStatusManager;

public class BaseActivity extends FragmentActivity {

    protected BaseApplication mappApplication;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before any content view is set, so it runs here,
        // ahead of the setContentView calls that subclasses make after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setTranslucentStatus(this);

        // Every forwarding method below dereferences this field, so calling one of them before
        // onCreate would fail with a null reference.
        mappApplication = BaseApplication.getInstance();
    }

    protected void onStop() {
        super.onStop();
        cancleToast();
    }

    public void showToast(String str){
        mappApplication.showToast(str);
    }

    public void cancleToast(){
        mappApplication.cancleToast();
    }

    public void ShowMessageDialog(Context context,String title, String msg,String okbtnstring,String cancelbtnString,
                                  BaseApplication.MessageCallBack callBack){


        mappApplication.ShowMessageDialog(context, title, msg, okbtnstring, cancelbtnString, callBack);
    }

    public void ShowPromptDialog(Context context,String message, String okhint, BaseApplication.MessageCallBack callBack){

        mappApplication.ShowPromptDialog(context, message, okhint, callBack);
    }

    public void ShowCardInfoDialog(Context context, String total, String free, String write, String lifetime){
        mappApplication.ShowCardInfoDialog(context,total,free,write,lifetime);
    }

    /**
     * 设置状态栏透明
     * @param activty
     */
    public void setTranslucentStatus(Activity activty) {
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat onward. It is OR-ed into the current
        // window flags, so flags that are already set remain set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window win = activty.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
            win.setAttributes(winParams);
        }

        // The tint step runs on every API level, after the translucency flag has been applied.
        SystemStatusManager tintManager = new SystemStatusManager(activty);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(0);
    }

}
