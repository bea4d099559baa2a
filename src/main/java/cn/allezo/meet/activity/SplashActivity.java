/*
 * Launch screen that uses the stored "isAgree" flag and the device locale to choose between a
 * consent panel, a two-second splash image, or nothing before the main screen opens. On every path
 * it creates the device file path, resets the network connection flag to 0, starts the network
 * check service and clears the application cache. The back key is swallowed, so the user cannot
 * leave this screen with it.
 */
package cn.allezo.meet.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.MainActivity;
import cn.allezo.meet.R;
import cn.allezo.meet.service.NetworkCheckService;
import cn.allezo.meet.utils.NetworkUtil;

import com.mob.MobSDK;

public class SplashActivity extends BaseActivity implements View.OnClickListener {
    private BaseApplication mApplication;
    private AVAPIs mAvapIs;
    private SharedPreferences spf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mApplication = BaseApplication.getInstance();
        mappApplication.CreateDevFilePath();

        TextView agree = findViewById(R.id.id_agree);
        TextView disagree = findViewById(R.id.id_degree);

        spf = this.getSharedPreferences("SAVE", Context.MODE_PRIVATE);

        // There are three cases. If consent is not stored, the buttons are wired and the panel is
        // shown. If consent is stored and the locale is CN, the splash image shows and the main
        // screen opens after 2000 ms. If consent is stored and the locale is anything else, the
        // main screen opens immediately at the end of onCreate.
        boolean isJump=isJump();
        //判断显不显示欢迎或声明页面
        boolean isAgree = spf.getBoolean("isAgree", false);
        if (isAgree==false) {
            agree.setOnClickListener(this);
            disagree.setOnClickListener(this);
        }else if(isJump==false) {

            findViewById(R.id.id_ll_main).setVisibility(View.GONE);
            findViewById(R.id.id_iv_splash).setVisibility(View.VISIBLE);
            // The Handler is created on the main thread, so the Runnable runs on the UI thread
            // after 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this,MainActivity.class));
                    finish();
                }
            }, 2000);
        }

        // These steps run on every path, including the one that finishes immediately below,
        // because finish only takes effect after onCreate returns.
        NetworkUtil.setConnFlag(0);
        Intent mIntent = new Intent(this,NetworkCheckService.class);
        startService(mIntent);
        mappApplication.removeCach();

        if(isJump&&isAgree){
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
    /**
     * 判断当前地区是否不是中国大陆
     */
    private boolean isJump(){
        String country=null;
        // getLocales() is available from API 24. Older versions read the locale field instead. For
        // example, a device set to zh_CN yields "CN", which matches "cn" ignoring case, so isJump
        // returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            country = getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            country = getResources().getConfiguration().locale.getCountry();
        }
        if("cn".equalsIgnoreCase(country)){
            return false;
        }else{
            return true;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so it never reaches the default handling that
            // would close the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_agree:
                // Agreeing stores the flag so the next launch skips the panel. Declining stores
                // nothing, so the panel appears again on the next launch.
                startActivity(new Intent(this, MainActivity.class));
                spf.edit().putBoolean("isAgree", true).apply();
                MobSDK.init(BaseApplication.getInstance());
                BaseApplication.getInstance().setAvApIs(AVAPIs.IOCTL_Initialize());
                SplashActivity.this.finish();
                break;

            case R.id.id_degree:
                SplashActivity.this.finish();
                break;
        }
    }

}
