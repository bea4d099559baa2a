/*
 * bindBitmap tags the view with its URL and serves a memory hit at once; otherwise a worker runs
 * loadBitmap. loadBitmap reuses the disk file named by key(url), downloading it through a temp
 * file when absent, then decodes it subsampled. The result goes into the memory cache and is
 * posted to the main thread, where it is shown only if the view's tag still equals that URL.
 * removeCach clears both caches for one URL.
 */
package cn.allezo.meet.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.allezo.meet.utils.Logger;

/**
 * Loads bitmaps from URLs into ImageViews: a memory cache, a disk cache under the app's cache
 * folder, downloads on a small thread pool, results set on the main thread if the view still
 * wants the same URL.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskDir;
    /**
     * Three worker threads; further requests wait in the executor's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper so that setImageBitmap runs on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        // The budget is one eighth of the maximum heap, in KB: a 256 MB heap gives 262144 KB / 8 =
        // 32768 KB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // This is in KB to match the budget. A 100x100 ARGB_8888 bitmap is 40000 bytes,
                // which counts as 39 after integer division.
                return bitmap.getByteCount() / 1024;
            }
        };
        mDiskDir = new File(context.getCacheDir(), "bitmap");
        mDiskDir.mkdirs();
    }

    public static ImageLoader build(Context context) {
        // The application context is kept, so the loader holds no activity.
        return new ImageLoader(context.getApplicationContext());
    }

    /** Shows url's bitmap, decoded to about reqWidth x reqHeight, in imageView; the view keeps what it shows until then. */
    public void bindBitmap(final String url, final ImageView imageView, final int reqWidth, final int reqHeight) {
        // The tag is set before any lookup, so a reused view rebound to another URL rejects a late
        // result for the old one.
        imageView.setTag(url);
        Bitmap bitmap = mMemoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Requests are not merged: two calls for the same URL may both load and decode.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = loadBitmap(url, reqWidth, reqHeight);
                // On a failed load the view keeps whatever it showed.
                if (loaded == null) {
                    return;
                }
                // The bitmap is cached even if the view has since moved on to another URL.
                mMemoryCache.put(url, loaded);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    /** Drops uri's bitmap from both caches. */
    public void removeCach(String uri) {
        mMemoryCache.remove(uri);
        new File(mDiskDir, key(uri)).delete();
    }

    private Bitmap loadBitmap(String url, int reqWidth, int reqHeight) {
        File file = new File(mDiskDir, key(url));
        // An existing file is reused with no network access; a download that fails makes the load
        // return null.
        if (!file.exists() && !download(url, file)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        // For a 2000x1500 image and a 400x300 request, the sample grows 1, 2, 4 and stops at 4
        // because 2000/8 is below 400, so the decode gives 500x375. A request of zero or less
        // keeps the sample at 1.
        while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private boolean download(String url, File file) {
        // Writing to a temp file and renaming keeps a partial download from sitting under the
        // final name, where loadBitmap would take it as cached.
        File tmp = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // Any status other than 200 fails before anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            // The rename result decides success.
            return tmp.renameTo(file);
        } catch (Exception e) {
            Logger.e(TAG, "download " + url + ": " + e);
            // The temp file is deleted on any exception.
            tmp.delete();
            return false;
        } finally {
            if (connection != null) {
                // The connection is closed on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    private static String key(String url) {
        try {
            StringBuilder sb = new StringBuilder();
            // The MD5 of the URL's UTF-8 bytes as 32 hex characters gives a file-name-safe key;
            // the same URL always maps to the same file.
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // The fallback is the decimal hashCode, which can begin with a minus sign.
            return String.valueOf(url.hashCode());
        }
    }
}
