/*
 * Receives download progress in bytes and the outcome on OkHttp's callback thread.
 */
package cn.allezo.meet.update;

public interface DownloadListener {
    void onSuccess(String path);

    void onProgress(long current, long all);

    void onFailed();
}
