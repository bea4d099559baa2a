// Stand-in for ShareSDK's OnekeyShare (its platform picker): offers QQ, WeChat and Weibo in a list, lets the
// callback fill the parameters for the one picked, then hands them to Android's own share chooser.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.io.File;

public class OnekeyShare {
    private static final String[] NAMES = {QQ.NAME, Wechat.NAME, SinaWeibo.NAME};
    private static final String[] LABELS = {"QQ", "微信", "新浪微博"};

    private ShareContentCustomizeCallback mCallback;

    /** The real SDK then logs in through the web page instead of the platform's app; no login here. */
    public void disableSSOWhenAuthorize() {
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        mCallback = callback;
    }

    public void show(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("分享到")
                .setItems(LABELS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Platform.ShareParams params = new Platform.ShareParams();
                        if (mCallback != null) {
                            mCallback.onShare(new Platform(NAMES[which]), params);
                        }
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("image/*");
                        if (params.getImagePath() != null) {// other apps may read it only through a granted content Uri
                            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(params.getImagePath()));
                            send.putExtra(Intent.EXTRA_STREAM, uri);
                            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        if (params.getTitle() != null) {
                            send.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
                        }
                        context.startActivity(Intent.createChooser(send, LABELS[which]));
                    }
                })
                .show();
    }
}
