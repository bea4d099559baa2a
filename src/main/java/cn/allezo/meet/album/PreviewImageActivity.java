/*
 * Shows photos full-size, one per ViewPager page, starting at the position passed in the intent.
 * The list comes from what the photo grid stored in the application object. mPosition and mPicPath
 * follow the page on screen through setPrimaryItem, and the share and delete actions in the action
 * sheet use mPosition to find the entry. Deleting removes the file and its entry and rebuilds the
 * pages. The back arrow and the back key both start the grid activity again and finish this one.
 */
package cn.allezo.meet.album;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.BaseApplication.MessageCallBack;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.album.entity.FileEntity;
import cn.allezo.meet.album.view.ZoomImageView;
import cn.allezo.meet.device.util.BitmapUtil;
import cn.allezo.meet.device.util.ScreenUtil;
import cn.allezo.meet.utils.ActionSheetDialog;
import cn.allezo.meet.utils.Logger;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.io.File;
import java.util.List;

/**
 * 大图预览
 */
public class PreviewImageActivity extends BaseActivity {
    /**
     * Index into mItems of the page on screen. It starts from the intent extra (default 0) and is
     * then kept current by setPrimaryItem.
     */
    private int     mPosition;
    /**
     * Set only in onCreate; FullScreenSwitch uses it to request the opposite orientation.
     */
    private boolean isPortrait;
    private TextView mTvFileName;
    private RelativeLayout rl_preview_image_title;
    private ViewPagerAdapter mAdapter;
    private List<FileEntity> mItems;
    /**
     * Path of the photo on screen, updated along with mPosition.
     */
    private String  mPicPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_image);
        BaseApplication app = BaseApplication.getInstance();
        Intent intent = getIntent();
        if (intent != null) {
            mPosition = intent.getIntExtra("position", 0);
        }
        // The list may be null or empty. In that case no adapter is set and the file name is left
        // blank.
        mItems = app.getFileList();
        ViewPager viewPager = (ViewPager) findViewById(R.id.pictrue_preview);
        mTvFileName = (TextView) findViewById(R.id.tv_file_name);

        TextView tv_file_editor = (TextView) findViewById(R.id.tv_file_editor);
        tv_file_editor.setOnClickListener(new EditorFileOnClick());
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new BackOnClick());// 返回点击事件
        rl_preview_image_title = (RelativeLayout) findViewById(R.id.rl_preview_image_title);
        if (mItems!=null&&mItems.size()>0){
            mAdapter = new ViewPagerAdapter();
            viewPager.setAdapter(mAdapter);
            viewPager.setCurrentItem(mPosition);
            // mPosition comes straight from the intent, so it must be a valid index into the list.
            mTvFileName.setText(mItems.get(mPosition).getName());
            mPicPath = mItems.get(mPosition).getFilepath();
        }

        /** 当前方向 **/
        int width = ScreenUtil.ScreenWidth(this);
        int height = ScreenUtil.ScreenHeight(this);
        // A square screen counts as landscape, because height is not greater than width.
        isPortrait = (height > width) ? true : false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        rl_preview_image_title.setBackgroundColor(getResources().getColor(R.color.black));
    }

    private class ViewPagerAdapter extends PagerAdapter { // 图片预览适配器
        @Override
        public Object instantiateItem(View container, int position) {
            // Decodes a downsampled bitmap through BitmapUtil, passing 1080 as the size. If
            // decoding gives null, the bundled no-photo image is shown instead.
            Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromResource(mItems.get(position).getFilepath(), 1080);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pre_view_no_photo);
            }
            ZoomImageView iv = new ZoomImageView(PreviewImageActivity.this);
            iv.setImageBitmap(bitmap);
            ((ViewGroup) container).addView(iv);
            // The view itself is the page key, so isViewFromObject compares by identity and
            // destroyItem removes this same view.
            return iv;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * ViewPager calls this for the page on screen. It keeps mPosition, the title and mPicPath
         * in step, and the share and delete actions read them.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mPosition = position;
            mTvFileName.setText(mItems.get(position).getName());
            mPicPath = mItems.get(position).getFilepath();
        }

        /**
         * 这个方法一定要重写, 这样每次调用 notifyDataSetChanged 界面都可以更新
         */
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE marks every page as changed. After a delete,
            // notifyDataSetChanged destroys and recreates all pages, so pages after the removed
            // one shift down by one.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }



    private class EditorFileOnClick implements OnClickListener {
        @Override
        public void onClick(View v) {
            new ActionSheetDialog(PreviewImageActivity.this).builder()
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .addSheetItem(getString(R.string.preview_switch), ActionSheetDialog.SheetItemColor.Gray,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    // When portrait, landscape is requested; otherwise portrait is
                                    // requested.
                                    FullScreenSwitch(isPortrait);
                                }
                            })
                    .addSheetItem(getString(R.string.share), ActionSheetDialog.SheetItemColor.Gray,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    // mPosition is the page on screen, as last set by
                                    // setPrimaryItem.
                                    String pathname = mItems.get(mPosition).getFilepath();
                                    String name = mItems.get(mPosition).getName();
                                    showShare(pathname, name);
                                }
                            })
                    .addSheetItem(getString(R.string.delete), ActionSheetDialog.SheetItemColor.Gray,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    ShowMessageDialog(PreviewImageActivity.this, getString(R.string.mine_prompt),
                                            getString(R.string.mine_isdelete), getString(R.string.ok), getString(R.string.cancel), new MessageCallBack() {
                                                @Override
                                                public void onMessageCallBackOK() {
                                                    // Only an existing file leads to a change. Its entry
                                                    // is removed even when File.delete fails, which is
                                                    // only logged; a missing file leaves the list
                                                    // untouched.
                                                    String pathname = mItems.get(mPosition).getFilepath();
                                                    File file = new File(pathname);
                                                    if (file.exists()) { // 图像存在，删除
                                                        boolean delete = file.delete(); // 返回删除是否成功
                                                        if (!delete) {
                                                            Logger.d("PreviewImageActivity", "file delete fail");
                                                        }
                                                        // mPosition is not changed here; after the refresh,
                                                        // ViewPager's next setPrimaryItem call sets it
                                                        // again. An emptied list finishes the activity.
                                                        mItems.remove(mPosition);
                                                        if (mItems.size() == 0) {
                                                            finish();
                                                        } else {
                                                            mAdapter.notifyDataSetChanged();
                                                        }

                                                    }
                                                }

                                                @Override
                                                public void onMessageCallBackNO() {
                                                }
                                            });
                                }
                            }).show();
        }
    }


    private void showShare(final String imagePath, String name) {
        OnekeyShare oks = new OnekeyShare();
        // Turns off single sign-on through a platform's client app during authorization in the
        // share flow.
        oks.disableSSOWhenAuthorize();
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, ShareParams paramsToShare) {
                // QQ, Weibo and unlisted platforms get the image path only.
                // WeChat also gets a title and the image share type.
                if (platform.getName().equals(QQ.NAME)) {
                    paramsToShare.setImagePath(imagePath);
                } else if (SinaWeibo.NAME.equals(platform.getName())) {
                    paramsToShare.setImagePath(imagePath);
                } else if (Wechat.NAME.equals(platform.getName())) {
                    paramsToShare.setTitle(getString(R.string.share));
                    paramsToShare.setImagePath(imagePath);
                    paramsToShare.setShareType(Platform.SHARE_IMAGE);
                } else {
                    paramsToShare.setImagePath(imagePath);
                }
            }
        });
        // Opens the share panel; the callback above fills in the parameters for whichever platform
        // is picked.
        oks.show(this);
    }



    private class BackOnClick implements OnClickListener { // 返回
        @Override
        public void onClick(View v) {
            // A new grid activity lists the folder again, so deletions made here show up there.
            startActivity(new Intent(PreviewImageActivity.this,PictureManageActivity.class));
            finish();

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Handled like the back arrow; for this key super.onKeyDown is not called.
                startActivity(new Intent(PreviewImageActivity.this,PictureManageActivity.class));
                finish();
                return false;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Locks the requested orientation, so the screen stays in it until another request is made.
     */
    private void FullScreenSwitch(boolean isPortrait) {
        if (isPortrait) {
            /** 横屏 **/
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            /** 竖屏 **/
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
