/*
 * Single shared handler: init records the context and the previous default handler, then installs
 * itself. On a crash it writes the log first and only then passes the same thread and throwable
 * on, so the file exists before the earlier handler runs.
 */
package cn.allezo.meet.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把堆栈写入 filesDir/crash/ 下的日志文件，再交给原来的默认处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        // This guard matters when init is called a second time: without it the previous handler
        // would become this object, and uncaughtException would call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveCrashInfo(thread, ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        Date now = new Date();
        File dir = new File(mContext.getFilesDir(), "crash");
        dir.mkdirs();
        // The timestamp reaches milliseconds, so two crashes in the same second still get separate
        // files.
        String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log";
        try (PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, name)))) {
            pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now) + " thread: " + thread.getName());
            ex.printStackTrace(pw);
        } catch (IOException e) {
            Logger.e(TAG, "写入崩溃日志失败: " + e);
        }
    }
}
