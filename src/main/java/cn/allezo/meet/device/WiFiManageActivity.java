/*
 * Lets the user change the camera's Wi-Fi name and password. SaveOnClick checks the two password
 * fields and the SSID, joins them into the static WiFi_PWD string and starts CameraWiFiPwdThread.
 * The thread shows the progress dialog when it is built, sends WiFi_PWD through the shared AVAPIs
 * object, reads the reply and posts message 1 or 0 to mHandler. mHandler runs on the main thread:
 * it closes the dialog and shows the result, and on success it saves the SSID in
 * BaseApplication.WIFISSID and offers a way back to CameraSetActivity. The ssid field is shared by
 * the text watcher, the save check and the success handler.
 */
package cn.allezo.meet.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.device.util.SnapProgressDialog;

import java.util.regex.Pattern;

/**
 * 摄像头WiFi模块
 */
public class WiFiManageActivity extends BaseActivity {
    private static final String TAG = WiFiManageActivity.class.getSimpleName();
    private ImageView mIvBack;
    private TextView mTvTitle;
    private TextView mTvSava;
    private EditText mEtSSID;
    private EditText mEtPwd;
    private EditText mEtPwdOk;
    private AVAPIs mAvapIs;
    /**
     * Static, so every instance of this screen shares it; SaveOnClick writes it just before
     * starting the thread that reads it.
     */
    private static String WiFi_PWD = "";
    private BaseApplication mApplication;
    private SnapProgressDialog mProgressDialog;
    /**
     * Holds the SSID typed in the box or chosen in SaveOnClick; the success branch of mHandler
     * stores this value as the remembered SSID.
     */
    private String ssid="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_mannage);
        // mAvapIs is fetched once here from the application, so every send from this screen goes
        // through that same AVAPIs object.
        mApplication=BaseApplication.getInstance();
        mAvapIs=mApplication.getAvapIs();
        initView();
    }

    private void initView() {
        mIvBack= (ImageView) findViewById(R.id.back);
        mIvBack.setOnClickListener(new BackOnClick());
        mTvTitle= (TextView) findViewById(R.id.title);
        mTvTitle.setText(getString(R.string.modify_wifi_pwd));
        mTvSava= (TextView) findViewById(R.id.tv_select);
        mTvSava.setText(getString(R.string.sava));
        mTvSava.setOnClickListener(new SaveOnClick());
        mEtSSID= (EditText) findViewById(R.id.wifi_ssid);
        // Keeps ssid matched to every edit, trimmed. Setting the prefilled text below also fires
        // this watcher, so ssid starts as the stored SSID.
        mEtSSID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ssid=s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Prefills only when the stored SSID has at least three characters; setSelection puts the
        // cursor at its end. With a shorter value the box stays empty, and saving with an empty
        // box falls back to the stored SSID.
        if(!BaseApplication.WIFISSID.equals("")&&BaseApplication.WIFISSID.length()>=3){
            mEtSSID.setText(BaseApplication.WIFISSID);
            mEtSSID.setSelection(BaseApplication.WIFISSID.length());
        }
        mEtPwd= (EditText) findViewById(R.id.wifi_pwd);
        mEtPwdOk= (EditText) findViewById(R.id.wifi_pwd_ok);
    }
    /**
     * 密码校验
     */
    public static boolean IsPassword(CharSequence inputStr) {
        // Pattern.matches needs the whole input to match: eight to twenty letters, digits or
        // underscores. "abcd_123" passes, "abcd-123" fails on the hyphen and "abc123" is too
        // short.
        String regex = "[A-Za-z0-9_]{8,20}";
        if (Pattern.matches(regex, inputStr))
            return true;
        return false;
    }
    /**
     * SSID校验
     */
    public static boolean IsSSID(CharSequence inputStr) {
        // The whole input must be one to twenty-four letters, digits, underscores, parentheses or
        // hyphens, so an empty SSID fails. "Cam-(01)" passes and "Cam 01" fails on the space.
        String regex = "[A-Za-z0-9_)(-]{1,24}";
        if (Pattern.matches(regex, inputStr))
            return true;
        return false;
    }

    private class CameraWiFiPwdThread extends Thread
    {
        /**
         * Built on the main thread inside SaveOnClick, so the progress dialog is shown there
         * before start() moves the send onto this worker.
         */
        private CameraWiFiPwdThread()
        {
            startProgressDialog();
        }

        @Override
        public void run()
        {
            // With no AVAPIs object nothing is sent and no message is posted, so the progress
            // dialog stays open until onDestroy closes it.
            if (mAvapIs!=null)
            {
                mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_CAMERA_WIFI_PWD,WiFi_PWD,0);
                // Waits 100 ms after the send before reading the reply; an interrupt is only
                // printed, and the read still happens.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Only the exact reply "115" counts as success (message 1). Any other reply, or none,
                // shows the failure toast (message 0).
                if ("115".equals(mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_SET_CAMERA_WIFI_PWD)))
                    mHandler.sendEmptyMessage(1);
                else
                    mHandler.sendEmptyMessage(0);
            }
        }
    }
    /**
     * Created while the activity is constructed on the main thread, so the worker's messages are
     * handled there and may touch views and dialogs.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            if (isDestroyed()) {// 页面已关闭，不再提示
                return;
            }
            switch (msg.what){
                case 0:
                    stopProgressDialog();
                    Toast.makeText(WiFiManageActivity.this,getString(R.string.set_failure),Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    stopProgressDialog();
                    // Saves the SSID that was just sent, so the next visit prefills it and an
                    // empty SSID box falls back to it.
                    mApplication.WIFISSID=ssid;
                    Toast.makeText(WiFiManageActivity.this,getString(R.string.set_success),Toast.LENGTH_SHORT).show();
                    // Only the OK button leaves the screen; the NO callback does nothing, so the
                    // user stays here.
                    mApplication.ShowPromptDialog(WiFiManageActivity.this, getString(R.string.wifi_password_take_effect), getString(R.string.know), new BaseApplication.MessageCallBack() {
                        @Override
                        public void onMessageCallBackOK() {
                            startActivity(new Intent(WiFiManageActivity.this,CameraSetActivity.class));
                            finish();
                        }

                        @Override
                        public void onMessageCallBackNO() {
                        }
                    });
                    break;
            }
        }
    };

    class BackOnClick implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {
            // Back opens CameraSetActivity explicitly and then finishes, instead of only closing
            // this screen.
            startActivity(new Intent(WiFiManageActivity.this,CameraSetActivity.class));
            finish();
        }
    }

    private class SaveOnClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            // The checks run in this order and stop at the first failure with its own toast: both
            // passwords present, passwords equal, length 8 to 20, password pattern, SSID length at
            // most 24, SSID pattern.
            String ssid1=mEtSSID.getText().toString().trim();
            String wifi_pwd =mEtPwd.getText().toString().trim();
            String wifi_pwd_ok =mEtPwdOk.getText().toString().trim();
            if (wifi_pwd.equals("") || wifi_pwd_ok.equals(""))
            {
                Toast.makeText(WiFiManageActivity.this,getString(R.string.enter_the_password),Toast.LENGTH_SHORT).show();
                return;
            }
            if(wifi_pwd.equals("")&&wifi_pwd_ok.equals("")){
                Toast.makeText(WiFiManageActivity.this,getString(R.string.enter_the_password),Toast.LENGTH_SHORT).show();
                return;
            }
            if(!wifi_pwd.equals(wifi_pwd_ok)){
                Toast.makeText(WiFiManageActivity.this,getString(R.string.wifi_password_checking),Toast.LENGTH_SHORT).show();
            } else{
                if((wifi_pwd.length()>=8&wifi_pwd.length()<=20)){
                    if(!IsPassword(wifi_pwd)){
                        Toast.makeText(WiFiManageActivity.this,getString(R.string.wifi_password_format),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //不输入ssid默认不改变ssid
                    if(ssid1.equals("")){
                        ssid=mApplication.WIFISSID;
                    }else{
                        ssid=ssid1;
                    }
                    // Checked before IsSSID, so a 25-character SSID gets the length message
                    // instead of the format one. An empty stored SSID passes this check and then
                    // fails IsSSID.
                    if(ssid.length()>24){
                        Toast.makeText(WiFiManageActivity.this,getString(R.string.wifi_ssid_length),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(!IsSSID(ssid)){
                        Toast.makeText(WiFiManageActivity.this,getString(R.string.wifi_ssid_validation),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // SSID and password are joined with a semicolon: "Cam_01" and "abcd1234" give
                    // "Cam_01;abcd1234". Neither pattern allows a semicolon, so it appears only as
                    // the separator.
                    WiFi_PWD = ssid+";"+wifi_pwd;
                    new CameraWiFiPwdThread().start();
                }else
                {
                    Toast.makeText(WiFiManageActivity.this,getString(R.string.wifi_password_ok_format),Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void startProgressDialog() {
        // Reuses a dialog that already exists; stopProgressDialog clears the field, so the next
        // save builds a new one.
        if (mProgressDialog == null) {
            mProgressDialog = new SnapProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.being_loaded));
        }

        mProgressDialog.show();
    }

    private void stopProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops result messages still queued; one the worker sends later is ignored, so no toast
        // or dialog is shown for a destroyed screen. The progress dialog closes with the screen.
        mHandler.removeCallbacksAndMessages(null);
        stopProgressDialog();
    }
}
