/*
 * Shows the video files stored on a connected camera in two tabs, loop and emergency (gsensor)
 * recordings, and downloads a chosen one. The lists come from AVAPIs IO control replies, which are
 * split on ";" into file paths and on ":" into counts. Each path becomes a GridItem, and items
 * that share a date share a section number in the sticky-header grids. Pulling up fetches the next
 * page, and pulling down fetches files newer than the first one shown. DownNetFile copies a
 * selected file over HTTP on a worker thread and reports to mHandler by message code. The item
 * lists, counters and download fields are shared between the UI thread and these workers.
 */
package cn.allezo.meet.device;

import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.album.view.StickyGridHeadersGridView;
import cn.allezo.meet.device.adapter.FileListAdapter;
import cn.allezo.meet.device.data.DVConfig;
import cn.allezo.meet.device.entity.GridItem;
import cn.allezo.meet.device.view.PullToRefreshView;
import cn.allezo.meet.utils.DialogStyle;
import cn.allezo.meet.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered as the header-click listener and as both pull-to-refresh listeners of its own views,
 * so the same callbacks serve both tabs and branch on tabHost.getCurrentTab().
 */
public class CameraFileListActivity extends TabActivity implements StickyGridHeadersGridView.OnHeaderClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private static final String TAG = "CameraFileListActivity";
	// API
	private AVAPIs mAvapIs = null;
	// app
	private BaseApplication mApplication = null;
	// prefs
	private DVConfig mConfig = null;

	private TabHost tabHost;

	private TextView tv_dev_file_list_title, tv_dev_video_file_select, tv_dev_video_file_download;
	private RelativeLayout rl_file_list_wait_bg, rl_camera_file_not_data;
	private TextView tv_camera_file_not_data;
	private ImageButton camera_dev_file_list_back;// 返回
	private ImageView iv_file_list_wait, iv_read_file_wait;// loading页面
	private AnimationDrawable animationDrawable;

	private PullToRefreshView mLoopPullToRefreshView;
	private PullToRefreshView mGsensorPullToRefreshView;

	private FileListAdapter mGroupGridAdapter, mGsensorGroupGridAdapter;

	private StickyGridHeadersGridView mLoopGridView;
	private StickyGridHeadersGridView mGsensorGiedView;

	/**
	 * Screen size, read in onCreate and handed to each FileListAdapter when it is built.
	 */
	private int screenWidth, screenHeight;

	/**
	 * Loop-tab paging state: mCurrentNum accumulates the counts reported by each reply, and once
	 * it reaches mTotalNum a pull-up loads nothing more.
	 */
	private int mCurrentNum = 0;// 获取文件列表完全标识
	private int mTotalNum = 0;// 总文件数
	
	/**
	 * Gsensor-tab paging state; unlike the loop tab, each reply replaces mGsensorCurrentNum rather
	 * than adding to it.
	 */
	private int mGsensorCurrentNum = 0;// 获取文件列表完全标识
	private int mGsensorTotalNum = 0;// 总文件数

	/**
	 * Page numbers sent as the request parameter; the first request uses 1, and each pull-up
	 * increments the number before sending.
	 */
	private int mPages = 1;// 页码
	private int mGsensorPages = 1;
	/**
	 * Next section number to hand out; a date seen for the first time takes the current value and
	 * the counter advances. Being static, these values persist across instances of this activity.
	 */
	private static int section = 1;
	private static int gsensor_section =1;
	
	/**
	 * Maps a formatted date to its section number, so every item of the same day lands in the same
	 * header group.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();// 分组
	private Map<String, Integer> sectionGsensorMap = new HashMap<String, Integer>();
	
	private static boolean isStartTimer = false;// 是否开始计时

	/**
	 * Items in display order; the adapters and the application's grid items refer to these same
	 * list objects, so any change must be followed by notifyDataSetChanged.
	 */
	private LinkedList<GridItem> items = new LinkedList<GridItem>();
	private LinkedList<GridItem> mGsensorGridItems = new LinkedList<GridItem>();

	private GetCameraLoopVideoTask mCameraLoopVideoTask = null;
	private GetCameraGsensorVideoTask mCameraGsensorVideoTask = null;

	private boolean isEditorMode;
	private boolean isSelect;
	private boolean firstTime_gsensorTabClick = true;
	// 下载进度
	private int DownFileLength;
	/**
	 * DownFileLength counts the bytes written so far and FileLength is the content length reported
	 * by the connection. Both are written by the download thread, read by mHandler to compute the
	 * percent, and reset to 0 when a download ends or is stopped.
	 */
	private int FileLength;
	
	/**
	 * Last clicked positions in each grid; the download thread reads the one that matches
	 * VideoType to pick the file.
	 */
	private static int SelectIndex;
	private static int GsensorSelectIndex;
	/**
	 * Copied from the application's video type when a download starts; mHandler reads it in
	 * message 2 to choose the target name and to decide whether to make a thumbnail.
	 */
	private static int VideoType; // 0 loop 1 gsensor

	private boolean first_in;

	/**
	 * Folder name under the storage root, used for the download, lock and thumbnail paths.
	 */
	private static final String path = "samdv/";
	
	/**
	 * A cached pool lets the loop and gsensor list tasks run at the same time instead of queueing
	 * behind each other on AsyncTask's default serial executor.
	 */
	private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

	private CheckDeviceState mCheckDeviceState;
	private CloseDeviceServiceThread mCloseDeviceServiceThread;

	protected void onCreate(Bundle savedInstanceState) {
		// Dimensions are taken before the layout is set; they only feed the adapters, which are
		// created later when a list arrives.
		Display display = this.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_file_list);
		// Keeps the screen on while this activity is visible, including during a download.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mApplication = BaseApplication.getInstance();
		mAvapIs = mApplication.getAvapIs();

		// Tab 0 is shown first, so the application starts with the loop type; the tab listener and
		// item clicks change it later.
		mApplication.setVideoType(0);// 默认是循环录像视频
		mConfig = new DVConfig(this);

		// 列表
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(getResources().getString(R.string.camera_loop_video)).setContent(R.id.loop_pull_refresh));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(getResources().getString(R.string.camera_emergency_video)).setContent(R.id.gsensor_pull_refresh));
		tabHost.setCurrentTab(0);

		iv_read_file_wait = (ImageView) findViewById(R.id.iv_read_file_wait);

		mLoopGridView = (StickyGridHeadersGridView) findViewById(R.id.loop_grid);
		mGsensorGiedView = (StickyGridHeadersGridView) findViewById(R.id.gsensor_grid);

		mLoopGridView.setOnItemClickListener(new LoopGridViewItemEvent());
		mGsensorGiedView.setOnItemClickListener(new GsensorGridViewItemEvent());

		mLoopPullToRefreshView = (PullToRefreshView) findViewById(R.id.loop_pull_refresh);
		mGsensorPullToRefreshView = (PullToRefreshView) findViewById(R.id.gsensor_pull_refresh);

		// 标题栏
		tv_dev_file_list_title = (TextView) findViewById(R.id.tv_dev_file_list_title);

		tv_dev_video_file_select = (TextView) findViewById(R.id.tv_dev_video_file_select);
		tv_dev_video_file_select.setOnClickListener(new VideoFileSelectEvent());

		camera_dev_file_list_back = (ImageButton) findViewById(R.id.camera_dev_file_list_back);
		camera_dev_file_list_back.setOnClickListener(new CameraFileListEvent());

		tv_dev_video_file_download = (TextView) findViewById(R.id.tv_dev_video_file_download);
		tv_dev_video_file_download.setOnClickListener(new DownVideoFileEvent());

		iv_file_list_wait = (ImageView) findViewById(R.id.iv_file_list_wait);
		rl_file_list_wait_bg = (RelativeLayout) findViewById(R.id.rl_file_list_wait_bg);

		rl_camera_file_not_data = (RelativeLayout) findViewById(R.id.rl_camera_file_not_data);
		tv_camera_file_not_data = (TextView) findViewById(R.id.tv_camera_file_not_data);
		

		mLoopPullToRefreshView.setOnHeaderRefreshListener(this);// 设置下拉
		mLoopPullToRefreshView.setOnFooterRefreshListener(this);// 设置上拉

		mGsensorPullToRefreshView.setOnHeaderRefreshListener(this);// 设置下拉
		mGsensorPullToRefreshView.setOnFooterRefreshListener(this);// 设置上拉
		
		updateTabStyle(tabHost);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tagName) {
				updateTabStyle(tabHost);
				// Switching tabs sets the title and the application's video type, and hides the
				// no-data view when the new tab has items. It also leaves edit mode with all
				// selections cleared in both lists, so a selection never carries over to the other
				// tab.
				int select_tab = tabHost.getCurrentTab();
				switch (select_tab) {
				case 0:
					setTitle(getString(R.string.camera_loop_video));
					mApplication.setVideoType(0);// 文件类型
					if (items.size() != 0) {
						ShowNotAvailable(false);
					}
					if (isEditorMode) {
						isAllSelect(false, items, mGroupGridAdapter);
						isAllSelect(false, mGsensorGridItems, mGsensorGroupGridAdapter);
						tv_dev_video_file_select.setText(getString(R.string.mine_select));
						isEditorMode = false;
						isSelect = false;
						isShowDownLoadWidget(false);
					}
					break;
				case 1:
					// The gsensor list is fetched lazily, only the first time its tab is opened;
					// later visits reuse mGsensorGridItems.
					if (firstTime_gsensorTabClick) {//第一次进入，获取数据
						mCameraGsensorVideoTask = new GetCameraGsensorVideoTask();
						mCameraGsensorVideoTask.executeOnExecutor(FULL_TASK_EXECUTOR);
						firstTime_gsensorTabClick = false;
						Logger.e(TAG, "第一次点击紧急视频，请求数据");
					}
					setTitle(getString(R.string.camera_emergency_video));
					mApplication.setVideoType(1);
					if (mGsensorGridItems.size() != 0) {
						ShowNotAvailable(false);
					}
					if (isEditorMode) {
						isAllSelect(false, items, mGroupGridAdapter);
						isAllSelect(false, mGsensorGridItems, mGsensorGroupGridAdapter);
						tv_dev_video_file_select.setText(getString(R.string.mine_select));
						isEditorMode = false;
						isSelect = false;
						isShowDownLoadWidget(false);
					}
					break;
				default:
					break;
				}
			}
		});
		// The loop list is requested once at creation; its task shows the wait animation until the
		// reply is handled.
		if (mCameraLoopVideoTask == null) {
			mCameraLoopVideoTask = new GetCameraLoopVideoTask();
			mCameraLoopVideoTask.executeOnExecutor(FULL_TASK_EXECUTOR);
		}
	}
	
 
	private void ShowNotAvailable(boolean is_show) {
		rl_camera_file_not_data.setVisibility(is_show ? View.VISIBLE : View.GONE);
	}

	private void setTitle(String result) {
		tv_dev_file_list_title.setText(result);
	}

	/**
	 * Both list tasks share one indicator. The null check stops a second start while it runs, and
	 * whichever task stops it first hides it for both.
	 */
	private void startWaitAnimation() {
		if (animationDrawable == null) {
			rl_file_list_wait_bg.setVisibility(View.VISIBLE);
			animationDrawable = (AnimationDrawable) iv_file_list_wait.getBackground();
			animationDrawable.start();
		}
	}

	private void stopWaitAnimation() {
		if (animationDrawable != null) {
			rl_file_list_wait_bg.setVisibility(View.GONE);
			animationDrawable.stop();
			animationDrawable = null;
		}
	}

	protected void onStart() {
		super.onStart();
		// Each time the activity becomes visible, leftover files in the application's download
		// directory are removed unless a download is still running.
		cleanDownLoadFile();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the device-state thread only if none exists; onDestroy stops it.
		startCheckDeviceThread();
		tv_dev_video_file_download.setBackgroundColor(getResources().getColor(R.color.black));

	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag makes a running DownNetFile loop leave after its current chunk.
		mApplication.isDownLoading = false;
		stopCheckDeviceThread();
		if (mDialogStyle != null) {
			mDialogStyle.cancel();
			mDialogStyle = null;
		}
		stopCloseServiceThread();
		// Drops queued progress and result messages so that none is handled after the activity is
		// gone.
		mHandler.removeCallbacksAndMessages(null);
	}

	DialogStyle mDialogStyle = null;
	ProgressBar mProgressBar;
	private TextView tv_progress_num;

	/**
	 * Builds and shows the download dialog. Its bar runs from 0 to 100 to match the percent
	 * computed in message 1, and the percent text stays hidden until the first progress message.
	 */
	private void initDownLoadProgressDialog() {
		View contentView = getLayoutInflater().inflate(R.layout.progress_dialog_confirm, null);
		mDialogStyle = new DialogStyle(this, 0, 0, contentView, R.style.dialog1);
		mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The back key and the cancel button both only clear isDownLoading; the download
				// loop notices this and sends message 3, which deletes the partial file.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// 停止下载
					mApplication.isDownLoading = false;
				}
				// Returning false lets the dialog still handle the key as usual.
				return false;
			}
		});

		mProgressBar = (ProgressBar) mDialogStyle.findViewById(R.id.mProgressBar);
		mProgressBar.setMax(100);

		TextView tv_cancel = (TextView) mDialogStyle.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mApplication.isDownLoading = false;
				mDialogStyle.dismiss();

			}
		});
		TextView tv_message = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		tv_message.setText(getString(R.string.downloading_video_mobile_phones));

		tv_progress_num = (TextView) mDialogStyle.findViewById(R.id.tv_progress_num);
		tv_progress_num.setVisibility(View.GONE);

		mDialogStyle.show();
	}

	/**
	 * Starts the periodic NET_CLOSE_DEVICE_SERVICE sender for the length of a download; the flag
	 * is set before start so that run() enters its loop.
	 */
	private void startCloseServiceThread() {
		if (mCloseDeviceServiceThread == null) {
			mCloseDeviceServiceThread = new CloseDeviceServiceThread();
			mCloseDeviceServiceThread.startCloseDeviceServiceThread();
			mCloseDeviceServiceThread.start();
		}
	}

	/**
	 * Clearing the flag lets the thread end after its current sleep, which can take up to about
	 * five seconds. The field is dropped at once so a new download can start a fresh thread.
	 */
	private void stopCloseServiceThread() {
		if (mCloseDeviceServiceThread != null) {
			mCloseDeviceServiceThread.stopCloseDeviceServiceThread();
			mCloseDeviceServiceThread = null;
		}
	}

	private class LoopGridViewItemEvent implements AdapterView.OnItemClickListener {// OnItemClickListener

		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
			SelectIndex = position;
			FileListAdapter.ViewHolder vh = (FileListAdapter.ViewHolder) arg1.getTag();
			/* 全选之后，单选判断 */
			if (isSelect) {
				// When a file is already selected, all selections are cleared before the click is
				// applied, so at most one item is selected at a time; clicking the selected item
				// selects it again.
				isAllSelect(false, items, mGroupGridAdapter);
			}
			// In edit mode a click toggles the item's selection and its overlay; isSelect tells
			// the download button whether anything is chosen.
			if (isEditorMode) {
				if (items.get(position).getSelect()) {
					vh.mIcon.setColorFilter(null);
					vh.iv_icon_select.setVisibility(View.GONE);
					items.get(position).setSelect(false);
					isSelect = false;
				} else {
					vh.mIcon.setColorFilter(Color.parseColor("#77000000"));
					vh.iv_icon_select.setVisibility(View.VISIBLE);
					items.get(position).setSelect(true);
					isSelect = true;
				}
			} else {
				// Outside edit mode a click opens playback of the device file, unless
				// BaseApplication.CLOSE_FILE is set.
				if (BaseApplication.CLOSE_FILE) {
					return;
				}
				first_in = true;
				// 跳转播放界面
				mApplication.setVideoType(0);
				Intent intent = new Intent(CameraFileListActivity.this, LiveBackPlayActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("path", items.get(position).getVideoPath());
				startActivity(intent);
			}
		}
	}

	private class GsensorGridViewItemEvent implements AdapterView.OnItemClickListener {// OnItemClickListener

		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
			FileListAdapter.ViewHolder vh = (FileListAdapter.ViewHolder) arg1.getTag();
			/* 全选之后，单选判断 */
			if (isSelect) {
				isAllSelect(false, mGsensorGridItems, mGsensorGroupGridAdapter);
			}
			// Recorded for every click, as in the loop grid, so the download uses the last clicked
			// position.
			GsensorSelectIndex = position;
			if (isEditorMode) {
				if (mGsensorGridItems.get(position).getSelect()) {
					vh.mIcon.setColorFilter(null);
					vh.iv_icon_select.setVisibility(View.GONE);
					mGsensorGridItems.get(position).setSelect(false);
					isSelect = false;
				} else {
					vh.mIcon.setColorFilter(Color.parseColor("#77000000"));
					vh.iv_icon_select.setVisibility(View.VISIBLE);
					mGsensorGridItems.get(position).setSelect(true);
					isSelect = true;
				}
			} else {
				if (BaseApplication.CLOSE_FILE) {
					return;
				}
				first_in = true;
				// 跳转播放界面
				mApplication.setVideoType(1);// 文件类型
				Intent intent = new Intent(CameraFileListActivity.this, LiveBackPlayActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("path", mGsensorGridItems.get(position).getVideoPath());
				startActivity(intent);
			}
		}
	}

	private class VideoFileSelectEvent implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (tabHost.getCurrentTab()) {
			case 0:// 列表
				// Edit mode can only be entered when the current tab has items; the button toggles
				// between entering edit mode and leaving it with selections cleared.
				if (items == null || items.size() == 0) {
					return;
				}
				if (!isEditorMode) {
					isShowDownLoadWidget(true);
					tv_dev_video_file_select.setText(getString(R.string.mine_cancel));
					isEditorMode = true;
				} else {
					isAllSelect(false, items, mGroupGridAdapter);
					tv_dev_video_file_select.setText(getString(R.string.mine_select));
					isEditorMode = false;
					isSelect = false;
					isShowDownLoadWidget(false);
				}
				break;
			case 1:// gsensor
				if (mGsensorGridItems == null || mGsensorGridItems.size() == 0) {
					return;
				}
				if (!isEditorMode) {
					isShowDownLoadWidget(true);
					tv_dev_video_file_select.setText(getString(R.string.mine_cancel));
					isEditorMode = true;
				} else {
					isAllSelect(false, mGsensorGridItems, mGsensorGroupGridAdapter);
					tv_dev_video_file_select.setText(getString(R.string.mine_select));
					isEditorMode = false;
					isSelect = false;
					isShowDownLoadWidget(false);
				}
				break;
			default:
				break;
			}
		}
	}

	public void isShowDownLoadWidget(boolean is_show) {
		tv_dev_video_file_download.setVisibility(is_show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets every item's selected flag and refreshes the adapter if one exists; the adapter is null
	 * until that tab's list has loaded.
	 */
	public void isAllSelect(boolean is_select, LinkedList<GridItem> itemss, FileListAdapter adapter) {
		for (int i = 0; i < itemss.size(); i++) {
			itemss.get(i).setSelect(is_select);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void SetTextColor(int resId, TextView tv) {
		ColorStateList csl = this.getBaseContext().getResources().getColorStateList(resId);
		if (csl != null) {
			tv.setTextColor(csl);
		}
	}

	/**
	 * Restyles each tab indicator: no background or strip, a 15 sp title centred instead of
	 * bottom-aligned, green for the current tab and gray for the other. It is called at creation
	 * and on every tab change so the colours follow the selection.
	 */
	private void updateTabStyle(TabHost tabHost) {
		// 设置字体颜色
		final TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			((RelativeLayout) tabHost.getTabWidget().getChildAt(i)).setBackground(null);
			TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
			tv.setTextSize(15);
			tabWidget.setStripEnabled(false);

			// The cast assumes the title sits in a RelativeLayout; addRule with 0 removes the
			// bottom alignment.
			RelativeLayout.LayoutParams relativParam = (RelativeLayout.LayoutParams) tv.getLayoutParams();
			relativParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			relativParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			if (tabHost.getCurrentTab() == i) {// 选中
				tv.setTextColor(this.getResources().getColor(R.color.sm_text_green));
			} else {
				tv.setTextColor(this.getResources().getColor(R.color.sm_text_gray));
			}
		}
	}

 

	/**
	 * Sleeps on the calling thread; an interrupt is only logged.
	 */
	private void sleeps(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats a millisecond count as minutes and seconds. For example, 165000 gives "02:45".
	 * A duration, not a time of day: formatted in UTC, so the phone's time zone does not shift it.
	 */
	private String getVideoTime(long time) {
		SimpleDateFormat format = new SimpleDateFormat("mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(time);
	}

	// 根据文件名中的起止时间计算录像时长(毫秒)
	protected int getVideoTotalTime(String url) {
		// Only the file name after the last "/" is parsed. The two timestamps between the first
		// "_" after index 0 and the first "." supply minutes from positions 10 to 11 and seconds
		// from 12 to 13; hours and dates take no part.
		String name = url.substring(url.lastIndexOf("/") + 1, url.length());
		String[] times = name.substring(name.indexOf('_', 1) + 1, name.indexOf(".")).split("_");
		int startMin = Integer.parseInt(times[0].substring(10, times[0].length() - 2));
		int startSec = Integer.parseInt(times[0].substring(12, times[0].length()));
		int endMin = Integer.parseInt(times[1].substring(10, times[1].length() - 2));
		int endSec = Integer.parseInt(times[1].substring(12, times[1].length()));
		// Borrowing example: for a start of 05:30 and an end of 07:10, seconds become 70 and
		// minutes become 6. That gives (6−5)·60 + (70−30) = 100 s, returned as 100000 ms.
		if (endSec < startSec) {
			endSec += 60;
			endMin--;
		}
		// Minute wrap past the hour: a start of 59:50 and an end of 00:20 give seconds 80 and
		// minutes −1, then 59, so (59−59)·60 + 30 = 30 s. Only minutes and seconds are compared,
		// so spans are measured within one hour.
		if (endMin < startMin) {
			endMin += 60;
		}
		return ((endMin - startMin) * 60 + (endSec - startSec)) * 1000;
	}

 
	/**
	 * Runs on the main thread and turns message codes into UI changes: 0 does nothing, 1 is
	 * progress, 2 finished, 3 stopped, 4 failed, 5 sets the timer flag, 6 means disconnected, and
	 * 7 carries a gsensor list reply in msg.obj.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			case 1:
				// For 512000 of 2048000 bytes, 0.25 · 100 gives 25, shown on the bar and as "25%".
				int percent = (int) (((float) DownFileLength / (float) FileLength) * 100);
				mProgressBar.setProgress(percent);
				tv_progress_num.setVisibility(View.VISIBLE);
				tv_progress_num.setText(percent + "%");
				break;
			// Download finished. A video stays in the folder it was written to, which is the one
			// the album lists; its name with a .dat extension is recorded, and downUrl is cleared
			// at the end.
			case 2:
				stopCloseServiceThread();
				Toast.makeText(CameraFileListActivity.this, getString(R.string.download_successful), Toast.LENGTH_SHORT).show();
				if (!downUrl.equals("") || downUrl != null) {
					String old_name = downUrl;
					if (VideoType == 0) {
						String name = downUrl.substring(downUrl.lastIndexOf('/'));
						downUrl = pathName + name.substring(1);
					} else if (VideoType == 1) {
						String name = downUrl.substring(downUrl.lastIndexOf('/'));
						downUrl = pathName + name.substring(1);
					} else {
						String name = downUrl.substring(downUrl.lastIndexOf('/'));
						downUrl = mApplication.getPicDir() + name;
					}
					File oldName = new File(old_name);
					File newName = new File(downUrl);
					oldName.renameTo(newName);
					// The recorded value runs from the last "/" (kept) to the last "." of the
					// final path, so ".../abc.mp4" is stored as "/abc.dat".
					mConfig.setDownLoadNewVidFile(downUrl.substring(downUrl.lastIndexOf("/"), downUrl.lastIndexOf(".")) + ".dat");
				}
				if (mDialogStyle != null) {
					mDialogStyle.dismiss();
					mDialogStyle = null;
					DownFileLength = 0;
					FileLength = 0;
				}
				// The thumbnail is made from the downloaded file on its own thread, so frame
				// extraction and image writes stay off the main thread.
				if (VideoType != 2) {// 图片不需要缩略图
					GetVideoThumbnailThread mGetVideoThumbnail = new GetVideoThumbnailThread(downUrl);
					mGetVideoThumbnail.start();
				}
				// Cleared so the next download starts with no stale path.
				downUrl = "";
				break;
			// Stopped by the user: the partial file is deleted.
			case 3:
				stopCloseServiceThread();
				new File(downUrl).delete();// 删除已下载的内容
				if (mDialogStyle != null) {
					mDialogStyle.cancel();
					mDialogStyle = null;
				}
				// Reset so that a later download's percent starts from zero.
				DownFileLength = 0;
				FileLength = 0;
				Toast.makeText(CameraFileListActivity.this, getString(R.string.download_stop), Toast.LENGTH_SHORT).show();
 
				break;
			case 4:
				stopCloseServiceThread();
				Toast.makeText(CameraFileListActivity.this, getString(R.string.download_failure), Toast.LENGTH_SHORT).show();
				// A failure in DownNetFile closes the whole screen, not just the dialog.
				finish();
				break;
			case 5:
				isStartTimer = true;
				break;
			// Also closes the screen after the toast.
			case 6:
				Toast.makeText(CameraFileListActivity.this, getString(R.string.network_disconnected), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 7:
				String result = (String) msg.obj;
				if ((result != null) ) {
					// Parsed the same way as in GetCameraGsensorVideoTask.onPostExecute: counts
					// come from the ":" fields, and paths from the ";" fields before the first one
					// holding ":". Sections are then assigned by date, and a new adapter replaces
					// any previous one.
					if (result.contains("event_rec") && result.contains("mp4")) {
						String[] str = result.split(":");
						mGsensorCurrentNum = Integer.parseInt(str[1]);
						mGsensorTotalNum = Integer.parseInt(str[2]);
						String[] tempName = result.split(";");
						for(int i = 0; i < tempName.length && !tempName[i].contains(":"); i ++){
							mGsensorGridItems.add(getVideoGridItemByUrl(tempName[i]));
						}
						// Walks the whole list again, not only the new items, so every item is
						// reassigned its date's section; dates already known keep their numbers.
						ListIterator<GridItem> listIterator = mGsensorGridItems.listIterator();
						while (listIterator.hasNext()) {
							GridItem gridItem = listIterator.next();
							String year = gridItem.getDate();// 年月日
							if (!sectionGsensorMap.containsKey(year)) {// 在容器中没有找到
								gridItem.setSection(gsensor_section);
								sectionGsensorMap.put(year, gsensor_section);
								gsensor_section++;
							} else {
								gridItem.setSection(sectionGsensorMap.get(year));
							}
						}
						// The adapter and the application both hold this same list object.
						mGsensorGroupGridAdapter = new FileListAdapter(CameraFileListActivity.this, mGsensorGridItems, screenWidth, screenHeight, mGsensorGiedView);
						mGsensorGiedView.setAdapter(mGsensorGroupGridAdapter);
						mApplication.setGridItems(mGsensorGridItems);
					} else {
						ShowNotAvailable(true);
					}
				} else {
					ShowNotAvailable(true);
				}
				stopWaitAnimation();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id) {
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {// 刷新时加载数据
		// A pull-up loads the next page for the visible tab; the page number grows before the
		// request is sent.
		if (tabHost.getCurrentTab() == 0) {
			mPages++;
			// postDelayed runs this on the main thread after 300 ms, so the list and adapter are
			// changed on the thread that owns the views.
			mLoopPullToRefreshView.postDelayed(new Runnable() {
				public void run() {
					// All reported files are already loaded, so the footer is simply closed.
					if (mCurrentNum >= mTotalNum) {
						mLoopPullToRefreshView.onFooterRefreshComplete();
						return;
					}
					// Each attempt resends the page request and reads once after 200 ms; the break
					// at i == 3 limits this to four attempts. The first reply that contains "mp4"
					// is appended and ends the refresh.
					for (int i = 0; i <= 4; i++) {
						mAvapIs.avSendIOCtrl(0, mAvapIs.FILE_LIST, mPages + "", 0);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.FILE_LIST);
						if ((result != null) && (!result.equals("")) && (result.contains("mp4"))) {
							String[] str = result.split(":");
							// Adds the page's count, so after pages of 20 and 20 files mCurrentNum
							// is 40, and that value is compared with the total on the next
							// pull-up.
							mCurrentNum += Integer.parseInt(str[1]);
							mTotalNum = Integer.parseInt(str[2]);

							String[] file_list_temp = result.split(";");
							for (int index = 0; (index < file_list_temp.length) && !file_list_temp[index].contains(":"); index++) {
								items.add(getVideoGridItemByUrl(file_list_temp[index]));
							}

							ListIterator<GridItem> listIterator = items.listIterator();
							while (listIterator.hasNext()) {
								GridItem gridItem = listIterator.next();
								String year = gridItem.getDate();// 年月日
								if (!sectionMap.containsKey(year)) {// 在容器中没有找到
									gridItem.setSection(section);
									sectionMap.put(year, section);
									section++;
								} else {
									gridItem.setSection(sectionMap.get(year));
								}
							}
							mGroupGridAdapter.notifyDataSetChanged();
							mLoopPullToRefreshView.onFooterRefreshComplete();
							mApplication.setGridItems(items);
							return;
						}
						if (i == 3) {
							break;
						}
					}
					mLoopPullToRefreshView.onFooterRefreshComplete();
				}
			}, 300);
		} else if (tabHost.getCurrentTab() == 1) {
			// The same paging for the gsensor tab, except that the reply must also contain
			// "event_rec" and the break at i == 1 allows only two attempts.
			mGsensorPages++;
			mGsensorPullToRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mGsensorCurrentNum >= mGsensorTotalNum) {
						mGsensorPullToRefreshView.onFooterRefreshComplete();
						return;
					}
					for (int i = 0; i <= 4; i++) {
						mAvapIs.avSendIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE, mGsensorPages + "", 0);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE);
						if ((result != null)) {
							if((result.contains("event_rec") && result.contains("mp4"))){
								String[] str = result.split(":");
								// The count is replaced, not summed, before it is compared with
								// the total.
								mGsensorCurrentNum = Integer.parseInt(str[1]);
								mGsensorTotalNum = Integer.parseInt(str[2]);
								
								String[] file_list_temp = result.split(";");
								for (int index = 0; (index < file_list_temp.length) && !file_list_temp[index].contains(":"); index++) {
									mGsensorGridItems.add(getVideoGridItemByUrl(file_list_temp[index]));
								}

								ListIterator<GridItem> listIterator = mGsensorGridItems.listIterator();
								while (listIterator.hasNext()) {
									GridItem gridItem = listIterator.next();
									String year = gridItem.getDate();// 年月日
									if (!sectionGsensorMap.containsKey(year)) {// 在容器中没有找到
										gridItem.setSection(gsensor_section);
										sectionGsensorMap.put(year, gsensor_section);
										gsensor_section++;
									} else {
										gridItem.setSection(sectionGsensorMap.get(year));
									}
								}
								mGsensorGroupGridAdapter.notifyDataSetChanged();
								mGsensorPullToRefreshView.onFooterRefreshComplete();
								mApplication.setGridItems(mGsensorGridItems);
								return;
							}
						}
						if (i == 1) {
							break;
						}
					}
					mGsensorPullToRefreshView.onFooterRefreshComplete();
				}
			} , 300);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {// 下拉刷新--数据重新加载
		// A pull-down sends the end time of the first shown file as a marker and adds what the
		// device returns in front of the existing items.
		if (tabHost.getCurrentTab() == 0) {
			mLoopPullToRefreshView.postDelayed(new Runnable() {
				public void run() {
					// Without a first item there is no marker, so the refresh ends with a warning
					// toast.
					String Name = items.isEmpty() ? null : items.getFirst().getEndTime();
					Logger.e(TAG, "First Name:"+Name);
					if ((Name == null) || (Name.equals(""))) {
						Toast.makeText(CameraFileListActivity.this, getString(R.string.refresh_the_abnormal), Toast.LENGTH_SHORT).show();
						mLoopPullToRefreshView.onHeaderRefreshComplete();
						return;
					}
					mAvapIs.avSendIOCtrl(0, mAvapIs.NET_FILE_LIST_REFRESH, Name, 0);
					if (mAvapIs != null) {
						// Polls up to five times, 200 ms apart, without resending. A null reply
						// ends the refresh at once, and after the fifth reply that does not match,
						// a failure toast is shown.
						for (int i = 0; i <= 5; i++) {
							sleeps(200);
							String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_FILE_LIST_REFRESH);
							if (result != null) {
								Logger.e(TAG, "FileLisRefresh = " + result);
								if ((result != null) && (!result.equals("")) && (result.contains("mp4"))) {
									String[] str = result.split(":");
									Integer.parseInt(str[2]);

									String[] file_list_temp = result.split(";");

									// A ";" split of exactly two fields is treated as nothing new,
									// and only a toast is shown.
									if (file_list_temp.length == 2) {
										Toast.makeText(CameraFileListActivity.this, getString(R.string.temporarily_no_data), Toast.LENGTH_SHORT).show();
										mLoopPullToRefreshView.onHeaderRefreshComplete();
										return;
									}
									for (int index = 0; (index < file_list_temp.length) && !file_list_temp[index].contains(":"); index++) {
										// 第一个视频文件是当前已经显示视频了，所以需要丢弃
										if (index != 0) {
											// addFirst puts each new entry at the head, so reply
											// entries 1, 2 and 3 end up in the list as 3, 2, 1,
											// followed by the old items.
											items.addFirst(getVideoGridItemByUrl(file_list_temp[index]));
										}
									}
									ListIterator<GridItem> listIterator = items.listIterator();
									while (listIterator.hasNext()) {
										GridItem gridItem = listIterator.next();
										String year = gridItem.getDate();// 年月日
										if (!sectionMap.containsKey(year)) {// 在容器中没有找到
											gridItem.setSection(section);
											sectionMap.put(year, section);
											section++;
										} else {
											gridItem.setSection(sectionMap.get(year));
										}
									}
									mGroupGridAdapter.notifyDataSetChanged();
									mApplication.setGridItems(items);
									mLoopPullToRefreshView.onHeaderRefreshComplete();
									return;
								}
							} else {
								mLoopPullToRefreshView.onHeaderRefreshComplete();
								return;
							}
							if (i == 4) {
								Toast.makeText(CameraFileListActivity.this, getString(R.string.failure), Toast.LENGTH_SHORT).show();
								mLoopPullToRefreshView.onHeaderRefreshComplete();
								return;
							}
						}
					}
				}
			}, 300);
		} else if (tabHost.getCurrentTab() == 1) {
			// The gsensor pull-down mirrors the loop tab but uses NET_LOCK_FIST_REFRESH and leaves
			// its loop with break; a null reply simply counts as another failed poll.
			mGsensorPullToRefreshView.postDelayed(new Runnable() {
				public void run() {
					String Name = mGsensorGridItems.isEmpty() ? null : mGsensorGridItems.getFirst().getEndTime();
					Logger.e(TAG, "Gsensor First Name:"+Name);
					if ((Name == null) || (Name.equals(""))) {
						Toast.makeText(CameraFileListActivity.this, getString(R.string.refresh_the_abnormal), Toast.LENGTH_SHORT).show();
						mGsensorPullToRefreshView.onHeaderRefreshComplete();
						return;
					}
					mAvapIs.avSendIOCtrl(0, mAvapIs.NET_LOCK_FIST_REFRESH, Name, 0);
					if (mAvapIs != null) {
						for (int i = 0; i <= 5; i++) {
							sleeps(200);
							String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_LOCK_FIST_REFRESH);
							Logger.e(TAG, "File List Refresh = " + result);
							if ((result != null) && (!result.equals("")) && (result.contains("mp4"))) {
								String[] str = result.split(":");
								Integer.parseInt(str[2]);

								String[] file_list_temp = result.split(";");

								if (file_list_temp.length == 2) {
									Toast.makeText(CameraFileListActivity.this, getString(R.string.temporarily_no_data), Toast.LENGTH_SHORT).show();
									mGsensorPullToRefreshView.onHeaderRefreshComplete();
									break;
								}
								for (int index = 0; (index < file_list_temp.length) && !file_list_temp[index].contains(":"); index++) {
									if (index != 0) {
										mGsensorGridItems.addFirst(getVideoGridItemByUrl(file_list_temp[index]));
									}
								}
								
								ListIterator<GridItem> listIterator = mGsensorGridItems.listIterator();
								while (listIterator.hasNext()) {
									GridItem gridItem = listIterator.next();
									String year = gridItem.getDate();// 年月日
									if (!sectionGsensorMap.containsKey(year)) {// 在容器中没有找到
										gridItem.setSection(gsensor_section);
										sectionGsensorMap.put(year, gsensor_section);
										gsensor_section++;
									} else {
										gridItem.setSection(sectionGsensorMap.get(year));
									}
								}
								mGsensorGroupGridAdapter.notifyDataSetChanged();
								mApplication.setGridItems(mGsensorGridItems);
								mGsensorPullToRefreshView.onHeaderRefreshComplete();
								break;
							}
							if (i == 4) {
								Toast.makeText(CameraFileListActivity.this, getString(R.string.failure), Toast.LENGTH_SHORT).show();
								mGsensorPullToRefreshView.onHeaderRefreshComplete();
								break;
							}
						}
					}
					// Reached after each break and after the loop runs out, so the header is
					// closed on every path past the marker check.
					mGsensorPullToRefreshView.onHeaderRefreshComplete();
				}
			}, 300);
		}
	}

	private void DownNetFile(String url) {
		// The tab chooses the target folder: DownLoad for loop videos and Lock for emergency ones.
		// Above Android 9 (API 28) the folder sits in the app's external Documents directory,
		// otherwise under the external storage root. Any other tab leaves pathName as it was.
		switch (tabHost.getCurrentTab()) {
		case 0:
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				pathName = BaseApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + path + "DownLoad" + "/";
			} else {
				pathName = Environment.getExternalStorageDirectory().getPath() + "/" + path + "DownLoad" + "/";
			}
			break;
		case 1:
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				pathName = BaseApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + path + "Lock" + "/";
			} else {
				pathName = Environment.getExternalStorageDirectory().toString() + "/" + path + "Lock" + "/";
			}
			break;
		default:
			break;
		}

		// Creates missing folders; if that fails, the output stream throws FileNotFoundException
		// and message 4 follows.
		File file = new File(pathName);
		if (!file.exists()) {
			file.mkdirs();
		}
		try {
			connection = new URL(url).openConnection();
			int res = connection.getReadTimeout();
			if (res == 5) {
				Logger.d(TAG, "当前网络有问题");
				return;
			}
			// downUrl is set before streaming starts so that the handler can later rename or
			// delete this file.
			downUrl = (pathName + getFileName(url));
			inputStream = connection.getInputStream();
			outputStream = new FileOutputStream(downUrl);
			// Copies in 4 KB chunks; each chunk adds to DownFileLength and posts message 1.
			byte[] buffer = new byte[1024 * 4];
			FileLength = connection.getContentLength();
			CameraFileListActivity.this.mHandler.sendEmptyMessage(0);
			int totalBytes = 0;
			// isDownLoading is set at the top of each pass and checked after each write. When the
			// dialog, the back key or onDestroy clears it, the loop ends with numread still
			// non-negative.
			for (;;) {
				mApplication.isDownLoading = true;
				numread = inputStream.read(buffer);
				totalBytes += numread;
				progress = (int) (((float) totalBytes / (float) FileLength) * 100);
				if (numread == -1) {
					mApplication.isDownLoading = false;
					break;
				}
				outputStream.write(buffer, 0, numread);
				DownFileLength = DownFileLength + numread;
				CameraFileListActivity.this.mHandler.sendEmptyMessage(1);
				if (mApplication.isDownLoading == false) {
					break;
				}
			}
			// A -1 from read means the whole stream arrived, so message 2 is sent; any other value
			// means the download was stopped, so message 3 is sent.
			if (numread < 0) {
				CameraFileListActivity.this.mHandler.sendEmptyMessage(2);
			} else {
				CameraFileListActivity.this.mHandler.sendEmptyMessage(3);
			}

			inputStream.close();
			outputStream.flush();
			outputStream.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Logger.e(TAG, "#########MalformedURLException###########" + e.toString());
			// Every caught exception type leads to message 4, which closes the screen; the finally
			// block closes whichever streams were opened.
			CameraFileListActivity.this.mHandler.sendEmptyMessage(4);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Logger.e(TAG, "#########FileNotFoundException###########" + e.toString());
			CameraFileListActivity.this.mHandler.sendEmptyMessage(4);
		} catch (IOException e) {
			e.printStackTrace();
			CameraFileListActivity.this.mHandler.sendEmptyMessage(4);
			Logger.e(TAG, "#########IOException###########" + e.toString());
		} finally {// 出错时也关闭输入输出流
			try {
				if (inputStream != null) inputStream.close();
				if (outputStream != null) outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps sending NET_CLOSE_DEVICE_SERVICE while a download runs. Each pass sends one request,
	 * reads the reply after 200 ms and discards it, then pauses five seconds, so a request goes
	 * out about every 5.2 s.
	 */
	private class CloseDeviceServiceThread extends Thread {

		private boolean isRuning;

		public void startCloseDeviceServiceThread() {
			isRuning = true;
		}

		public void stopCloseDeviceServiceThread() {
			isRuning = false;
		}

		public void run() {
			while (isRuning) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_CLOSE_DEVICE_SERVICE, "", 0);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_CLOSE_DEVICE_SERVICE);
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs only when no download is in progress, so a file that is being written is left alone.
	 * The directory is created if missing, and every entry that mApplication.getFileList returns
	 * for it is deleted.
	 */
	private void cleanDownLoadFile() {
		if (!mApplication.isDownLoading) {
			File file = new File(mApplication.getDownLoadDir());
			if (!file.exists())
				file.mkdirs();
			File[] mFileList = mApplication.getFileList(mApplication.getDownLoadDir());
			if ((mFileList != null) && (mFileList.length > 0)) {
				for (int i = 0; i < mFileList.length; i++) {
					File mFile = new File(mFileList[i].getPath());
					if (mFile.exists()) {
						mFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Local path of the file being downloaded: set by DownNetFile, used by messages 2 and 3, and
	 * reset to "" after a completed download.
	 */
	private String downUrl = "";
	private String fileName = "";

	/* url下载的网绚资源的输入流 */
	private InputStream inputStream;
	/* 输出的文件流 */
	private OutputStream outputStream;

	private URLConnection connection;

	/**
	 * Default target folder until DownNetFile picks one for the current tab.
	 */
	private String pathName = Environment.getExternalStorageDirectory().toString() + "/" + path + "DownLoad" + "/";

	/**
	 * Last read count from the stream; DownNetFile uses its sign after the loop to tell a
	 * completed download from a stopped one.
	 */
	int numread = 0;
	int progress;

	// 根据url返回文件名
	private String getFileName(String url) {
		String file_name = url.substring(url.lastIndexOf('/') + 1);
		return ("".equals(file_name.trim()) ? "tmp" : file_name);
	}

	/**
	 * The back key clears isDownLoading, so a running download stops after its current chunk, and
	 * then closes the screen; super.onKeyDown is not called for this key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			first_in = true;
			// 设置不再下载视频文件
			mApplication.isDownLoading = false;
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fetches the first loop page. The wait animation starts on the main thread, the request and
	 * polling run in the background, and parsing and adapter setup happen back on the main thread.
	 */
	private class GetCameraLoopVideoTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaitAnimation();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				Logger.e(TAG, "第一次获取循环录像   doInBackground  休眠一秒");
				// Pauses one second before the first request; the gsensor task has no such pause.
				Thread.sleep(1000);
				Logger.e(TAG, "第一次获取循环录像   doInBackground  休眠一秒后");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String result = "";
			if (mAvapIs != null) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.FILE_LIST, mPages + "", 0);
				// Sends the request once, then polls up to four times at 200 ms intervals and
				// returns the last reply whether it matches or not; onPostExecute decides whether
				// it can be used.
				for (int i = 0; i <= 3; i++) {
					sleeps(200);
					result = mAvapIs.avRecvIOCtrl(0, mAvapIs.FILE_LIST);
					Logger.e(TAG, "第一次获取循环录像   doInBackground  result:" + result);
					if ((result != null) && (result.contains("mp4"))) {
						break;
					} else if (i > 3) {
						break;
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Logger.e(TAG, "第一次获取循环录像   onPostExecute  result:" + result);
			// Example reply "d/a.mp4;d/b.mp4;n:2:10": the ":" split gives 2 as the current count
			// and 10 as the total, and the ";" split gives two paths before the field holding ":".
			if ((result != null) && (!result.equals("")) && (result.contains("mp4"))) {
				String[] str = result.split(":");
				mCurrentNum = Integer.parseInt(str[1]);
				mTotalNum = Integer.parseInt(str[2]);
				String[] file_list_temp = result.split(";");

				for (int index = 0; (index < file_list_temp.length) && !file_list_temp[index].contains(":"); index++) {
					items.add(getVideoGridItemByUrl(file_list_temp[index]));
				}

				ListIterator<GridItem> listIterator = items.listIterator();
				while (listIterator.hasNext()) {
					GridItem gridItem = listIterator.next();
					String year = gridItem.getDate();// 年月日
					if (!sectionMap.containsKey(year)) {// 在容器中没有找到
						gridItem.setSection(section);
						sectionMap.put(year, section);
						section++;
					} else {
						gridItem.setSection(sectionMap.get(year));
					}
				}

				// The adapter is created here rather than in onCreate, so mGroupGridAdapter stays
				// null until the first list arrives.
				mGroupGridAdapter = new FileListAdapter(CameraFileListActivity.this, items, screenWidth, screenHeight, mLoopGridView);
				mLoopGridView.setAdapter(mGroupGridAdapter);
				mApplication.setGridItems(items);
				stopWaitAnimation();
			} else {
				// With no usable reply, the no-data view and a toast are shown; items stays empty,
				// so the select button does nothing on this tab.
				stopWaitAnimation();
				ShowNotAvailable(true);
				Toast.makeText(CameraFileListActivity.this, getString(R.string.temporarily_no_data), Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 获取Gsensor录像视频文件
	private class GetCameraGsensorVideoTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// Started the first time tab 1 is chosen; its reply counts only if it contains both
			// "event_rec" and "mp4".
			startWaitAnimation();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			if (mAvapIs != null) {
				// Same polling as the loop task: one request with mGsensorPages, then up to four
				// reads 200 ms apart.
				mAvapIs.avSendIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE, mGsensorPages + "", 0);
				for (int i = 0; i <= 3; i++) {
					sleeps(200);
					result = mAvapIs.avRecvIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE);
					Logger.e(TAG, " Gsensor File List:" + result);
					if ((result != null) && (result.contains("event_rec") && result.contains("mp4"))) {
						break;
					} else if (i > 3) {
						break;
					}
				}
			}
			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Unlike the loop task, a missing or non-matching reply only shows the no-data view,
			// with no toast; the animation is stopped in every case.
			if ((result != null)) {
				if((result.contains("event_rec") && result.contains("mp4"))){
					String[] str = result.split(":");
					mGsensorCurrentNum = Integer.parseInt(str[1]);
					mGsensorTotalNum = Integer.parseInt(str[2]);
					String[] file_list_temp = result.split(";");
					for (int index = 0; (index < file_list_temp.length) && !file_list_temp[index].contains(":"); index++) {
						mGsensorGridItems.add(getVideoGridItemByUrl(file_list_temp[index]));
					}
					
					ListIterator<GridItem> listIterator = mGsensorGridItems.listIterator();
					while (listIterator.hasNext()) {
						GridItem gridItem = listIterator.next();
						String year = gridItem.getDate();// 年月日
						if (!sectionGsensorMap.containsKey(year)) {// 在容器中没有找到
							gridItem.setSection(gsensor_section);
							sectionGsensorMap.put(year, gsensor_section);
							gsensor_section++;
						} else {
							gridItem.setSection(sectionGsensorMap.get(year));
						}
					}
					mGsensorGroupGridAdapter = new FileListAdapter(CameraFileListActivity.this, mGsensorGridItems, screenWidth, screenHeight, mGsensorGiedView);
					mGsensorGiedView.setAdapter(mGsensorGroupGridAdapter);
					mApplication.setGridItems(mGsensorGridItems);
				}else {
					ShowNotAvailable(true);
				}
				
			} else {
				ShowNotAvailable(true);
			}
			stopWaitAnimation();

		}
	}

	/**
	 * Called from onResume and starts a thread only if none is running, so repeated resumes do not
	 * create more threads.
	 */
	private void startCheckDeviceThread() {
		if (mCheckDeviceState == null) {
			mCheckDeviceState = new CheckDeviceState();
			mCheckDeviceState.startCheckDeviceState();
			mCheckDeviceState.start();
		}
	}

	private void stopCheckDeviceThread() {
		if (mCheckDeviceState != null) {
			mCheckDeviceState.stopCheckDeviceState();
			mCheckDeviceState = null;
		}
	}

	// 根据文件路径生成列表项
	private GridItem getVideoGridItemByUrl(String url) {
		// Builds a list item from a device path such as "d/a_20200101120530_20200101120710.mp4":
		// startTime "20200101120530" lies between the first and last "_", and endTime
		// "20200101120710" lies between the last "_" and the last ".".
		GridItem item = new GridItem();
		String name = url.substring(url.lastIndexOf("/") + 1, url.length());
		String startTime = name.substring(name.indexOf("_") + 1, name.lastIndexOf("_"));
		String endTime = name.substring(name.lastIndexOf("_") + 1, name.lastIndexOf("."));
		// For that example the duration is 100000 ms, shown as "01:40".
		item.setDuration(getVideoTime(getVideoTotalTime(url)));
		// The thumbnail and download addresses reuse the device path on port 9000 of the
		// configured device IP, swapping the extension for .jpg or .mp4.
		String iconUrl = "http://" + mConfig.getDevIp() + ":9000/" + url.substring(0, url.lastIndexOf(".")) + ".jpg";
		String videoUrl = "http://" + mConfig.getDevIp() + ":9000/" + url.substring(0, url.lastIndexOf(".")) + ".mp4";
		item.setIconURL(iconUrl);
		item.setDownVideoURL(videoUrl);
		item.setVideoPath(url);
		// From "20200101120530" the date becomes 2020, 01 and 01 with the localized year, month
		// and day suffixes, and the time becomes "12:05:30"; the date string is the key for
		// section grouping.
		String year = startTime.substring(0, 4);
		String month = startTime.substring(4, 6);
		String day = startTime.substring(6, 8);
		String date = year + getString(R.string.years) + month + getString(R.string.month) + day + getString(R.string.day);
		String time = startTime.substring(8, 10) + ":" + startTime.substring(10, 12) + ":" + startTime.substring(12, 14);
		item.setName(name);
		item.setDate(date);
		item.setTime(time);
		// The end time is the marker that onHeaderRefresh sends when this item is first in its
		// list.
		item.setEndTime(endTime);
		return item;
	}

	/**
	 * Only sleeps in one-second steps until its flag is cleared; it makes no device calls.
	 */
	class CheckDeviceState extends Thread {
		private boolean isRuning = false;

		public void startCheckDeviceState() {
			isRuning = true;
		}

		public void stopCheckDeviceState() {
			isRuning = false;
		}

		public void run() {
			while (isRuning) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The title bar's back button only closes the screen.
	 */
	private class CameraFileListEvent implements View.OnClickListener {
		public void onClick(View v) {
			first_in = true;
			finish();
		}
	}

	/**
	 * 下载文件
	 */

	private class DownVideoFileEvent implements View.OnClickListener {
		public void onClick(View v) {
			// The button needs a selection made in edit mode, and a confirmation dialog comes
			// first.
			if (isSelect) {
				mApplication.ShowMessageDialog(CameraFileListActivity.this, getString(R.string.mine_prompt), getString(R.string.whether_download), getString(R.string.confirm), getString(R.string.cancel), new BaseApplication.MessageCallBack() {
					public void onMessageCallBackOK() {
						// Only one download runs at a time: while the shared flag is set, a second
						// request just shows a toast.
						if (mApplication.isDownLoading) {
							Toast.makeText(CameraFileListActivity.this, getString(R.string.testing_have_files_download), Toast.LENGTH_SHORT).show();
							return;
						}
						// The keep-alive thread and the dialog are started on the main thread
						// before the worker, so progress messages find the progress views already
						// set up.
						startCloseServiceThread();
						initDownLoadProgressDialog();
						Thread mDownLoadThread = new Thread(new Runnable() {
							public void run() {
								mApplication.setIsDownLoad(true);
								// The type and index are read on the worker thread. Type 0
								// downloads from the loop list, type 1 from the gsensor list, and
								// any other value starts nothing.
								VideoType = mApplication.getVideoType();
								if (VideoType == 0) {
									String downVideoURL = items.get(SelectIndex).getDownVideoURL();
									DownNetFile(downVideoURL);
								} else if (VideoType == 1) {
									String downVideoURL = mGsensorGridItems.get(GsensorSelectIndex).getDownVideoURL();
									DownNetFile(downVideoURL);
								}
							}
						});
						mDownLoadThread.start();
					}

					public void onMessageCallBackNO() {
					}
				});
			} else {
				Toast.makeText(CameraFileListActivity.this, getString(R.string.please_select_file), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Extracts one frame of the downloaded video on its own thread and saves a reduced PNG of it.
	 */
	private class GetVideoThumbnailThread extends Thread {
		String filePath = "";
		String picName = "";

		GetVideoThumbnailThread(String filePath) {
			this.filePath = filePath;
		}

		@Override
		public void run() {
			super.run();

			Bitmap bitmap = null;
			// getFrameAtTime is called without a position; the retriever is released in finally
			// whether or not extraction succeeded.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(filePath);
				// 取得视频的一帧截图
				bitmap = retriever.getFrameAtTime();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Logger.e(TAG, "IllegalArgumentException");
			} catch (RuntimeException e) {
				e.printStackTrace();
				Logger.e(TAG, "RuntimeException");
			} finally {
				try {
					retriever.release();
				} catch (IOException | RuntimeException ex) {
					ex.printStackTrace();
					Logger.e(TAG, "RuntimeException");
				}
			}
			if (bitmap != null) {
				picName = Environment.getExternalStorageDirectory().getPath() + "/" + path + "DownLoad" + "/";

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
					picName = BaseApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + path + "DownLoad" + "/";
				} else {
					picName = Environment.getExternalStorageDirectory().getPath() + "/" + path + "DownLoad" + "/";
				}
				// The full-size frame is written first so that compressImageFromFile can decode it
				// from disk with a sample size. The reduced copy goes to picName without its last
				// extension, and the full-size file is then deleted.
				File LocalPhoto = new File(picName);
				try {
					FileOutputStream out = new FileOutputStream(LocalPhoto);

					// PNG is lossless, so the quality argument 0 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
					out.flush();
					out.close();

					File compressPhoto = new File(picName.substring(0, picName.lastIndexOf(".")));
					FileOutputStream LocalPhotoStream = new FileOutputStream(compressPhoto);

					Bitmap compressBitmap = compressImageFromFile(picName);

					compressBitmap.compress(Bitmap.CompressFormat.PNG, 0, LocalPhotoStream);
					LocalPhotoStream.flush();
					LocalPhotoStream.close();

					File tempFile = new File(picName);
					if (!tempFile.delete()) {
						Logger.e(TAG, "删除缩略图失败");
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Logger.e(TAG, "Bitmap is null ");
			}
		}
	}

	/**
	 * Decodes an image file scaled down by an integer inSampleSize, aiming at about 480 px wide
	 * for landscape images or 800 px tall for portrait ones.
	 */
	private Bitmap compressImageFromFile(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, so this
		// first call returns no bitmap.
		newOpts.inJustDecodeBounds = true;// 只读边,不读内容
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		newOpts.inJustDecodeBounds = false;
		float width = newOpts.outWidth;
		float height = newOpts.outHeight;
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		// A 1920×1080 frame is landscape and wider than 480, so be = 1920/480 = 4 and it decodes
		// at about 480×270. A square image matches neither branch and keeps be = 1.
		if (width > height && width > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (width < height && height > hh) {// 如果高度大的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		// The sample size only takes effect on the second decode, because inJustDecodeBounds has
		// been set back to false by then.
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意：此时已经把options.inJustDecodeBounds 设回false了
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;// 该模式是默认的，可不设
		newOpts.inPurgeable = true;// 同时设置才会有效
		newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return bitmap;
	}

}
