/*
 * Runs one network check per start request: a background thread reads connectivity and stores flag
 * 2 when connected or 1 when not, then posts to the main thread, which notifies the application's
 * listener only when connected and stops this start.
 */
package cn.allezo.meet.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.utils.Logger;
import cn.allezo.meet.utils.NetworkUtil;

/**
 * 检查网络：可用时置连接标志为2并通知应用的网络监听，然后停止
 */
public class NetworkCheckService extends Service {
    private static final String TAG = "NetworkCheckService";
    /**
     * Bound to the main looper so the listener call and stopSelf run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean connected = NetworkUtil.isNetWorkConnected(getApplicationContext());
                Logger.d(TAG, "<<<==网络" + (connected ? "已连接" : "未连接") + "==>>>");
                NetworkUtil.setConnFlag(connected ? 2 : 1);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseApplication.OnNetWorkConnectionListener listener =
                                BaseApplication.getInstance().getNetWorkConnectionListener();
                        if (connected && listener != null) {
                            listener.isNetWorkConnected();
                        }
                        // Stops the service only when startId is the most recent start, so a later
                        // request keeps it running.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        // The system does not restart it if it is killed before the check ends.
        return START_NOT_STICKY;
    }
}
