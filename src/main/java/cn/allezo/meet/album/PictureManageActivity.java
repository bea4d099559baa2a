/*
 * Lists the camera photos in one folder on external storage, groups them by the date read from
 * their file names, and shows them in a sticky-header grid that has a select-and-delete mode.
 * onCreate calls initView, loads the preferences and then getPicThumbnail, which builds mItems
 * once, sorts it, numbers a section for each date and creates the adapter. All click handlers read
 * or change the select flags in the shared mItems list. Outside edit mode, tapping a photo hands
 * mItems to the application object and opens the preview. Deletion runs on a background thread
 * that reports progress and the deleted entries through mHandler, which updates the list on the UI
 * thread.
 */
package cn.allezo.meet.album;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.BaseApplication.MessageCallBack;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.album.adapter.FileManageAdapter;
import cn.allezo.meet.album.adapter.FileManageAdapter.ViewHolder;
import cn.allezo.meet.album.entity.FileEntity;
import cn.allezo.meet.album.view.StickyGridHeadersGridView;
import cn.allezo.meet.device.util.ScreenUtil;
import cn.allezo.meet.utils.DialogStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureManageActivity extends BaseActivity {
    private StickyGridHeadersGridView mGridView;
    private TextView                mTvNoneData;
    private TextView                mOptions;          // 选择选项
    private LinearLayout            ll_bottom_menu;
    /**
     * True while the grid is in selection mode. SelectOnClick toggles it and the delete-done
     * message resets it; PicGridItemOnClick uses it to choose between toggling a selection and
     * opening the preview.
     */
    private boolean                 EditorMode;
    private TextView                tv_checkall;
    private BaseApplication         mApplication;      // 应用程序类
    private FileManageAdapter       mAdapter;          // 适配器
    /**
     * Single list behind the grid: filled once by getPicThumbnail, given to the adapter, holding
     * each photo's select flag, and passed to the preview through the application object.
     */
    private List<FileEntity>        mItems = new ArrayList<FileEntity>();
    /**
     * Maps each date string to its section number, so every photo taken on the same day gets the
     * same section.
     */
    private Map<String, Integer>    sectionMap = new HashMap<String, Integer>();
    /**
     * Next section number to hand out. Being static, it is not reset when a new instance of this
     * activity is created in the same process, so numbering continues from the last value.
     */
    private static int              section = 1;
    private SharedPreferences       spf;
    private DialogStyle             mDialogStyle = null;
    private ProgressBar             mProgressBar;

    /**
     * Default folder; getPicThumbnail replaces it when the stored isAgree preference is true.
     */
    private String                  pathName = Environment.getExternalStorageDirectory().toString() + "//samdv/PIC/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_manage);
        mApplication = BaseApplication.getInstance();
        initView();
        // Must be loaded before getPicThumbnail, which reads isAgree from it to pick the folder.
        spf = getSharedPreferences("SAVE", Context.MODE_PRIVATE);
        getPicThumbnail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ll_bottom_menu.setBackgroundColor(getResources().getColor(R.color.black));
    }

    private void initView() {
        TextView mTitle = (TextView) findViewById(R.id.file_manage_title);
        mTitle.setText(getString(R.string.native_pic));
        mGridView = (StickyGridHeadersGridView) findViewById(R.id.image_manage_list);
        mGridView.setOnItemClickListener(new PicGridItemOnClick());
        mTvNoneData = (TextView) findViewById(R.id.tv_none_data);

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new BackOnClick());// 返回点击事件

        ll_bottom_menu = (LinearLayout) findViewById(R.id.ll_bottom_menu);
        TextView tv_delete = (TextView) findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(new DeleteOnClick());

        tv_checkall = (TextView) findViewById(R.id.tv_checkall);
        tv_checkall.setOnClickListener(new CheckAllOnClick());

        mOptions = (TextView) findViewById(R.id.tv_options);
        mOptions.setOnClickListener(new SelectOnClick());
    }

    private class SelectOnClick implements OnClickListener {
        @Override
        public void onClick(View v) {
            // With no photos the tap does nothing, so an empty grid never enters edit mode.
            if (mItems == null || mItems.size() == 0)
                return;
            EditorMode = !EditorMode;
            if (EditorMode) {
                ShowDeleteWidget(true);
            } else {
                ShowDeleteWidget(false);
            }
        }
    }


    private class BackOnClick implements OnClickListener { // 返回点击事件
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    private class CheckAllOnClick implements OnClickListener { // 全选按钮
        @Override
        public void onClick(View v) {
            // IsAllSelect is true only when every item is selected, so a partial selection becomes
            // a full one. For example, 2 of 5 selected gives all 5; 5 of 5 selected gives none.
            if (IsAllSelect()) {
                setAllSelect(false);
            } else {
                setAllSelect(true);
            }
            mAdapter.notifyDataSetChanged();
            ChageAllSelectShow();
        }
    }

    private class PicGridItemOnClick implements OnItemClickListener { // 选项点击
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (EditorMode) {
                // Only the tapped cell's icon is changed, through its view holder, instead of
                // redrawing the whole grid.
                ViewHolder holder = (ViewHolder) view.getTag();
                if (mItems.get(position).isSelect()) {
                    holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_not_select);
                    mItems.get(position).setSelect(false);
                } else {
                    holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_select);
                    mItems.get(position).setSelect(true);
                }
                ChageAllSelectShow();
            } else {
                // The preview reads the list from the application object and uses position as an
                // index into that same list. This activity finishes, and the preview's back action
                // starts a new one, which lists the folder again.
                mApplication.setFileList(mItems);
                Intent intent = new Intent();
                intent.putExtra("position", position);
                intent.setClass(PictureManageActivity.this, PreviewImageActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * True when at least one item is selected; false for a null or empty list. The whole list is
     * scanned even after a match.
     */
    private boolean isSelectItem() {
        boolean isSelect = false;
        if (mItems == null || mItems.size() == 0) {
            isSelect = false;
        } else {
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).isSelect()) {
                    isSelect = true;
                }
            }
        }
        return isSelect;
    }


    /**
     * Shows or hides the bottom menu and switches the header label between cancel and select. When
     * hiding, every select flag is cleared as well.
     */
    private void ShowDeleteWidget(boolean show) { // 显示删除
        ll_bottom_menu.setVisibility(show ? View.VISIBLE : View.GONE);
        mOptions.setText(getString(show ? R.string.mine_cancel : R.string.mine_select));
        // The check-all label is reset on both show and hide, because nothing is selected at
        // either point.
        tv_checkall.setText(R.string.check_all);
        mAdapter.SetEditorModel(show);
        mAdapter.notifyDataSetChanged();

        if (!show) {
            if (mItems == null || mItems.size() == 0)
                return;
            for (int i = 0; i < mItems.size(); i++) {
                mItems.get(i).setSelect(false);
            }
        }
    }

    private class DeleteOnClick implements OnClickListener {
        @Override
        public void onClick(View v) {
            // With nothing selected, only a toast is shown. Otherwise a confirm dialog appears,
            // and only OK starts the deletion.
            if (!isSelectItem()) {
                Toast.makeText(PictureManageActivity.this, getString(R.string.not_select), Toast.LENGTH_SHORT).show();
            } else {
                ShowMessageDialog(PictureManageActivity.this, getString(R.string.mine_prompt), getString(R.string.mine_isdelete), getString(R.string.ok), getString(R.string.cancel), new MessageCallBack() {
                    @Override
                    public void onMessageCallBackOK() {
                        // The constructor runs here, on the callback's thread, and shows the
                        // progress dialog before run starts.
                        DeleteThread deleteThread = new DeleteThread();
                        deleteThread.start();
                    }

                    @Override
                    public void onMessageCallBackNO() {
                    }
                });
            }
        }
    }


    private void ShowNoneDataText(boolean show) {
        mTvNoneData.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void getPicThumbnail() {

        // The default path is replaced only when isAgree is true: above Android 9 (API 28) by the
        // app-specific Documents folder, otherwise by the external storage root plus samdv/PIC.
        if (spf.getBoolean("isAgree", false)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                pathName = BaseApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/samdv/PIC/";
            }else{
                pathName = Environment.getExternalStorageDirectory().toString() + "/samdv/PIC/";
            }
        }
        File dirFile = new File(pathName);
        // listFiles returns null when the folder is missing or is not a directory. The list then
        // stays empty and the no-data text is shown.
        File[] filelist = dirFile.listFiles();
        FileEntity entity;
        if (filelist != null) {
            for (File file : filelist) {
                entity = new FileEntity();
                String PicPath = file.getPath();
                String fileName = file.getName();
                // Needs at least 14 characters before the first '.'. Characters 0-3 give the year,
                // 4-5 the month, 6-7 the day, 8-9 the hour, 10-11 the minute and 12-13 the second.
                // A shorter name, or one without a dot, is not one of the camera's photos and is skipped.
                if (fileName.indexOf(".") < 14) {
                    continue;
                }
                // indexOf(".") is at least 14 here, so every substring below lies inside the base
                // name. A name with its first dot at index 13 or without a dot (-1) has already
                // been skipped.
                String years = fileName.substring(0, fileName.indexOf(".")).substring(0, 4);
                String months = fileName.substring(0, fileName.indexOf(".")).substring(4, 6);
                String day = fileName.substring(0, fileName.indexOf(".")).substring(6, 8);
                // Year, month and day with localized unit strings between them; this string is the
                // key used for grouping into sections.
                String date = years + getString(R.string.years) + months + getString(R.string.month) + day
                + getString(R.string.day);
                String hour = fileName.substring(0, fileName.indexOf(".")).substring(8, 10);
                String minute = fileName.substring(0, fileName.indexOf(".")).substring(10, 12);
                String second = fileName.substring(0, fileName.indexOf(".")).substring(12, 14);
                String showTime = hour + ":" + minute + ":" + second;
                entity.setFileTime(showTime);
                entity.setDate(date);
                // The date and the time joined with a dash are stored on the entity next to the
                // separate date and time values.
                String dateSequence = date + "-" + showTime;
                entity.setDateSequence(dateSequence);
                entity.setName(fileName);
                entity.setFilepath(PicPath);
                mItems.add(entity);
            }
        }
        // FileEntity is its own Comparator, so the order comes from its compare method. Sections
        // are numbered after this sort.
        Collections.sort(mItems, new FileEntity()); // 排序
        // The first item of each new date takes the next section number, and later items with that
        // date reuse it. Example: dates A, A, B with section starting at 1 give 1, 1, 2.
        for (FileEntity file : mItems) { // 按日期分组
            String date = file.getDate();
            if (!sectionMap.containsKey(date)) { // 当前的时间没有遍历到
                file.setSection(section);
                sectionMap.put(date, section);
                section++;
            } else {
                file.setSection(sectionMap.get(date));
            }
        }
        // The adapter receives the same mItems list, so selection changes and removals made here
        // show after notifyDataSetChanged.
        mAdapter = new FileManageAdapter(PictureManageActivity.this, mItems, ScreenUtil.ScreenWidth(PictureManageActivity.this), ScreenUtil.ScreenHeight(PictureManageActivity.this), mGridView, true);
        mGridView.setAdapter(mAdapter);

        if (mItems.size() == 0) {
            ShowNoneDataText(true);
        }
    }

    /**
     * Stops at the first unselected item; a null or empty list gives false.
     */
    private boolean IsAllSelect() {
        boolean isAllSelect = false;
        if (mItems == null || mItems.size() == 0) {
            isAllSelect = false;
        } else {
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).isSelect()) {
                    isAllSelect = true;
                } else {
                    isAllSelect = false;
                    break;
                }
            }
        }
        return isAllSelect;
    }

    private void setAllSelect(boolean isAllSelect) {
        if (mItems == null || mItems.size() == 0)
            return;
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).setSelect(isAllSelect);
        }
    }

    /**
     * Shows cancel-all when everything is selected, otherwise check-all; called after any
     * selection change.
     */
    private void ChageAllSelectShow() {
        if (IsAllSelect()) {
            tv_checkall.setText(R.string.cancel_check_all);
        } else {
            tv_checkall.setText(R.string.check_all);
        }
    }


    /**
     * Builds and shows the modal progress dialog. The key listener returns false, so key events
     * get the dialog's default handling. Tapping the cancel area only dismisses the dialog; the
     * delete thread keeps running.
     */
    private void initProgressDialog() {
        View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        mDialogStyle = new DialogStyle(this, 0, 0, view, R.style.dialog_style);
        mDialogStyle.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

        mProgressBar = (ProgressBar) mDialogStyle.findViewById(R.id.mProgressBar);
        LinearLayout ll_cancel = (LinearLayout) mDialogStyle.findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogStyle.dismiss();
            }
        });
        TextView tv_message = (TextView) mDialogStyle.findViewById(R.id.tv_message);
        tv_message.setText(getString(R.string.deleting_files));
        TextView tv_progress_num = (TextView) mDialogStyle.findViewById(R.id.tv_progress_num);
        // The numeric count is hidden; only the bar and the message are shown.
        tv_progress_num.setVisibility(View.GONE);
        mDialogStyle.show();
    }

    /**
     * True only when the file existed and File.delete succeeded. A missing file gives false, so
     * the caller keeps its entry in the list.
     */
    public static boolean deleteFileByUrl(String fileUrl) {
        File file = new File(fileUrl);
        if (file.exists()) { // 图像存在，删除
            return file.delete(); // 返回删除是否成功
        }
        return false; // 不存在
    }

    private class DeleteThread extends Thread { // 删除线程
        private DeleteThread() {
            initProgressDialog();
        }

        @Override
        public void run() {
            // An empty list ends the thread without sending any message.
            if (mItems == null || mItems.size() <= 0)
                return;
            // Counts the selected items handled so far, failed deletions included. Each progress
            // message carries the count before the current item: the first selected item sends 0,
            // the third sends 2.
            int progress = 0;
            // The list is only read here. Deleted items are collected and removed from the list by
            // the done message on the UI thread, where the adapter is notified.
            List<FileEntity> deleted = new ArrayList<FileEntity>();
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).isSelect()) {
                    /** 同时删除手机中的文件 **/
                    boolean ret = deleteFileByUrl(mItems.get(i).getFilepath());
                    if (ret) {
                        // Only successful deletions are collected, so entries whose files could
                        // not be deleted stay in the grid.
                        deleted.add(mItems.get(i));
                    }
                    Message message = Message.obtain();
                    message.what = 0;
                    message.arg1 = progress;
                    mHandler.sendMessage(message);
                    progress++;
                }
            }
            // what 1 marks the end, and obj carries the list of removed entries for the UI thread.
            mHandler.obtainMessage(1, deleted).sendToTarget();
        }
    }

    /**
     * Created during field initialization on the UI thread, so it is bound to the main looper and
     * its messages run there. Overriding dispatchMessage handles every message directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // arg1 is the count of items handled before this one, taken from the delete
                    // thread's counter.
                    mProgressBar.setProgress(msg.arg1);
                    break;
                case 1:
                    mDialogStyle.dismiss();
                    // Removes the deleted entries. ShowDeleteWidget(false) then hides the menu,
                    // clears the remaining select flags and notifies the adapter. The remaining
                    // items keep their section numbers.
                    mItems.removeAll((List<FileEntity>) msg.obj);
                    ShowDeleteWidget(false);
                    EditorMode = false;
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops messages still queued, so progress and done messages are not handled after the
        // views are gone.
        mHandler.removeCallbacksAndMessages(null);
    }
}
