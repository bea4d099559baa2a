/*
 * Helpers for the update flow: the installed version code, the folder for downloads, and launching
 * the system installer on a downloaded APK.
 */
package cn.allezo.meet.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.FileProvider;

import cn.allezo.meet.BaseApplication;

import java.io.File;

public class Common {

    // 当前App的versionCode
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returning 0 lets callers treat an unknown install as older than any positive server
            // version.
            return 0;
        }
    }

    // 打开系统安装器安装APK（经FileProvider交给安装器读取）
    public static void installApk(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Context context = BaseApplication.getAppContext();
        // The authority must match a FileProvider declared for this package, and the file must lie
        // under a path it exposes, or getUriForFile throws.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // 下载目录：外部存储的App私有下载目录，不可用时用缓存目录
    public static File getLocalDir() {
        Context context = BaseApplication.getAppContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable.
        return dir != null ? dir : context.getCacheDir();
    }
}
