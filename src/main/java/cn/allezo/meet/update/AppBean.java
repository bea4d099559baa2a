/*
 * Version data filled only by Gson from the store's JSON, since there are no setters; a missing
 * key leaves null or 0.
 */
package cn.allezo.meet.update;

/**
 * 应用商店返回的App版本信息
 */
public class AppBean {
    private String versionName;
    private int versionCode;
    private String buildUpdateDescription;
    private String downloadURL;

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getBuildUpdateDescription() {
        return buildUpdateDescription;
    }

    public String getDownloadURL() {
        return downloadURL;
    }
}
