/*
 * Talks to the update server through one shared OkHttp client. A check asks either for one app's
 * record or for the full app list and picks this package out of it, and download streams a file to
 * disk. All requests are asynchronous, so every listener callback runs on OkHttp's thread. Each
 * check ends in onSuccess with a parsed AppBean or in onFailed, never both.
 */
package cn.allezo.meet.update;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 应用商店接口：GET {update.server}/app/check?package=包名 返回一个AppBean；
 * GET {update.server}/app/list 返回App数组，每项另含 "package" 字段
 */
public class HttpUtils {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();

    private static String server() {
        // The base URL comes from a JVM system property, with a fixed default when it is unset.
        return System.getProperty("update.server", "http://appstore.example");
    }

    // 检测单个App的更新
    public static void checkAppUpdate(String packageName, final AppCheckListener listener) {
        // HttpUrl.get throws IllegalArgumentException on a malformed base URL, on the caller's
        // thread and before any callback.
        HttpUrl url = HttpUrl.get(server() + "/app/check").newBuilder()
                .addQueryParameter("package", packageName).build();
        get(url, null, listener);
    }

    // 从App列表中取出本App的版本信息
    public static void checkAppListUpdate(String packageName, final AppCheckListener listener) {
        get(HttpUrl.get(server() + "/app/list"), packageName, listener);
    }

    private static void get(HttpUrl url, final String listPackage, final AppCheckListener listener) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                AppBean bean = null;
                try (ResponseBody body = response.body()) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        JsonElement json = JsonParser.parseString(body.string());
                        // A null package selects the single-object reply; otherwise the body must
                        // be a JSON array.
                        if (listPackage == null) {
                            bean = gson.fromJson(json, AppBean.class);
                        } else {
                            // There is no break, so when several entries carry the same package
                            // the last one wins; an entry without "package" is skipped.
                            for (JsonElement app : json.getAsJsonArray()) {
                                JsonElement pkg = app.getAsJsonObject().get("package");
                                if (pkg != null && listPackage.equals(pkg.getAsString())) {
                                    bean = gson.fromJson(app, AppBean.class);
                                }
                            }
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    bean = null;
                }
                if (bean != null) {
                    listener.onSuccess(bean);
                } else {
                    listener.onFailed();
                }
            }
        });
    }

    // 下载文件到localPath，下载中回调进度，取消或出错时回调onFailed
    public static Call download(String url, final String localPath, final DownloadListener listener) {
        // The returned Call lets the caller cancel; a cancellation surfaces as an IOException and
        // so as onFailed.
        Call call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (response.code() != HttpURLConnection.HTTP_OK) {
                        listener.onFailed();
                        return;
                    }
                    // This is -1 when the server sends no length, so progress can report all as
                    // -1.
                    long all = body.contentLength();
                    long current = 0;
                    byte[] buffer = new byte[8192];
                    int count;
                    // An existing file at localPath is overwritten, and bytes already written stay
                    // there if the copy fails.
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(localPath)) {
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            current += count;
                            // Called once per read, at most 8192 bytes each, with the running
                            // total.
                            listener.onProgress(current, all);
                        }
                    }
                } catch (IOException e) {
                    listener.onFailed();
                    return;
                }
                // Reached only after both streams and the body are closed, so the file is fully
                // written.
                listener.onSuccess(localPath);
            }
        });
        return call;
    }
}
