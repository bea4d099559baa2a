/*
 * Requests storage read and write together when either is missing; results reach the activity's
 * permission callback under code 10003.
 */
package cn.allezo.meet.update;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class RequestPermission {
    public static final int READ_AND_WRITE_REQUEST_CODE = 10003;

    // 读写存储权限未授予时申请
    public static void requestReadAndWrite(Activity activity) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Both are requested even if one is already granted, and the return ends the loop
                // so only one request is made; nothing is asked when both are granted.
                ActivityCompat.requestPermissions(activity, permissions, READ_AND_WRITE_REQUEST_CODE);
                return;
            }
        }
    }
}
