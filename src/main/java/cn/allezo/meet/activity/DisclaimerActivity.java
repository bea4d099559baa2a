/*
 * Consent screen that shows the privacy policy in a web view and records the user's choice under
 * the "isAgree" key of the "SAVE" preferences. If consent is already stored, it opens the main
 * screen, initialises the SDK and the device API, and finishes at once. Otherwise the agree button
 * does the same, but only when the checkbox is ticked. Declining stores false and ends the whole
 * process.
 */
package cn.allezo.meet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.MainActivity;
import cn.allezo.meet.R;

import com.mob.MobSDK;

public class DisclaimerActivity extends Activity {
    private CheckBox checkbox;
    private Button agree;
    private Button disagree;
    private TextView tvPrivacy;
    private SharedPreferences spf;
    private WebView webView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dis);
        agree = findViewById(R.id.agree);
        disagree = findViewById(R.id.disagree);
        tvPrivacy = findViewById(R.id.tv_privacy);
        webView = findViewById(R.id.scrollview);
        checkbox = findViewById(R.id.checkbox);

        // The splash screen reads the same "SAVE" file and "isAgree" key, so the two screens share
        // one consent flag.
        spf = getSharedPreferences("SAVE", Context.MODE_PRIVATE);
        ///不判断语言,统一加载同一隐私政策页面
        webView.loadUrl("http://appstore.example/meetdvr/meet_privacy.html");

        String privacyStr = getString(R.string.user_privacy);
        SpannableString spannableString = new SpannableString(privacyStr);

        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setText(spannableString);

        // Returning users skip the form through the same start-up steps as the agree button. The
        // listeners below are still attached, because finish only takes effect after onCreate
        // returns.
        boolean isAgree = spf.getBoolean("isAgree", false);
        if (isAgree) {
            startActivity(new Intent(this, MainActivity.class));
            MobSDK.init(BaseApplication.getInstance());
            BaseApplication.getInstance().setAvApIs(AVAPIs.IOCTL_Initialize());
            finish();
        }

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkbox.isChecked()) {
                    // Changing the colour and disabling clicks stops a second tap from repeating
                    // the initialisation before finish takes effect.
                    agree.setTextColor(Color.parseColor("#43CD80"));
                    agree.setClickable(false);
                    // apply writes the flag asynchronously. The flag is stored before the SDK and
                    // device API are initialised.
                    spf.edit().putBoolean("isAgree", true).apply();
                    MobSDK.init(BaseApplication.getInstance());
                    BaseApplication.getInstance().setAvApIs(AVAPIs.IOCTL_Initialize());
                    startActivity(new Intent(DisclaimerActivity.this, MainActivity.class));
                    finish();
                } else {

                    Toast.makeText(DisclaimerActivity.this, getString(R.string.user_privacys),Toast.LENGTH_SHORT).show();
                }
            }
        });

        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spf.edit().putBoolean("isAgree", false).apply();
                DisclaimerActivity.this.finish();

                // System.exit(0) ends the whole process, not just this screen, after false has
                // been stored.
                System.exit(0);
            }
        });
    }
}
