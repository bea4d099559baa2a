/*
 * Receives an update check's outcome on OkHttp's callback thread, not the UI thread.
 */
package cn.allezo.meet.update;

public interface AppCheckListener {
    void onSuccess(AppBean result);

    void onFailed();
}
