/*
 * Holds a process-wide connection flag that callers set and read, and checks the active network
 * through ConnectivityManager.
 */
package cn.allezo.meet.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态：connFlag 为 2 时表示网络可用
 */
public class NetworkUtil {

    /**
     * It is volatile so a write on one thread is seen by readers on others; it starts at 0.
     */
    private static volatile int connFlag = 0;

    public static int getConnFlag() {
        return connFlag;
    }

    public static void setConnFlag(int flag) {
        connFlag = flag;
    }

    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the result is null, which is reported as not connected.
        return info != null && info.isConnected();
    }
}
