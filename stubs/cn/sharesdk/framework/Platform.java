// Stand-in for ShareSDK's Platform (one social platform such as QQ or WeChat) and its ShareParams.
package cn.sharesdk.framework;

public class Platform {
    public static final int SHARE_IMAGE = 2;

    private final String mName;

    public Platform(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public static class ShareParams {
        private String mImagePath;
        private String mTitle;
        private int mShareType;

        public void setImagePath(String imagePath) {
            mImagePath = imagePath;
        }

        public String getImagePath() {
            return mImagePath;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setShareType(int shareType) {
            mShareType = shareType;
        }

        public int getShareType() {
            return mShareType;
        }
    }
}
