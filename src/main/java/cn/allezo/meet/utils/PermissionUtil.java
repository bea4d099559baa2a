/*
 * Shared instance that checks for, and asks for, external storage write permission for a given
 * activity.
 */
package cn.allezo.meet.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 存储写权限的检查与申请
 */
public class PermissionUtil {

    /**
     * The user's answer reaches the activity's onRequestPermissionsResult tagged with this request
     * code.
     */
    private static final int REQUEST_WRITE_EXTERNAL = 1001;
    private static final PermissionUtil INSTANCE = new PermissionUtil();

    public static PermissionUtil getInstance() {
        return INSTANCE;
    }

    public boolean hasWriteExternalPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This returns before the user answers, so callers recheck with hasWriteExternalPermission
     * once the result arrives.
     */
    public void requestWriteExternalPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL);
    }
}
