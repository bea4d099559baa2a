/*
 * Shows the camera's videos in two tabs. Tab 0 lists the files in samdv/DownLoad and tab 1 lists
 * the files in samdv/Lock. Each list is built by parsing a date and time out of every file name,
 * sorting with FileEntity as the comparator, and numbering one section per date for the
 * sticky-header grid. The lock tab is only read the first time it is shown. A tap either opens
 * VideoPlayActivity with the list handed over through BaseApplication, or, in editor mode, toggles
 * that item's selection. Deleting runs on a DeleteThread that posts progress and the deleted items
 * to mHandler, which edits the list on the UI thread and leaves editor mode.
 */
package cn.allezo.meet.album;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.album.adapter.FileManageAdapter;
import cn.allezo.meet.album.entity.FileEntity;
import cn.allezo.meet.album.view.StickyGridHeadersGridView;
import cn.allezo.meet.device.util.ScreenUtil;
import cn.allezo.meet.utils.DialogStyle;
import cn.allezo.meet.utils.SystemStatusManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both tabs share the EditorMode flag, the bottom menu, the select button and the check-all label.
 * Each tab has its own list, adapter, grid and date-to-section map.
 */
public class VideoManageActivity extends TabActivity {

    private TextView mTitle;
    private ProgressBar mProgressBar;
    private TextView tv_check_all;
    private TextView mSelect;
    private StickyGridHeadersGridView mVideGridView, mLockVideGridView;
    /**
     * Screen size is measured once in onCreate and passed to both adapters.
     */
    private int ScreenWidth, ScreenHigh;
    private BaseApplication mApplication;
    private FileManageAdapter mAdapter;
    private FileManageAdapter mLockAdapter;
    private List<FileEntity> mVideoList = new ArrayList<>();
    private List<FileEntity> mLockVideoList = new ArrayList<>();
    /**
     * True while the bottom menu is shown and taps toggle selection instead of opening the player.
     * It is shared by both tabs, so changing tabs turns it off.
     */
    private boolean EditorMode;
    /**
     * These counters are static, so every instance of the activity shares them and onCreate does
     * not reset them. A new date takes the current value and then the counter moves up by one.
     */
    private static int section = 1;
    private static int locksection = 1;
    /**
     * Maps the localized date text to its section number, so every entity with the same date gets
     * the same number.
     */
    private Map<String, Integer> sectionMap = new HashMap<>();
    private Map<String, Integer> locksectionMap = new HashMap<>();
    /**
     * Created again by initProgressDialog each time a DeleteThread is constructed, and dismissed
     * by mHandler when the finish message arrives.
     */
    private DialogStyle mDialogStyle = null;
    private LinearLayout ll_bottom_menu;
    private RelativeLayout rl_title;

    private TabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTranslucentStatus(this);
        setContentView(R.layout.video_album);
        mApplication = BaseApplication.getInstance();
        ScreenWidth = ScreenUtil.ScreenWidth(this);
        ScreenHigh = ScreenUtil.ScreenHeight(this);

        // Each tab's content is one of the two grids in the video_album layout. Tab 0 holds the
        // loop videos and tab 1 the locked videos.
        tabHost = this.getTabHost();
        tabHost.addTab(tabHost
                .newTabSpec("tab1")
                .setIndicator(getResources().getString(R.string.camera_loop_video))
                .setContent(R.id.play_local_video_listview));
        tabHost.addTab(tabHost
                .newTabSpec("tab2")
                .setIndicator(getResources().getString(R.string.camera_emergency_video))
                .setContent(R.id.play_local_gsensor_video_listview));
        tabHost.setCurrentTab(0);


        // Must come before updateTabStyle and setTitle, and before any tab change, because
        // setTitle uses mTitle and ShowDeleteWidget uses the views that initView looks up.
        initView();
        updateTabStyle(tabHost);
        setTitle(getString(R.string.loop_video));

        // On every switch, the tab colours are redrawn and the title changes. Editor mode is left
        // on both tabs, which also clears their selections, and the lock list is loaded on first
        // use.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateTabStyle(tabHost);

                switch (tabHost.getCurrentTab()){
                    case 0:
                        setTitle(getString(R.string.loop_video));
                        // Both tabs are reset because the one EditorMode flag does not record
                        // which tab turned it on.
                        if (EditorMode) {
                            ShowDeleteWidget(false, 0);
                            ShowDeleteWidget(false, 1);
                            EditorMode = false;
                        }
                        break;
                    case 1:
                        setTitle(getString(R.string.emergency_video));
                        if (EditorMode) {
                            ShowDeleteWidget(false, 0);
                            ShowDeleteWidget(false, 1);
                            EditorMode = false;
                        }
                        // mLockAdapter stays null until this first visit, which is why
                        // ShowDeleteWidget checks the adapters for null.
                        if (mLockAdapter==null)
                            getLockVideoThumbnail();
                        break;
                }
            }
        });
        // Only the loop-video list is read at startup.
        getVideoThumbnail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the activity comes to the front, so the title bar and bottom menu are
        // set back to black.
        rl_title.setBackgroundColor(getResources().getColor(R.color.black));
        ll_bottom_menu.setBackgroundColor(getResources().getColor(R.color.black));
    }

    /**
     * Styles every tab indicator. It casts each indicator to RelativeLayout, removes its
     * background, centres a 15sp title, and colours the current tab green and the others gray. It
     * runs again on each tab change, because the highlight depends on getCurrentTab.
     */
    private void updateTabStyle(TabHost tabHost) {

        TabWidget widget = tabHost.getTabWidget();

        for (int i = 0; i < widget.getChildCount(); i++) {

            //设置选项卡背景
            RelativeLayout relativeLayout = (RelativeLayout) tabHost.getTabWidget().getChildAt(i);
            relativeLayout.setBackground(null);

            TextView title = (TextView) widget.getChildAt(i).findViewById(android.R.id.title);
            title.setTextSize(15);
            //去掉默认选项卡分割线
            widget.setStripEnabled(false);

            //Tab标题位置和颜色
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
            // Passing 0 removes the bottom alignment so that the centring rule on the next line
            // positions the title.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            if (tabHost.getCurrentTab() == i){
                title.setTextColor(getResources().getColor(R.color.sm_text_green));
            } else {
                title.setTextColor(getResources().getColor(R.color.sm_text_gray));
            }
        }
    }

    /**
     * 使状态栏透明
     */
    public void setTranslucentStatus(Activity activity) {
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat on, so older systems skip the window
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            attributes.flags |= bits;
            window.setAttributes(attributes);
        }
        SystemStatusManager statusBarTintManager = new SystemStatusManager(activity);
        statusBarTintManager.setStatusBarTintEnabled(true);
        statusBarTintManager.setStatusBarTintResource(0);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new BackOnClick());
        mTitle = findViewById(R.id.title);
        mSelect = findViewById(R.id.tv_select);
        mSelect.setText(getString(R.string.mine_select));
        mSelect.setOnClickListener(new SelectOnClick());

        // Each grid gets its own click listener, which reads only that tab's list.
        mVideGridView = findViewById(R.id.play_local_video_listview);
        mVideGridView.setOnItemClickListener(new VideoGridOnItemOnClick());

        mLockVideGridView = findViewById(R.id.play_local_gsensor_video_listview);
        mLockVideGridView.setOnItemClickListener(new LockVideoGridOnItemOnClick());


        TextView tv_delete = findViewById(R.id.tv_delete);
        tv_check_all = findViewById(R.id.tv_check_all);
        ll_bottom_menu = findViewById(R.id.ll_bottom_menu);

        tv_delete.setOnClickListener(new deleteOnClick());

        tv_check_all.setOnClickListener(new CheckAllOnClick());
        rl_title = findViewById(R.id.rl_title);
    }


    /**
     * 设置标题
     */
    private void setTitle(String name) {
        mTitle.setText(name);
    }

    /**
     * 获取视频
     */
    private void getVideoThumbnail() {

        File files[];
        // Above Android P the app-specific Documents directory is used, and on older versions the
        // external storage root. listFiles returns null when the folder is missing or cannot be
        // listed. In that case the loop is skipped and an empty adapter is still set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            files = new File(BaseApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() +"/samdv/DownLoad/").listFiles();
        } else {
            files = new File(Environment.getExternalStorageDirectory().toString() + "/samdv/DownLoad/").listFiles();
        }

        if (null != files) {
            for (File file : files) {
                FileEntity entity = new FileEntity();
                String path = file.getPath();
                String name = file.getName();
                // The part of the name between the first and the last underscore must hold at
                // least 14 digits: characters 0-3 are the year, 4-5 the month, 6-7 the day, 8-9
                // the hour, 10-11 the minute and 12-13 the second. A name with one underscore or
                // none, or a shorter middle part, is not one of the camera's videos and is skipped.
                if (name.lastIndexOf("_") - name.indexOf("_") <= 14) {
                    continue;
                }
                // Worked example: for "A_12345678901234_B", indexOf gives 1 and lastIndexOf gives
                // 16, so the difference of 15 passes the check. The middle part "12345678901234"
                // yields year "1234", month "56", day "78", hour "90", minute "12" and second
                // "34". Only the length of the middle part is checked, not whether its characters
                // are digits.
                String yearname = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_")).substring(0, 4);
                String month = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_")).substring(4, 6);
                String day = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_")).substring(6, 8);
                // The localized date text is both the label stored on the entity and the key used
                // for grouping below.
                String date = yearname + getString(R.string.years) + month + getString(R.string.month) + day + getString(R.string.day);
                String hour = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_")).substring(8, 10);
                String minute = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_")).substring(10, 12);
                String second = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_")).substring(12, 14);
                String fileTime = hour + ":" + minute + ":" + second;
                entity.setFileTime(fileTime);
                entity.setDate(date);
                entity.setDateSequence(date + "-" + hour + ":" + minute + ":" + second);
                entity.setName(name);
                entity.setFilepath(path);
                mVideoList.add(entity);
            }
        }
        //排序
        Collections.sort(mVideoList, new FileEntity());
        //分组
        for (FileEntity entity : mVideoList) {
            String date = entity.getDate();
            if (!sectionMap.containsKey(date)) {
                entity.setSection(section);
                sectionMap.put(date, section);
                section++;
            } else {
                entity.setSection(sectionMap.get(date));
            }
        }
        // The adapter is built once per list, and later changes to the list are shown through
        // notifyDataSetChanged.
        mAdapter = new FileManageAdapter(this, mVideoList, ScreenWidth, ScreenHigh, mVideGridView);
        mVideGridView.setAdapter(mAdapter);
    }

    /**
     * 获取G-sensor视频
     */
    private void getLockVideoThumbnail() {
        File files[];
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            files = new File(BaseApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() +"/samdv/Lock").listFiles();
        } else {
            files = new File(Environment.getExternalStorageDirectory().toString() + "/samdv/Lock").listFiles();
        }


        if (null != files) {
            for (File file : files) {
                FileEntity entity = new FileEntity();
                String path = file.getPath();
                String name = file.getName();
                if (name.lastIndexOf("_") - name.indexOf("_") <= 14) {// 同上，跳过不是记录仪视频的文件
                    continue;
                }
                String yearname = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_")).substring(0, 4);
                String month = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_")).substring(4, 6);
                String day = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_")).substring(6, 8);
                String date = yearname + getString(R.string.years) + month + getString(R.string.month) + day + getString(R.string.day);
                String hour = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_")).substring(8, 10);
                String minute = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_")).substring(10, 12);
                String second = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_")).substring(12, 14);
                String fileTime = hour + ":" + minute + ":" + second;
                entity.setFileTime(fileTime);
                entity.setDate(date);
                entity.setDateSequence(date + "-" + hour + ":" + minute + ":" + second);
                entity.setName(name);
                entity.setFilepath(path);

                mLockVideoList.add(entity);
            }
        }
        //排序
        Collections.sort(mLockVideoList, new FileEntity());
        //分组
        for (FileEntity entity : mLockVideoList) {
            String date = entity.getDate();
            if (!locksectionMap.containsKey(date)) {
                entity.setSection(locksection);
                locksectionMap.put(date, locksection);
                locksection++;
            } else {
                entity.setSection(locksectionMap.get(date));
            }
        }
        mLockAdapter = new FileManageAdapter(this, mLockVideoList, ScreenWidth, ScreenHigh, mLockVideGridView);
        mLockVideGridView.setAdapter(mLockAdapter);
    }


    /**
     * 隐藏或显示删除菜单
     *
     * @param mTab   tab标笺
     */
    private void ShowDeleteWidget(boolean isShow, int mTab) {
        // The shared menu, select label and check-all label change whatever the tab. Only the
        // adapter and list of mTab are touched, and a null adapter is skipped.
        ll_bottom_menu.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mSelect.setText(isShow ? getString(R.string.mine_cancel) : getString(R.string.mine_select));
        tv_check_all.setText(R.string.check_all);
        if (mTab == 0 && mAdapter != null) {
            mAdapter.SetEditorModel(isShow);
            mAdapter.notifyDataSetChanged();

        } else if (mTab == 1 && mLockAdapter != null) {
            mLockAdapter.SetEditorModel(isShow);
            mLockAdapter.notifyDataSetChanged();
        }

        //不是编辑模式
        if (!isShow) {
            //全部恢复为未选中状态
            if (mTab == 0) {
                // Leaving editor mode clears every selection, so the next editing session starts
                // with nothing selected.
                if (mVideoList != null && mVideoList.size() != 0) {
                    for (int i = 0; i < mVideoList.size(); i++) {
                        mVideoList.get(i).setSelect(false);
                    }
                }
            } else if (mLockVideoList != null && mLockVideoList.size() != 0) {
                for (int i = 0; i < mLockVideoList.size(); i++) {
                    mLockVideoList.get(i).setSelect(false);
                }
            }
        }
    }

    /**
     * 本地视频列表的每项响应事件
     */
    private class VideoGridOnItemOnClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the tapped cell is redrawn, through the ViewHolder stored in its tag. The icon
            // changes and the thumbnail gets a semi-transparent black filter. The selection flag
            // on the entity is the state that the delete and check-all code read.
            if (EditorMode) {
                FileManageAdapter.ViewHolder holder = (FileManageAdapter.ViewHolder) view.getTag();
                if (mVideoList.get(position).isSelect()) {
                    holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_not_select);
                    holder.mIcon.setColorFilter(null);
                    mVideoList.get(position).setSelect(false);
                } else {
                    holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_select);
                    holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
                    mVideoList.get(position).setSelect(true);
                }
                // The check-all label is recomputed after each toggle, so it reads "cancel all"
                // exactly when every item is selected.
                ChageAllSelectShow(0);
            } else {
                // Outside editor mode, the whole list goes through the application object and only
                // the tapped index goes in the intent. This activity then finishes.
                mApplication.setFileList(mVideoList);
                Intent intent = new Intent(VideoManageActivity.this, VideoPlayActivity.class);
                intent.putExtra("position", position);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * G-sensor视频列表的每项响应事件
     */
    private class LockVideoGridOnItemOnClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Same toggle and open logic as VideoGridOnItemOnClick, but for the lock list, and the
            // check-all label is recomputed for tab 1.
            if (EditorMode) {
                FileManageAdapter.ViewHolder holder = (FileManageAdapter.ViewHolder) view.getTag();
                if (mLockVideoList.get(position).isSelect()) {
                    holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_not_select);
                    holder.mIcon.setColorFilter(null);
                    mLockVideoList.get(position).setSelect(false);
                } else {
                    holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_select);
                    holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
                    mLockVideoList.get(position).setSelect(true);
                }
                ChageAllSelectShow(1);
            } else {
                mApplication.setFileList(mLockVideoList);
                Intent intent = new Intent(VideoManageActivity.this, VideoPlayActivity.class);
                intent.putExtra("position", position);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * 判断是否有数据被选中
     *
     * @param table 0:普通视频;1:G-sensor视频
     * @return true:选中; false:未选中
     */
    private boolean isSelectItem(int table) {
        // Returns true if at least one item is selected, and false for an empty list. The loop
        // does not stop at the first match.
        boolean flag = false;
        if (table == 0) {
            if (mVideoList == null || mVideoList.size() == 0) {
                return flag;
            }
            for (int i = 0; i < mVideoList.size(); i++) {
                if (mVideoList.get(i).isSelect()) {
                    flag = true;
                }
            }
        } else {
            if (mLockVideoList == null || mLockVideoList.size() == 0) {
                return flag;
            }
            for (int i = 0; i < mLockVideoList.size(); i++) {
                if (mLockVideoList.get(i).isSelect()) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // what 0 updates the progress bar with arg1, and what 1 ends a delete run and removes
            // the deleted items in obj from the tab's list. Both come from DeleteThread and run on
            // the thread that owns this handler, so they may touch views and the lists.
            switch (msg.what) {
                case 0:
                    // arg1 counts the selected items processed so far, starting at 0. With three
                    // selected items the bar gets 0, 1 and 2.
                    mProgressBar.setProgress(msg.arg1);
                    break;
                case 1:
                    mDialogStyle.dismiss();
                    int table = msg.arg1;
                    (table == 0 ? mVideoList : mLockVideoList).removeAll((List<FileEntity>) msg.obj);
                    // The removal happens first so that the notifyDataSetChanged inside
                    // ShowDeleteWidget redraws the grid without the deleted items. This call also
                    // clears the selection on the items still in the list.
                    ShowDeleteWidget(false, table);
                    EditorMode = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 删除文件线程
     *
     */
    private class DeleteThread extends Thread {
        /**
         * 0 means the loop list and 1 the lock list. It is taken from the current tab when delete
         * was confirmed.
         */
        int mTable = 0;

        DeleteThread(int table) {
            // The dialog is built and shown here, on the constructing thread, before start(). That
            // way mProgressBar and mDialogStyle already exist when mHandler receives the first
            // message.
            initProgressDialog();
            mTable = table;
        }

        @Override
        public void run() {
            if (mTable == 0) {
                // The delete button only confirms after isSelectItem has found a selected item in
                // this list.
                if (mVideoList == null || mVideoList.size() <= 0) {
                    return;
                }
                int flag = 0;
                // The list is only read here. Deleted items are collected and removed from the
                // list by the finish message on the UI thread. A file that fails to delete stays
                // in the list and stays selected.
                List<FileEntity> deleted = new ArrayList<>();
                for (int i = 0; i < mVideoList.size(); i++) {
                    if (mVideoList.get(i).isSelect()) {
                        if (deleteFileByUrl(mVideoList.get(i).getFilepath())) {
                            deleted.add(mVideoList.get(i));
                        }
                        // A progress message is sent for every selected item, whether or not its
                        // file was actually deleted.
                        Message msg1 = Message.obtain();
                        msg1.what = 0;
                        msg1.arg1 = flag++;
                        mHandler.sendMessage(msg1);
                    }
                }
                // The finish message carries the tab in arg1 and the deleted entities in obj.
                Message msg2 = Message.obtain();
                msg2.what = 1;
                msg2.arg1 = 0;
                msg2.obj = deleted;
                mHandler.sendMessage(msg2);
            } else {
                // Same as the branch above, for the lock list, with arg1 set to 1 in the finish
                // message.
                if (mLockVideoList == null || mLockVideoList.size() <= 0) {
                    return;
                }
                int flag = 0;
                List<FileEntity> deleted = new ArrayList<>();
                for (int i = 0; i < mLockVideoList.size(); i++) {
                    if (mLockVideoList.get(i).isSelect()) {
                        if (deleteFileByUrl(mLockVideoList.get(i).getFilepath())) {
                            deleted.add(mLockVideoList.get(i));
                        }
                        Message msg1 = Message.obtain();
                        msg1.what = 0;
                        msg1.arg1 = flag++;
                        mHandler.sendMessage(msg1);
                    }
                }
                Message msg2 = Message.obtain();
                msg2.what = 1;
                msg2.arg1 = 1;
                msg2.obj = deleted;
                mHandler.sendMessage(msg2);
            }
        }
    }

    //创建删除对话框
    private void initProgressDialog() {
        // Builds and shows the deletion dialog with a progress bar. The key listener returns
        // false, so key events get their default handling.
        View v = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        mDialogStyle = new DialogStyle(this, 0, 0, v, R.style.dialog_style);
        mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        mProgressBar = mDialogStyle.findViewById(R.id.mProgressBar);
        LinearLayout ll_cancel = mDialogStyle.findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses the dialog. The DeleteThread keeps running and its
                // messages still reach mHandler.
                mDialogStyle.dismiss();
            }
        });
        TextView message = mDialogStyle.findViewById(R.id.tv_message);
        message.setText(getString(R.string.deleting_files));
        TextView num = mDialogStyle.findViewById(R.id.tv_progress_num);
        // The numeric progress text is hidden, and only the bar is updated.
        num.setVisibility(View.GONE);
        mDialogStyle.show();
    }

    /**
     * @param delUrl 文件路径
     * @return 返回成功失败
     */
    public static boolean deleteFileByUrl(String delUrl) {
        // Returns false when the file does not exist or File.delete fails. The method is static
        // and uses no activity state, so DeleteThread can call it from its own thread.
        boolean ret = false;
        File file = new File(delUrl);
        if (file.exists()) {
            ret = file.delete();
        }
        return ret;
    }

    /**
     * 判断是否全选
     *
     * @param table 0:普通视频;1:G-sensor视频
     * @return true:全选; false:未全选
     */
    private boolean IsAllSelect(int table) {
        // Returns false for an empty list, for any table other than 0 or 1, and at the first
        // unselected item. Example: selections [true, false] return false at index 1, and [true,
        // true] return true.
        boolean flag = false;
        switch (table) {
            case 0: {
                if (mVideoList == null || mVideoList.size() == 0) {
                    return false;
                }
                for (int i = 0; i < mVideoList.size(); i++) {
                    if (mVideoList.get(i).isSelect()) {
                        flag = true;
                    } else {
                        return false;
                    }
                }
                break;
            }
            case 1: {
                if (mLockVideoList == null || mLockVideoList.size() == 0) {
                    return false;
                }
                for (int i = 0; i < mLockVideoList.size(); i++) {
                    if (mLockVideoList.get(i).isSelect()) {
                        flag = true;
                    } else {
                        return false;
                    }
                }
                break;
            }
            default:
                break;
        }
        return flag;
    }

    /**
     * 设置列表全选、全不选
     *
     * @param isSelect true:全选; false:全不选
     * @param table    0:普通视频;1:G-sensor视频
     */
    private void setAllSelect(boolean isSelect, int table) {
        // Only the flags change here. The caller must refresh the adapter, as CheckAllOnClick
        // does.
        switch (table) {
            case 0: {
                if (mVideoList != null && mVideoList.size() != 0) {
                    for (int i = 0; i < mVideoList.size(); i++) {
                        mVideoList.get(i).setSelect(isSelect);
                    }
                }
                break;
            }
            case 1: {
                if (mLockVideoList != null && mLockVideoList.size() != 0) {
                    for (int i = 0; i < mLockVideoList.size(); i++) {
                        mLockVideoList.get(i).setSelect(isSelect);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 改变全选、全不选按钮显示
     *
     * @param table 0:普通视频;1:G-sensor视频
     */
    private void ChageAllSelectShow(int table) {
        if (IsAllSelect(table)) {
            tv_check_all.setText(R.string.cancel_check_all);
        } else {
            tv_check_all.setText(R.string.check_all);
        }
    }

    /**
     * 返回
     */
    private class BackOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * 编辑
     */
    private class SelectOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Editor mode is toggled only for the current tab and never opens on an empty list.
            // With nothing to edit, the click does nothing.
            if (tabHost.getCurrentTab() == 0) {
                if (mVideoList == null || mVideoList.size() == 0) {
                    return;
                }
                EditorMode = !EditorMode;
                if (EditorMode) {
                    ShowDeleteWidget(true, 0);
                } else {
                    ShowDeleteWidget(false, 0);
                }
            } else {
                if (mLockVideoList == null || mLockVideoList.size() == 0) {
                    return;
                }
                EditorMode = !EditorMode;
                if (EditorMode) {
                    ShowDeleteWidget(true, 1);
                } else {
                    ShowDeleteWidget(false, 1);
                }
            }
        }
    }

    /**
     * 删除按钮
     */
    private class deleteOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Captured as final so the confirm callback deletes from the tab that was current when
            // delete was pressed.
            final int table = tabHost.getCurrentTab();
            if (table == 0) {
                if (!isSelectItem(0)) {
                    Toast.makeText(VideoManageActivity.this,
                            getString(R.string.not_select),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                if (!isSelectItem(1)) {
                    Toast.makeText(VideoManageActivity.this,
                            getString(R.string.not_select),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // On OK a DeleteThread starts for that tab. On cancel nothing changes, so editor mode
            // and the selection stay as they were.
            mApplication.ShowMessageDialog(VideoManageActivity.this,
                    getString(R.string.mine_prompt),
                    getString(R.string.mine_isdelete),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    new BaseApplication.MessageCallBack() {
                        @Override
                        public void onMessageCallBackOK() {
                            new DeleteThread(table).start();
                        }

                        @Override
                        public void onMessageCallBackNO() {

                        }
                    });
        }
    }

    /**
     * 全选、取消全选按钮响应
     */
    private class CheckAllOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int table = tabHost.getCurrentTab();
            // If every item is selected, all are cleared. Otherwise, whether none or only some are
            // selected, all are selected. Example: two of five selected become all five.
            if (IsAllSelect(table)) {
                setAllSelect(false, table);
            } else {
                setAllSelect(true, table);
            }
            // The whole grid is refreshed here, unlike a single tap, because every cell may have
            // changed.
            if (table == 0){
                mAdapter.notifyDataSetChanged();
            }else {
                mLockAdapter.notifyDataSetChanged();
            }
            ChageAllSelectShow(table);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops messages that are still queued, so none of them runs against the views of a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }

}
