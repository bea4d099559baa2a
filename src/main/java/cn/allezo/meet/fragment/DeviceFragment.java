/*
 * Drives a Wi-Fi camera from one screen: it connects to the device, sets the device clock, reads
 * its settings, shows a live preview and sends snapshot, record, mic and settings commands. A
 * connection runs as a chain of handler messages: DeviceStateThread polls the device state (21),
 * SynchronousSystemTime sets the clock (20), LinkCameraTask reads and stores the settings (23),
 * and then getVideoData starts streaming. Streaming uses workers that share fields.
 * SendStreamCmdThread asks the device to stream and starts SocketThread, which reads framed video
 * into mRecordQueue. DecodingThread paces frames from that queue into the SamMedia decoder, and
 * OpenLabelThread turns the record byte of each frame header into label messages. releaseVideoData
 * stops every worker and leaves socket teardown to ClosePreviewThread.
 */
package cn.allezo.meet.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.tool.SamMedia;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.MainActivity;
import cn.allezo.meet.R;
import cn.allezo.meet.device.CameraFileListActivity;
import cn.allezo.meet.device.CameraSetActivity;
import cn.allezo.meet.device.data.DVConfig;
import cn.allezo.meet.device.util.BitmapUtil;
import cn.allezo.meet.device.util.ScreenUtil;
import cn.allezo.meet.device.util.SnapProgressDialog;
import cn.allezo.meet.utils.AlertDialog;
import cn.allezo.meet.utils.Logger;
import cn.allezo.meet.utils.WifiSupport;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 用于连接设备，显示预览画面，设备的各项控制：如拍照，录像，设置设备参数等。需要连接wifi才能控制设备
 */
public class DeviceFragment extends Fragment {

	/**
	 * 日志工具
	 */
	private static final String TAG = DeviceFragment.class.getSimpleName();

	/**
	 * 设备摄像头的画面显示清晰度
	 */
	private static final String LIVE_HIGH_DEFINITION_IMAGE = "0";
	/**
	 * Preview definition codes accepted by initMedia: "0" maps to 1920x1080, "1" to 848x480 and
	 * "2" to 1280x720, so the code order does not follow picture size. getVideoData always passes
	 * "1".
	 */
	private static final String LIVE_LOW_DEFINITION_IMAGE = "1";
	private static final String LIVE_MIDDLE_DEFINITION_IMAGE = "2";

	/**
	 * SD卡上的文件夹名称，照片存放在其下的PIC中
	 */
	private static final String path = "samdv/";

	/**
	 * 设备预览相关的全局变量
	 */
	private View mView;
	/**
	 * Application singleton that supplies the shared AVAPIs command channel, the toasts and the
	 * device id used by the connection steps.
	 */
	private BaseApplication mApplication;
	/**
	 * Opened by SocketThread only when null, and closed and cleared by ClosePreviewThread. While
	 * it is non-null, a new SocketThread reads nothing and just ends.
	 */
	private Socket mSocket = null;    //视频流通道的socket
	private Surface mSurface;
	private int mScreenWidth, mScrrenHeight;

	//视频流端口
	private static final int PORT = 9002;

	/**
	 * SDK API ，使用它来发送命令
	 */
	private AVAPIs mAvapIs;
	//判断是否正在解码

	private boolean MediaDecoding;

	/**
	 * Static, so it outlives this fragment instance. It is set true only by handler message 23
	 * after the device settings are read, and cleared on a Wi-Fi state broadcast or by
	 * closePrewThread. The settings, list, record, snapshot, mic and cover handlers check it, and
	 * so does surfaceCreated.
	 */
	public static boolean isGetVideoDataSuccess = false;
	//IsSleep：是否暂停接收视频帧
	private boolean IsSleep, IsShowState, ScreenState;
	//接受视频流数组队列

	private ConcurrentLinkedQueue<byte[]> mRecordQueue = null;
	//使用SAMMEDIA的方法

	private SamMedia samMedia = null;

	//上一次收到WIFI变化广播的时间，用于过滤过快的重复广播
	private double lastTime;
	//保存状态
	private SharedPreferences spf;

	/**
	 * Set only by the connectivity broadcast, true while the active network is Wi-Fi.
	 * isConnectDeviceWifi returns it unchanged.
	 */
	private boolean isWiFiConnection;

	/**
	 * 预览界面红色录像标签标志
	 */
	private static int SHOW_RECORD_LABLE = 99;

	/**
	 * 线程池
	 */
	private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * 预览界面的相关控件
	 */
	private ImageView camera_recording_label, camera_recording_gsensor_event;
	//拍照提示音对象

	private SoundPool picSp;
	//拍照提示音id

	private int picNum;
	//获取未连接到设备界面的透明背景

	private FrameLayout mPreviewBG;
	//预览界面的控件
	private ImageView iv_camera_wait;
	/**
	 * Preview container. In portrait it is sized to 16:9 of the screen width, and in landscape to
	 * the swapped screen size.
	 */
	private RelativeLayout rl_preview;
	private RelativeLayout rl_live_title;
	private TextView tv_camera_record, tv_camera_snap, tv_fps;
	//MIC开关和全屏切换图标
	private ImageView img_camera_mic_switch, img_screen_switch;
	//全屏预览的控件容器
	private FrameLayout fl_full_screen;
	//横屏状态下的相关界面设计
	private ImageView iv_camera_live_back, img_full_screen_snap;
	private ImageView iv_snap_pictrue_client;
	private ImageView img_full_screen_record;
	//预览中的相关线程
	private SocketThread mSocketThread;
	/**
	 * For mSocketThread and these worker fields, each start method creates a thread only while the
	 * field is null. Each stop method clears the thread's isRunning flag and nulls the field, so
	 * the thread itself ends at its next loop check.
	 */
	private DecodingThread mDecodingThread;
	private OpenLabelThread mOpenLabelThread;
	private DeviceStateThread mDeviceStateThread;
	private SynchronousSystemTime mSystemTime;
	private startRecordTask mRecordTask = null;
	//是否处于设备页面
	public boolean isDeviceFragment = true;
	/**
	 * Non-null only while the waiting animation runs. Start and stop use it as the running flag,
	 * so repeated calls neither restart the animation nor stop it twice.
	 */
	private AnimationDrawable animationDrawable;
	/**
	 * Holds the device settings parsed from the status reply. Handler message 23 and the mic
	 * switch read its resolution and record state from here.
	 */
	private DVConfig mConfig;
	/**
	 * Created lazily and nulled on dismiss, so a show that follows stopProgressDialog builds a
	 * fresh dialog.
	 */
	private SnapProgressDialog mProgressDialog;

	private int clickFlag = 0;
	/**
	 * Default snapshot folder under the external storage root. DownNetFile may replace it with an
	 * app-specific folder once the stored "isAgree" flag is set.
	 */
	private String pathName = Environment.getExternalStorageDirectory().toString() + "/" + path + "PIC" + "/";
	/**
	 * Full local path of the last downloaded snapshot. Handler message 5 builds the thumbnail from
	 * it and skips that step while the path is still empty.
	 */
	private String downUrl = "";
	/**
	 * Byte count of the latest read in DownNetFile; -1 ends the copy loop.
	 */
	int numread = 0;

	/**
	 * 初始化UI界面
	 *
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Logger.e(TAG," 333333333 DeviceFragment    =====================onCreateView");

		mApplication = BaseApplication.getInstance();
		mView = inflater.inflate(R.layout.live_camera, container, false);
		// Screen size is read once here. FullScreenSwitch later swaps these two values to size the
		// landscape preview.
		mScreenWidth = ScreenUtil.ScreenWidth(getActivity());
		mScrrenHeight = ScreenUtil.ScreenHeight(getActivity());
		Logger.e(TAG, "mScreenWidth="+mScreenWidth + ",mScrrenHeight" + mScrrenHeight);
		//初始化界面设备，所有相关的控件
		initView(mView);
		// Preference store that DownNetFile reads for the "isAgree" flag, which selects the
		// snapshot folder.
		spf = getContext().getSharedPreferences("SAVE",Context.MODE_PRIVATE);
		return mView;
	}

	/**
	 * 初始化全局变量：相关的对象和实例，并注册网络广播
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.e(TAG," 333333333 DeviceFragment    =====================onActivityCreated");

		// Keeps the display on while the live preview may be running.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Command channel shared through the application. DeviceStateThread and ClosePreviewThread
		// fetch it again if it is still null.
		mAvapIs = mApplication.getAvapIs();
		// Frame queue shared by SocketThread (producer) and DecodingThread (consumer). A
		// concurrent queue lets both threads add and poll without extra locking.
		mRecordQueue = new ConcurrentLinkedQueue<>();
		//拍摄提示SOUND

		picSp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		// Allows up to ten streams on the system stream. The shutter sound id kept in picNum is
		// played by SnapThread.
		picNum = picSp.load(getActivity(), R.raw.camera_focus, 1);
		mConfig = new DVConfig(getActivity());
		//注册网络连接和wifi状态广播

		IntentFilter intentfilter = new IntentFilter();
		// Both actions reach mBroadcastReceiver: the connectivity action updates the Wi-Fi flag
		// and SSID, and the Wi-Fi state action tears down the preview. The receiver is registered
		// on the activity here and unregistered in onDestroy.
		intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// 网络状态
		intentfilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);// WIFI状态
		getActivity().registerReceiver(mBroadcastReceiver, intentfilter);

	}

	/**
	 * 横竖屏的相关设置，并修改相关控件和Activity的大小属性
	 *
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Full screen is entered only on a landscape change while the fragment is visible. Any
		// other change, including landscape while hidden, restores the portrait layout.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && DeviceFragment.this.isVisible()) {
			ScreenState = true;
			//横屏
			FullScreenSwitch(ScreenState);
		} else {
			//竖屏
			ScreenState = false;
			FullScreenSwitch(ScreenState);
		}
		Logger.d(TAG, "onConfigurationChanged   是否全屏  ScreenState==" + ScreenState+",DeviceFragment.this.isVisible()="+DeviceFragment.this.isVisible());
	}

	/**
	 * surfece视图对象的创建和初始
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The surface callback is attached here, so streaming can start only after onStart.
		// surfaceCreated then resumes the preview when an earlier connection succeeded.
		mSurfaceView = mView.findViewById(R.id.sv_preview);

		mSurfaceView.getHolder().addCallback(mCallback);
		Logger.e(TAG," 333333333 DeviceFragment    =====================onStart");

	}

	@Override
	public void onResume() {
		super.onResume();
		rl_live_title.setBackgroundColor(getResources().getColor(R.color.black));

		Logger.e(TAG," 333333333 DeviceFragment    =====================onResume");
	}


	@Override
	public void onPause() {
		super.onPause();
		Logger.e(TAG," 333333333 DeviceFragment    =====================onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.e(TAG," 333333333 DeviceFragment    =====================onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.e(TAG," 333333333 DeviceFragment    =====================onDestroyView");
		// Drops queued and delayed messages such as 9 and 25 so they cannot touch views after the
		// view is gone. The fragment is then handed to the watcher from BaseApplication.
		handler.removeCallbacksAndMessages(null);
		BaseApplication.getRefWatcher(getActivity()).watch(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.e(TAG," 333333333 DeviceFragment    =====================onDestroy");
		// Pairs the registration made in onActivityCreated, and frees the shutter SoundPool.
		if (mBroadcastReceiver != null)
			getActivity().unregisterReceiver(mBroadcastReceiver);
		if (picSp != null)
			picSp.release();
	}

	/**
	 * SurfaceView相关的设置，大小，页面位置控制以及内容，点击事件，如：拍照录像等
	 *
	 * @param view
	 */
	private void initView(View view) {

		iv_camera_wait = view.findViewById(R.id.iv_camera_wait);
		tv_camera_record =  view.findViewById(R.id.tv_camera_record);
		tv_camera_snap =  view.findViewById(R.id.tv_camera_snap);
		TextView tv_camera_list =  view.findViewById(R.id.tv_camera_list);
		tv_fps =  view.findViewById(R.id.tv_fps);
		iv_snap_pictrue_client =  view.findViewById(R.id.iv_snap_pictrue_client);
		camera_recording_label = view.findViewById(R.id.camera_recording_label);
		camera_recording_gsensor_event = view.findViewById(R.id.camera_recording_gsensor_event);
		// The tag holds the blink phase of the record label: "0" means hidden and "1" means shown.
		// Handler messages 3 and 12 flip it.
		camera_recording_label.setTag("0");
		//标题栏设置按钮
		ImageView iv_set = view.findViewById(R.id.iv_set);
		//点击跳转到设备的设置界面
		iv_set.setOnClickListener(new setOnClick());
		//标题栏设备连接显示
		ImageView iv_back = view.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				showConnectDialog();
			}
		});
		rl_live_title = view.findViewById(R.id.rl_live_title);
		//预览控件容器
		rl_preview =  view.findViewById(R.id.rl_preview);
		// Height is 9/16 of the width in integer math. For example, a 1080 px wide screen gives
		// 1080 * 9 / 16 = 607 px.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_preview.getLayoutParams();
		//固定画面显示为16:9
		params.width = mScreenWidth;
		params.height = mScreenWidth * 9 / 16;
		rl_preview.setLayoutParams(params);
		rl_preview.setVisibility(View.VISIBLE);
		Logger.e(TAG,"rl_preview    params.width="+params.width+",rl_preview"+rl_preview.getWidth());

		fl_full_screen = view.findViewById(R.id.fl_full_screen);

		img_screen_switch = view.findViewById(R.id.img_screen_switch);
		//点击将预览视频进行横竖屏
		img_screen_switch.setOnClickListener(new FullScreenSwitchOnClick());
		// The list, record, snapshot, mic, settings and cover handlers act only when
		// isGetVideoDataSuccess and isConnectDeviceWifi are both true; otherwise they open the
		// connect dialog.
		tv_camera_list.setOnClickListener(new FileListOnClick());
		tv_camera_record.setOnClickListener(new CmdRecordOnClick());
		tv_camera_snap.setOnClickListener(new SnapOnClick());
		img_camera_mic_switch = view.findViewById(R.id.img_camera_mic_switch);
		img_camera_mic_switch.setOnClickListener(new RecordSwitchOnClick());

		iv_camera_live_back = view.findViewById(R.id.iv_camera_live_back);
		mPreviewBG = view.findViewById(R.id.bg_preview);

		ImageButton imgbtn_preview = view.findViewById(R.id.imgbtn_preview);

		// Tapping the dark cover or its button hides the cover only when connected; otherwise the
		// connect dialog opens.
		mPreviewBG.setOnClickListener(new PreviewBgOnClick());
		imgbtn_preview.setOnClickListener(new PreviewBgOnClick());
		iv_camera_live_back.setOnClickListener(new FullBackOnClick());

		// The landscape snapshot and record icons share the click handler classes of their
		// portrait counterparts.
		img_full_screen_snap = view.findViewById(R.id.img_full_screen_snap);
		img_full_screen_snap.setOnClickListener(new SnapOnClick());

		img_full_screen_record = view.findViewById(R.id.img_full_screen_record);
		img_full_screen_record.setOnClickListener(new CmdRecordOnClick());
	}

	/**
	 * CallBack对surface进行监听
	 */
	private SurfaceView mSurfaceView;
	//设置创建、销毁一个surface surface的销毁和创建是成对的

	private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
		//创建时调用

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			//寻找已经存在的surface
			mSurface = holder.getSurface();
			Logger.e(TAG, "surfaceCreated        mSurface = holder.getSurface();");
			// After a successful connection, a recreated surface (for example after returning to
			// this screen) restarts streaming at once, without repeating the connection steps.
			if (isGetVideoDataSuccess) {
				getVideoData();
			}
		}
		//移除时调用

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The decoder renders into this surface, so the surface reference is cleared and
			// everything that feeds the decoder is released.
			mSurface = null;
			releaseVideoData();
			hidenPreviewLable();
			Logger.e(TAG, "surfaceDestroyed       ");
		}
		//类型更改时的调用方法

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
								   int height) {
		}
	};

	/**
	 * 接受WIFI连接变化，并管理wifi类型来进行相关处理
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				//获取当前网络状态
				ConnectivityManager connect = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connect.getActiveNetworkInfo();
				// Only an available Wi-Fi network counts. Mobile data or no active network clears
				// isWiFiConnection.
				if (info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_WIFI) {
					isWiFiConnection = true;
					//去掉SSID两端的引号
					String WIFISSID = getWiFiName();
					// The SSID is reported in double quotes: "\"Cam\"" becomes Cam. The length
					// check means a lone quote character is never cut to an invalid range.
					if (WIFISSID.length() > 1 && WIFISSID.startsWith("\"") && WIFISSID.endsWith("\"")) {
						WIFISSID = WIFISSID.substring(1, WIFISSID.length() - 1);
					}
					// Shared SSID for other screens. It is stored even when it is empty.
					BaseApplication.WIFISSID = WIFISSID;
				} else {
					isWiFiConnection = false;
				}
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				Logger.e(TAG, " wifi change");

				//一秒内重复收到的广播不处理
				double currentTime = System.currentTimeMillis();
				// A broadcast less than one second after the previous one is ignored. Because
				// lastTime moves on every broadcast, a run of broadcasts each under a second apart
				// is handled only at its start. For arrivals at 0, 600 and 1200 ms, only the first
				// tears down the preview.
				double resetTime = 1000;
				boolean isQuick = currentTime - lastTime < resetTime;
				lastTime = currentTime;
				if (isQuick) {
					return;
				}
				Logger.e(TAG, " wifi change                   2222222222222222222");

				// A Wi-Fi change drops the success flag, so buttons and surfaceCreated need a new
				// connection run. The record UI is reset because no more header bytes will arrive
				// to update it.
				isGetVideoDataSuccess = false;
				releaseVideoData();
				hidenPreviewLable();
				switchRecordUIStatus(false);
				Logger.e(TAG, " wifi change                   333333333333333333333");
			}
		}
	};

	/**
	 * 获取当前连接的WIFI名称
	 */
	private String getWiFiName() {
		// Gets WifiManager from the application context and returns "" when no connection info is
		// available.
		WifiManager systemService = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = systemService.getConnectionInfo();
		return wifiInfo != null ? wifiInfo.getSSID() : "";
	}

	/**
	 * UI工具类，用于切换状态时候的录像状态
	 * @param isRecord
	 */

	private void switchRecordUIStatus(boolean isRecord) {
		if (isRecord) {
			tv_camera_record.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_record_on), null, null);
			tv_camera_record.setText(getString(R.string.stop_the_video));
			img_full_screen_record.setImageResource(R.drawable.ic_full_screen_record_on);
		} else {
			tv_camera_record.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_record_off), null, null);
			tv_camera_record.setText(getString(R.string.start_the_video));
			img_full_screen_record.setImageResource(R.drawable.ic_full_screen_record_off);
		}
	}
	//录像标签
	private void showRecordLable(boolean showRecordLable) {
		camera_recording_label.setVisibility(showRecordLable ? View.VISIBLE : View.GONE);
	}

	//G-SENSOR碰撞事件标签
	private void showRecordGsensorEvent(boolean isShow) {
		// Switches only between VISIBLE and GONE, and only when the requested state differs. A
		// view left INVISIBLE is not changed.
		if (camera_recording_gsensor_event.getVisibility() == View.VISIBLE && !isShow) {
			camera_recording_gsensor_event.setVisibility(View.GONE);
		} else if (camera_recording_gsensor_event.getVisibility() == View.GONE && isShow) {
			camera_recording_gsensor_event.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 按清晰度初始化samMedia解码器
	 */
	private void initMedia(String type_pixhigh) {
		// The decoder is built once per stream. While samMedia is non-null, later calls keep the
		// existing decoder, so delMedia must run before a new size can take effect.
		if (samMedia == null) {
			samMedia = new SamMedia();
			int format;
			// The first switch maps the definition code to a format id and the second picks the
			// frame size from that id; for example, "1" gives format 2 and 848x480. An unknown
			// code gives -1, which creates SamMedia but calls no initVideo.
			switch (type_pixhigh) {
				case LIVE_HIGH_DEFINITION_IMAGE:
					format = 0;
					break;
				case LIVE_LOW_DEFINITION_IMAGE:
					format = 2;
					break;
				case LIVE_MIDDLE_DEFINITION_IMAGE:
					format = 1;
					break;
				default:
					format = -1;
					break;
			}
			switch (format) {
				case 0://1080p
					samMedia.initVideo(mSurface, 1920, 1080, null, format);
					break;
				case 1://720p
					samMedia.initVideo(mSurface, 1280, 720, null, format);
					break;
				case 2://480p
					samMedia.initVideo(mSurface, 848, 480, null, format);
					break;
			}
		}
	}

	/**
	 * 销毁samMedia
	 */
	private synchronized void delMedia() {
		// Synchronized on the fragment, the same monitor DecodingThread holds while it feeds a
		// frame, so the decoder is never released in the middle of a frame.
		if (samMedia != null) {
			samMedia.releaseVideo();
			samMedia = null;
		}
	}

	/**
	 * UI工具类--按照参数切换全屏属性
	 * @param enable
	 */
	private void FullScreenSwitch(boolean enable) {
		// For landscape the stored size is swapped: 1080x2340 gives a preview 2340 wide and 1080
		// high. The host must be MainActivity, or the casts in both branches throw
		// ClassCastException.
		if (enable) {
			//横屏
			LinearLayout.LayoutParams Landparams = new LinearLayout.LayoutParams(mScrrenHeight, mScreenWidth);
			rl_preview.setLayoutParams(Landparams);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//强制横屏
			rl_live_title.setVisibility(View.GONE);
			ScreenUtil.isStateShow(getActivity(), enable);

			iv_camera_live_back.setVisibility(View.VISIBLE);
			img_full_screen_snap.setVisibility(View.VISIBLE);
			fl_full_screen.setVisibility(View.VISIBLE);
			img_camera_mic_switch.setBackground(null);
			img_screen_switch.setBackground(null);

			MainActivity activity = (MainActivity) getActivity();
			activity.onLandscape();
		} else {
			//竖屏
			rl_live_title.setVisibility(View.VISIBLE);
			// Portrait restores the 16:9 size from initView, forces portrait orientation and shows
			// the title bar again.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_preview.getLayoutParams();
			params.width = mScreenWidth;
			params.height = mScreenWidth * 9 / 16;
			rl_preview.setLayoutParams(params);
			//强制竖屏
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			ScreenUtil.isStateShow(getActivity(), enable);
			iv_camera_live_back.setVisibility(View.GONE);
			img_full_screen_snap.setVisibility(View.GONE);
			fl_full_screen.setVisibility(View.GONE);
			img_camera_mic_switch.setBackgroundResource(R.drawable.round_back_bg);
			img_screen_switch.setBackgroundResource(R.drawable.round_back_bg);

			MainActivity activity = (MainActivity) getActivity();
			activity.onPortrait();
		}
		Logger.d(TAG, "FullScreenSwitch   是否全屏  enable==" + enable);

	}

	/**
	 * 启动和停止socket线程，用于socket数据流的传输
	 */
	private void startSocket() {
		// Only one SocketThread runs at a time. The flag is set before start, so run sees it true
		// on entry.
		if(mSocketThread == null){
			mSocketThread = new SocketThread();
			mSocketThread.startSocketThread();
			mSocketThread.start();
		}
	}

	/**
	 * Only clears the flag. A read blocked on the socket ends when ClosePreviewThread closes the
	 * socket.
	 */
	private void stopSocket() {
		if(mSocketThread != null){
			mSocketThread.stopSocketThread();
			mSocketThread = null;
		}
	}

	/**
	 * 开始和停止视频流的解码工作线程
	 */
	private void startDecoding() {
		// The same single-instance rule applies to the decoding loop.
		if(mDecodingThread == null){
			mDecodingThread = new DecodingThread();
			mDecodingThread.startDecodingThread();
			mDecodingThread.start();
		}
	}

	private void stopDecoding() {
		if(mDecodingThread != null){
			mDecodingThread.stopDecodingThread();
			mDecodingThread = null;
		}
	}

	/**
	 * 启动预览界面的录像标签刷新线程
	 */
	private void startShowLabelThread(){
		if(mOpenLabelThread == null){
			mOpenLabelThread = new OpenLabelThread();
			mOpenLabelThread.startOpenLabelThread();
			mOpenLabelThread.start();
		}
	}

	/**
	 * 停止预览界面的录像标签刷新线程
	 */
	private void stopShowLabelThread(){
		if(mOpenLabelThread != null){
			mOpenLabelThread.stopOpenLabelThread();
			mOpenLabelThread = null;
		}
	}

	/**
	 * 内部类，向设备发送开启视频流命令，成功后启动socket接收线程
	 */
	private class SendStreamCmdThread extends Thread {
		/**
		 * The constructor runs on the caller's thread (the UI thread in every call from
		 * getVideoData), so the waiting animation starts before the network request.
		 */
		private SendStreamCmdThread() {
			startWaitAnimation();
		}

		@Override
		public void run() {
			// With no channel, message 99 shows the unstable-connection toast and no socket is
			// opened.
			if (mAvapIs == null) {
				handler.sendEmptyMessage(99);
				return;
			}
			// Channel 0 is used for every command in this class. The reply to the stream request
			// is read 100 ms later, and a null reply is treated as a lost connection.
			mAvapIs.avSendIOCtrl(0, mAvapIs.STREAMOUT_ENABEL, "1", 0);
			//确认数据是否发送

			sleeps(100);
			String value = mAvapIs.avRecvIOCtrl(0, mAvapIs.STREAMOUT_ENABEL);
			if (value == null) {
				handler.sendEmptyMessage(99);
			} else {
				startSocket();
			}
		}
	}

	/**
	 * 内部类，从队列中取出视频帧解码，按队列长度控制解码节奏
	 */
	private class DecodingThread extends Thread {
		/**
		 * Set by startDecodingThread before start; the loop exits after stopDecodingThread clears
		 * it.
		 */
		private boolean isRunning;

		void startDecodingThread() {
			isRunning = true;
		}

		void stopDecodingThread() {
			isRunning = false;
		}

		@Override
		public void run() {
			// The first frame after start is taken at once; later frames are paced by queue
			// length.
			boolean speedUp = true;
			long lastTime = 0;
			while (isRunning) {
				// MediaDecoding turns true when SocketThread queues a frame. Until then the loop
				// idles in 33 ms steps.
				if (MediaDecoding) {
					// Message 2 is sent once per decoding run, on the first pass with data, to
					// stop the waiting animation and hide the cover. IsShowState is reset when the
					// loop ends, so the next run sends it again.
					if (!IsShowState && isDeviceFragment) {
						IsShowState = true;
						handler.sendEmptyMessage(2);
					}
					byte[] framebuffer;
					if (speedUp) {
						speedUp = false;
						lastTime = System.nanoTime();
						framebuffer = mRecordQueue.poll();
					} else {
						int countOfFrames = mRecordQueue.size();
						long currenTime = System.nanoTime();
						// The gap between frames shrinks as the queue grows: 1000 / (frames / 3 +
						// 30) ms, in integer math. With 0 queued frames that is 33 ms (about 30
						// fps), with 30 it is 25 ms and with 90 it is 16 ms, so a backlog drains
						// faster.
						long needSleep = (1000 / (countOfFrames / 3 + 30)) * 1000000L;
						boolean needWait = currenTime - lastTime < needSleep;
						// Checks every 2 ms instead of sleeping the whole gap, so a queue that
						// grows meanwhile shortens the wait at once.
						if (needWait) {
							sleeps(2);
							continue;
						} else {
							lastTime = currenTime;
							framebuffer = mRecordQueue.poll();
						}
					}
					synchronized (DeviceFragment.this) {//delMedia()不会在解码中途释放解码器
						// A null poll from an empty queue, or a decoder already released, just
						// skips this pass.
						if (framebuffer != null && samMedia != null) {
							samMedia.OnEncodeVideo(framebuffer, framebuffer.length);
						}
					}
				} else {
					sleeps(33);
				}
			}
			Logger.e(TAG, "stopDecoding    停止解码线程");
			IsShowState = false;
		}
	}

	/**
	 * 内部类，通过SOCKET接收设备的预览数据：先读32字节帧头，再按帧头中的长度读取视频帧放入队列
	 */
	private class SocketThread extends Thread {
		private boolean isRunning;

		void startSocketThread() {
			isRunning = true;
		}

		void stopSocketThread() {
			isRunning = false;
		}

		@Override
		public void run() {
			try {
				// When a socket is still set, this run opens nothing and goes straight to clearing
				// MediaDecoding.
				if (mSocket == null) {
					//建立Socket连接
					mSocket = new Socket(mAvapIs.IOCTL_GET_DeviceIp(), PORT);
					// 32 KB receive buffer, and no Nagle delay for the small opening message.
					mSocket.setReceiveBufferSize(32768);
					mSocket.setTcpNoDelay(true);
					OutputStream outputStream = mSocket.getOutputStream();
					// An eight-byte opening message is written first on port 9002, and frames are
					// read only after it.
					outputStream.write(new byte[]{(byte) 'S', (byte) 'Z', (byte) 'B', (byte) 'Z', (byte) 0, (byte) 0, (byte) 0, (byte) 0});
					outputStream.flush();
					DataInputStream in = new DataInputStream(mSocket.getInputStream());
					// Each frame is a 32-byte header followed by a body. The body length is the
					// little-endian int at header offset 4, and the byte at offset 27 carries the
					// record label state.
					byte[] headBuf = new byte[32];
					int index = 0;
					int videoIndex = 0;
					readLoop:
					while (true) {
						// A read may return only part of the header. index keeps the fill level,
						// and the loop reads again until all 32 bytes are in.
						int len = in.read(headBuf, index, 32 - index);
						if (len == -1) {
							Logger.e(TAG, " head input stream is return -1");
							return;
						}
						index += len;
						if (index == 32) {
							index = 0;
						} else if (isRunning) {
							continue;
						}
						// For example, header bytes 4 to 7 of 00 10 00 00 give a 4096-byte body.
						int size = ByteToInt(headBuf, 4);
						// Read by OpenLabelThread: 111 means recording, 110 means recording with a
						// G-sensor event, and anything else means not recording.
						SHOW_RECORD_LABLE = headBuf[27] & 0xFF;
						// A new array is made per frame, since the queue keeps the reference until
						// DecodingThread polls it.
						byte[] recordBuf = new byte[size];
						while (true) {
							int length = in.read(recordBuf, videoIndex, size - videoIndex);
							if (length == -1) {
								Logger.e(TAG, " video input stream is return -1");
								return;
							}
							videoIndex += length;

							if (videoIndex == size) {
								// Bodies of exactly 2048 bytes are read but never queued. Nothing
								// is queued while IsSleep is set by releaseVideoData.
								if (size != 2048) {
									if (!IsSleep) {
										MediaDecoding = true;
										mRecordQueue.add(recordBuf);
									}
								}
								videoIndex = 0;
							} else if (isRunning) {
								continue;
							}
							// After each body read, a cleared running flag ends both loops. A
							// blocked read returns only when the stream ends or the socket is
							// closed.
							if (!isRunning) {
								Logger.e(TAG, "stopSocket     isRunning置false,执行完毕          停止接收视频流");
								break readLoop;
							}
							break;
						}
					}
				}
				// Reached on a normal stop, and also when mSocket was already set; the decoding
				// loop then goes idle.
				MediaDecoding = false;
				Logger.e(TAG, "stopSocket    停止接收视频流");
			} catch (Exception e) {
				e.printStackTrace();
				// A read ended by ClosePreviewThread's close reports "Socket closed" and is not
				// shown. Other errors show the unstable-connection toast through message 100.
				if (!e.toString().contains("Socket closed"))
					handler.sendEmptyMessage(100);
			}
		}
	}

	/**
	 * 私有内部类，根据录像状态定时刷新录像标签
	 */
	private class OpenLabelThread extends Thread{
		private boolean isRunning;
		void startOpenLabelThread(){
			isRunning = true;
		}
		void stopOpenLabelThread(){
			isRunning = false;
		}
		@Override
		public void run() {
			while (isRunning) {
				// Polls the shared header byte every 500 ms. Each message 3 or 12 flips the label,
				// so while recording it shows for 500 ms and then hides for 500 ms.
				if (SHOW_RECORD_LABLE == 111) {
					handler.sendEmptyMessage(3);
					sleeps(500);
				} else if(SHOW_RECORD_LABLE == 110){
					handler.sendEmptyMessage(12);
					sleeps(500);
				}else {
					handler.sendEmptyMessage(4);
					sleeps(500);
				}
			}
		}
	}

	/**
	 * 按小端序将4个字节转换为int
	 * @param bytes
	 * @param offset
	 * @return
	 */
	private int ByteToInt(byte[] bytes, int offset) {
		// Reads bytes offset+3 down to offset, shifting each into the low byte, so the byte at
		// offset ends up least significant. Bytes 00 10 00 00 give 0x00001000 = 4096.
		int result = 0;
		for (int index = 0; index < 4; index++) {
			result <<= 8;
			int temp = bytes[3 - index + offset];
			result |= (temp & 0xFF);
		}
		return result;
	}

	/**
	 * 线程等待，暂停时间
	 * @param millis
	 */
	private void sleeps(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * UI 控件 工具类，刷新UI
	 */
	private void startWaitAnimation() {
		if (animationDrawable == null) {
			iv_camera_wait.setVisibility(View.VISIBLE);

			animationDrawable = (AnimationDrawable) iv_camera_wait.getBackground();
			animationDrawable.start();
		}
	}

	/**
	 * UI 控件 工具类，刷新UI
	 */
	private void stopWaitAnimation() {
		if (animationDrawable != null) {
			animationDrawable.stop();
			iv_camera_wait.setVisibility(View.GONE);
			animationDrawable = null;
		}
	}

	/**
	 * 初始化对话框并开始对话框UI
	 */
	private void startProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new SnapProgressDialog(getActivity());
			mProgressDialog.setMessage(getString(R.string.being_loaded));
		}
		mProgressDialog.show();
	}

	/**
	 * 活动对话框UI 并设置参数
	 * @param meg
	 */
	private void setProgressDialogMeg(String meg) {
		// Changes the text of an open dialog or builds a new one. The worker constructors use it
		// to show each connection step.
		if (mProgressDialog == null) {
			mProgressDialog = new SnapProgressDialog(getActivity());
			mProgressDialog.setMessage(meg);
		} else {
			mProgressDialog.setMessage(meg);
		}
		mProgressDialog.show();
	}

	/**
	 * 停止对话框UI
	 */
	private void stopProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * 下载文件
	 * @param fAddr
	 */
	private void DownNetFile(String fAddr) {

		InputStream inputStream = null;
		OutputStream fos = null;
		try {

			//根据已存档标志进行存储路径动态选择
			boolean isFirstAgree = spf.getBoolean("isAgree",false);
			// When the stored "isAgree" flag is set, the folder is the app's documents folder
			// above API 28 and the external storage root otherwise. Without the flag, the field
			// default is kept.
			if(isFirstAgree) {
				//Android Api > 28
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

					pathName = BaseApplication.getAppContext().getExternalFilesDir(
							Environment.DIRECTORY_DOCUMENTS) .getAbsolutePath ()+ "/" + path + "PIC" + "/";
				}else {
					pathName = Environment.getExternalStorageDirectory().toString() + "/" + path + "PIC" + "/";
				}
			}

			// 创建存放目录
			File dirFile = new File(pathName);
			// A folder that cannot be created surfaces as an IOException when the FileOutputStream
			// opens, and that exception sends message 7.
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			URL url = new URL(fAddr);
			URLConnection conn = url.openConnection();
			int timeOut = conn.getReadTimeout();
			if (timeOut == 5)
				return;
			// The local name is the last URL segment; for example, …/DCIM/a.jpg is saved as
			// pathName + a.jpg.
			downUrl = pathName + getFileName(fAddr);
			inputStream = conn.getInputStream();
			fos = new FileOutputStream(downUrl);
			byte[] buffer = new byte[4096];

			// Copies in 4096-byte chunks until read returns -1, then sends message 5 to show the
			// thumbnail and the saved toast.
			while (true)
			{
				numread = inputStream.read(buffer);
				if (numread == -1)
					break;
				fos.write(buffer,0, numread);
			}
			handler.sendEmptyMessage(5);
			inputStream.close();
			fos.flush();
			fos.close();
		} catch (IOException exception) {
			exception.printStackTrace();
			handler.sendEmptyMessage(7);
		} finally {//出错时也关闭输入输出流
			try {
				if (inputStream != null) inputStream.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取文件名，进行照片的存储，默认是tmp，防止报错
	 * @param path
	 * @return
	 */
	private String getFileName(String path) {
		// Takes the text after the last '/'. A URL that ends in '/' or in spaces yields "tmp", so
		// the file name is never empty.
		String strURLName = path.substring(path.lastIndexOf('/') + 1);
		if("".equals(strURLName.trim())){
			strURLName="tmp";
		}
		return strURLName;
	}

	/**
	 * 关闭预览，断开当前WIFI，并恢复预览界面状态
	 */
	public void closePrewThread() {
		// Public entry for the host. It stops streaming, then disables and disconnects the current
		// Wi-Fi network, and resets the preview and record UI.
		isGetVideoDataSuccess = false;
		releaseVideoData();
		WifiManager systemService = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		systemService.disableNetwork(systemService.getConnectionInfo().getNetworkId());
		systemService.disconnect();
		hidenPreviewLable();
		switchRecordUIStatus(false);
	}

	/**
	 * 获取当前时间，格式为yyyyMMddHHmmss
	 */
	@SuppressLint("SimpleDateFormat")
	private String getSystemTime() {
		long currentTimeMillis = System.currentTimeMillis();
		Date time = new Date(currentTimeMillis);
		// The phone's time is sent in DATE_TIME_SET as 14 digits, with the hour in 24-hour form.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return simpleDateFormat.format(time);
	}

	/**
	 * 启动同步设备时间的线程
	 */
	private void startSynchronousSystemTimeThread() {
		if(mSystemTime == null){
			mSystemTime = new SynchronousSystemTime();
			mSystemTime.startSynchronousSystemTimeThread();
			mSystemTime.start();
		}
	}

	private void stopSynchronousSystemTimeThread() {
		if(mSystemTime != null){
			mSystemTime.stopSynchronousSystemTimeThread();
			mSystemTime = null;
		}
	}

	private void sleepThread(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据设备返回的信息保存设备参数
	 */
	private void SetCamParameters(String res_Check, String Flicker,
								  String time_sele, String time_Water_mark, String time_record,
								  String g_sensor, String Mic_enable, String sdcard,
								  String time, String version, String dev_ip, String dev_frequency,
								  String sdCardDistribution, String cvbs, String parkingMonitor,
								  String sdCardfree, String sdWrite, String sdLifetime) {
		// Resolution codes "0", "1" and "2" are stored as is; anything else stores 99.
		switch (res_Check) {
			case "0":
				mConfig.setVideoResolution(0);
				break;
			case "1":
				mConfig.setVideoResolution(1);
				break;
			case "2":
				mConfig.setVideoResolution(2);
				break;
			default:
				mConfig.setVideoResolution(99);
				break;
		}
		switch (Flicker) {
			case "0":
				break;
			case "1":
				break;
		}
		// Segment lengths "1", "3" and "5" map to indexes 0, 1 and 2. Any other value leaves the
		// stored index unchanged.
		switch (time_sele) {
			case "1":
				mConfig.setVideoTime(0);
				break;
			case "3":
				mConfig.setVideoTime(1);
				break;
			case "5":
				mConfig.setVideoTime(2);
				break;
		}
		// For watermark, record, CVBS and parking monitor, only "0" means off; any other text is
		// stored as 1.
		if (time_Water_mark.equals("0")) {
			mConfig.setOSDState(0);
		} else {
			mConfig.setOSDState(1);
		}

		if (time_record.equals("0")) {
			mConfig.setRecordState(0);
		} else {
			mConfig.setRecordState(1);
		}
		switch (g_sensor) {
			case "0":
				mConfig.setG_sensorState(0);
				break;
			case "1":
				mConfig.setG_sensorState(1);
				break;
			case "2":
				mConfig.setG_sensorState(2);
				break;
			case "3":
				mConfig.setG_sensorState(3);
				break;
		}
		if (cvbs.equals("0")) {
			mConfig.setCVBSState(0);
		} else {
			mConfig.setCVBSState(1);
		}
		if (parkingMonitor.equals("0")) {
			mConfig.setParkingMonitor(0);
		} else {
			mConfig.setParkingMonitor(1);
		}

		// parseInt throws NumberFormatException on a non-numeric volume or frequency.
		// LinkCameraTask catches it and reports a failed connection after the earlier fields are
		// already stored.
		mConfig.setVolume(Integer.parseInt(Mic_enable));
		mConfig.setSDCardSpace(sdcard);
		mConfig.setSDCardFree(sdCardfree);
		mConfig.setSDCardWrite(sdWrite);
		mConfig.setSDCardLifeTime(sdLifetime);
		mConfig.setSDCardDistribution(sdCardDistribution);
		mConfig.setSetTime(time);
		mConfig.setVersion(version);
		mConfig.setDevIp(dev_ip);
		mConfig.setDevFrequency(Integer.parseInt(dev_frequency));
	}

	/**
	 * 启动获取设备连接状态的线程
	 */
	private void startDeviceStateThread(int flag) {
		clickFlag = flag;
		if(mDeviceStateThread == null){
			mDeviceStateThread = new DeviceStateThread();
			mDeviceStateThread.startDeviceStateThread();
			mDeviceStateThread.start();
		}
	}

	private void stopDeviceStateThread() {
		if(mDeviceStateThread != null){
			mDeviceStateThread.stopDeviceStateThread();
			mDeviceStateThread = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//从WIFI选择界面返回后，稍后检查连接
		if (requestCode == 2017) {
			// The Wi-Fi picker returns with request code 2017. Message 25 runs 2 s later and
			// checks the Wi-Fi flag before connecting.
			startProgressDialog();
			handler.sendEmptyMessageDelayed(25, 2000);
			Logger.e(TAG, "连接wifi,返回      onActivityResult");
		}
	}

	/**
	 * First connection step: registers the device id and asks for its state about once per second.
	 */
	private class DeviceStateThread extends Thread {
		boolean isRunning;

		/**
		 * Runs on the caller's thread and switches the progress dialog to the connecting text.
		 * isRunning stays false until startDeviceStateThread.
		 */
		private DeviceStateThread() {
			setProgressDialogMeg(getString(R.string.are_connected_devices));
			isRunning = false;
		}

		void startDeviceStateThread() {
			isRunning = true;
		}

		void stopDeviceStateThread() {
			isRunning = false;
		}

		@Override
		public void run() {
			try {
				int n = 0;
				while (isRunning) {
					if (mAvapIs == null) {
						mAvapIs = mApplication.getAvapIs();
					}
					WifiSupport.getConnectedWifiInfo(getContext());
					WifiSupport.getWifiSSID(getContext());
					mAvapIs.Add_Device(BaseApplication.DEVICE_ID);
					int state = mAvapIs.GetDeviceState(BaseApplication.DEVICE_ID);
					sleepThread(1000);
					// State 1 sends message 21 to start the clock sync. Otherwise, after six
					// failed polls (n runs from 0 to 5), message 109 reports the failure, roughly
					// six seconds in.
					if (state == 1) {
						//获取设备状态成功，说明连接正确，可以进行下一步
						handler.sendEmptyMessage(21);
						return;
					} else {
						if (n == 5) {
							//获取设备状态失败，连接异常，提示用户
							handler.sendEmptyMessage(109);
							return;
						}
						n++;
					}
				}
			} catch (Exception e) {
				// Any exception, such as a null channel, also ends in message 109.
				// stopProgressDialog is called here on this worker thread.
				handler.sendEmptyMessage(109);//连接异常，提示用户并结束本线程
				stopProgressDialog();
			}
		}

	}

	/**
	 * Starts a preview run. The surface must already exist, since initMedia hands mSurface to the
	 * decoder.
	 */
	private void getVideoData() {
		mRecordQueue.clear();//丢弃上次预览留下的帧
		IsSleep = false;
		// The preview always uses the low definition code, which initMedia maps to 848x480.
		String pixHigh = LIVE_LOW_DEFINITION_IMAGE;
		initMedia(pixHigh);
		// The sender thread starts the socket only after the device replies. Decoding and label
		// threads start at once and idle until frames arrive.
		SendStreamCmdThread sendStreamCmdThread=new SendStreamCmdThread();
		sendStreamCmdThread.start();
		startDecoding();
		startShowLabelThread();
		tv_fps.setVisibility(View.VISIBLE);
	}

	/**
	 * Stops every worker, dialog and animation of the connection and preview. Each stop step
	 * checks for null first, so a repeat call only starts another ClosePreviewThread.
	 */
	private void releaseVideoData() {
		Logger.d(TAG, "releaseVideoData");
		// These flags are set first so SocketThread stops queuing and DecodingThread idles before
		// the decoder is released.
		IsSleep = true;
		MediaDecoding = false;
		delMedia();
		stopSocket();
		stopDecoding();
		stopShowLabelThread();
		// Returns to the not-recording value, so a leftover 111 or 110 from the last header cannot
		// drive the label in the next run.
		SHOW_RECORD_LABLE = 99;
		stopDeviceStateThread();
		stopSynchronousSystemTimeThread();
		stopProgressDialog();
		stopWaitAnimation();

		// The device close command and socket shutdown run on a new thread, off the caller's
		// thread. Closing the socket ends the blocking read in SocketThread.
		ClosePreviewThread closePreviewThread=new ClosePreviewThread();
		closePreviewThread.start();
	}

	/**
	 * Shows the dark cover again and hides the fps text and both recording labels.
	 */
	private void hidenPreviewLable() {
		mPreviewBG.setVisibility(View.VISIBLE);
		camera_recording_label.setVisibility(View.GONE);
		tv_fps.setVisibility(View.GONE);
		showRecordGsensorEvent(false);
	}

	/**
	 * 获取设备信息的异步任务
	 */
	private class LinkCameraTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			setProgressDialogMeg(getString(R.string.get_device_info));
		}

		@Override
		protected String doInBackground(Void... params) {
			// Polls the device status up to five times, 100 ms after each request. It stops early
			// when the reply contains both ':' and '-', or when the task is cancelled.
			String message = "";
			if (mAvapIs != null) {
				for (int i = 0; i < 5 && !isCancelled(); i++) {
					mAvapIs.avSendIOCtrl(0, mAvapIs.DEVICE_STATUS_GET, " ", 0);
					sleepThread(100);
					message = mAvapIs.avRecvIOCtrl(0, mAvapIs.DEVICE_STATUS_GET);
					Logger.e(TAG, "device info :" + message);
					if (message != null && message.contains(":") && message.contains("-")) {
						return message;
					}
				}
			}
			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			if (isCancelled()) {
				return;
			}
			if (result != null && result.contains(":") && result.contains("-")) {
				try {
					mApplication.showToast(getString(R.string.connection_is_successful));
					// Expects at least 19 comma-separated fields. Fewer fields throw
					// ArrayIndexOutOfBoundsException, which the catch turns into the failure
					// toast.
					String[] messageArray = result.split(",");
					String res_Check = messageArray[0];//分辨率
					String Flicker = messageArray[1];
					String time_sele = messageArray[2];//录像分段时长
					String time_Water_mark = messageArray[3];//时间水印
					String time_record = messageArray[4];
					String g_sensor = messageArray[5];
					String Mic_enable = messageArray[6];//音量
					String sdcard = messageArray[7];//"0"表示无SDCARD
					String time = messageArray[8];
					String version = messageArray[9];//版本
					String dev_ip = messageArray[10];//设备IP
					String dev_frequency = messageArray[11];
					String sdCardDistribution = messageArray[12];
					String cvbs = messageArray[13];
					String parkingMonitor = messageArray[14];
					String flag = messageArray[15];
					String sdCardfree =messageArray[16];
					String sdWrite = messageArray[17];
					String sdLifetime = messageArray[18];

					// Field 15 must equal this fixed marker. Otherwise a toast is shown and no
					// settings are stored.
					if (!flag.equals("HZ2!%6")) {

						mApplication.showToast(getString(R.string.flag_haizhen));
						stopProgressDialog();
						return;
					}
					SetCamParameters(res_Check, Flicker, time_sele, time_Water_mark, time_record,
							g_sensor, Mic_enable, sdcard, time, version, dev_ip, dev_frequency,
							sdCardDistribution, cvbs, parkingMonitor, sdCardfree, sdWrite, sdLifetime);
					// A card value of "0" marks no SD card; any other value counts as present.
					BaseApplication.CAMERA_CDCARD_STATE = !sdcard.equals("0");
					//获取设备信息成功             开始解码           显示预览

					handler.sendEmptyMessage(23);
				} catch (Exception e) {
					e.printStackTrace();
					mApplication.showToast(getString(R.string.connection_is_failure));
					stopProgressDialog();
				}
			} else {
				mApplication.showToast(getString(R.string.connection_is_failure));
				stopProgressDialog();
			}
		}
	}

	/**
	 * 发送IOCTRL命令同步设备时间的内部类
	 */
	private class SynchronousSystemTime extends Thread{
		private boolean isRunning;
		private SynchronousSystemTime() {
			setProgressDialogMeg(getString(R.string.synchronization_system_time));
		}

		void startSynchronousSystemTimeThread() {
			isRunning = true;
		}

		void stopSynchronousSystemTimeThread() {
			isRunning = false;
		}

		@Override
		public void run() {
			super.run();
			int num = 0;
			while (isRunning) {
				if (num >= 5) {
					return;
				}
				// Sends the phone's time and reads the reply 200 ms later.
				mAvapIs.avSendIOCtrl(0, mAvapIs.DATE_TIME_SET, getSystemTime(), 0);
				sleepThread(200);
				String value = mAvapIs.avRecvIOCtrl(0, mAvapIs.DATE_TIME_SET);
				// Any reply other than "1", including null, counts as a failure. The fourth
				// failure sends message 101, while a "1" reply sends message 20 to read the device
				// settings.
				if (value != null) {
					if (value.equals("1")) {
						handler.sendEmptyMessage(20);
						break;
					}
					num++;
					if (num == 4) {
						handler.sendEmptyMessage(101);//同步时间失败，提示用户
						break;
					} else {
						sleepThread(200);
					}
				} else {
					num++;
					if (num == 4) {
						handler.sendEmptyMessage(101);//同步时间失败，提示用户
						break;
					} else {
						sleepThread(200);
					}
				}
			}
		}
	}

	/**
	 * Sends the close command even when no socket is open, and fetches the channel again first if
	 * it is null.
	 */
	private class ClosePreviewThread extends Thread {
		@Override
		public void run() {
			if (mAvapIs == null)
				mAvapIs = mApplication.getAvapIs();
			mAvapIs.avSendIOCtrl(0, mAvapIs.CLOSEAMOUT_ENABEL, "", 0);
			if (mSocket != null) {
				try {
					// Shutting down both directions and closing unblocks the read in SocketThread,
					// which then exits without message 100.
					mSocket.shutdownInput();
					mSocket.shutdownOutput();
					mSocket.close();
					mSocket = null;
					Logger.e(TAG, "   关闭预览    mSocket置空");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	private class setOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the device settings screen only when connected; otherwise the connect dialog
			// opens.
			if (isGetVideoDataSuccess && isConnectDeviceWifi()) {
				startActivity(new Intent(getActivity(), CameraSetActivity.class));
			} else {
				showConnectDialog();
			}
		}
	}

	/**
	 * Flips the stored full-screen state and applies it.
	 */
	private class FullScreenSwitchOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ScreenState = !ScreenState;
			FullScreenSwitch(ScreenState);
		}
	}

	/**
	 * Sends start or stop record up to five times, 200 ms apart. It returns the first reply of "1"
	 * (done), "2" (failed) or "3" (no card), or null when none of these came.
	 */
	private class startRecordTask extends AsyncTask<Void, Void, String> {

		private boolean RecordVal;

		startRecordTask(boolean RecordValue) {
			RecordVal = RecordValue;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			if (RecordVal) {
				for (int i = 0; i < 5; i++) {
					mAvapIs.avSendIOCtrl(0, mAvapIs.RECORD_START, "", 0);//开始录像
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String path = mAvapIs.avRecvIOCtrl(0, mAvapIs.RECORD_START);
					if (path != null) {
						switch (path) {
							case "1":
								return path;
							case "2":
								return path;
							case "3":
								return path;
						}
					}
				}
				return null;
			} else {
				for (int i = 0; i < 5; i++) {
					mAvapIs.avSendIOCtrl(0, mAvapIs.RECORD_STOP, "", 0);//结束录像
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String path = mAvapIs.avRecvIOCtrl(0, mAvapIs.RECORD_STOP);
					if (path != null) {
						switch (path) {
							case "1":
								return path;
							case "2":
								return path;
							case "3":
								return path;
						}
					}
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// A null reply and "2" both show the failure toast, and the dialog is closed in every
			// case. The record icons change only later, through the header byte.
			if (s != null) {
				switch (s) {
					case "1":
						//设置成功
						if (RecordVal) {
							mApplication.showToast(getString(R.string.start_video));
						} else {
							mApplication.showToast(getString(R.string.stop_video));
						}
						break;
					case "2":
						//设置失败
						mApplication.showToast(getString(R.string.set_failure));
						break;
					case "3":
						//TF未检测到
						mApplication.showToast(getString(R.string.tf_card_not_detected));
						break;
				}
			} else {
				mApplication.showToast(getString(R.string.set_failure));
			}
			stopProgressDialog();
		}
	}

	private class RecordSwitchOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isGetVideoDataSuccess && isConnectDeviceWifi()) {
				// The mic uses mConfig's record state. A state of 0 sends enable "1", and any
				// other state sends "0". The stored state changes only when handler message 10
				// confirms it.
				boolean enable = mConfig.getRecordState() == 0;
				if (enable) {
					Logger.e(TAG, "Mic State:off");
					new RecordThread(true).start();
				} else {
					Logger.e(TAG, "Mic State:on");
					new RecordThread(false).start();
				}
			} else {
				showConnectDialog();
			}
		}
	}

	private class RecordThread extends Thread {
		boolean enable = false;

		/**
		 * Shows the dialog on the caller's thread before the background request.
		 */
		RecordThread(boolean flag) {
			startProgressDialog();
			enable = flag;
		}

		@Override
		public void run() {

			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_RECODE_VOLUE, enable ? "1" : "0", 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String recordSet = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_RECODE_VOLUE);
			if (recordSet != null) {
				if (recordSet.equals("1")) {
					Message msg = Message.obtain();
					msg.what = 10;
					// arg1 carries the requested state (1 for on), so message 10 can store it and
					// pick the icon.
					msg.arg1 = enable ? 1 : 0;
					handler.sendMessage(msg);
					Logger.e(TAG, "录音 设置  enable==" + enable);
				} else {
					handler.sendEmptyMessage(11);
				}
			} else {
				handler.sendEmptyMessage(11);
			}
		}
	}

	private class SnapThread extends Thread {
		private SnapThread() {
			// The shutter sound, dialog and "on" snapshot icons are set on the caller's thread.
			// Message 6 or 9 later restores the icons.
			picSp.play(picNum, 1, 1, 0, 0, 1);
			startProgressDialog();
			tv_camera_snap.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_snap_on), null, null);
			img_full_screen_snap.setImageResource(R.drawable.ic_full_screen_snap_on);
		}

		@Override
		public void run() {
			// Sends one snapshot request, then checks for a reply containing ".jpg" up to five
			// times. It waits 300 ms before each check and 500 ms more after each miss, and after
			// the fifth miss message 6 reports failure.
			if (mAvapIs != null) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.SNAPSHOT, "", 0);
				for (int i = 0; i < 5; i++) {
					sleeps(300);
					String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.SNAPSHOT);
					Logger.e(TAG, "snap path:" + result);
					if (result != null && !result.equals("") && result.contains(".jpg")) {
						String urlString = "http://" + mAvapIs.IOCTL_GET_DeviceIp() + ":9000/" + result;
						Logger.e(TAG, "拍照 url   urlString==" + urlString);
						DownNetFile(urlString);
						return;
					} else {
						if (i >= 4) {
							handler.sendEmptyMessage(6);
							return;
						} else {
							sleeps(500);
						}
					}
				}
			} else {
				handler.sendEmptyMessage(6);
			}
		}
	}

	private class SnapOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isGetVideoDataSuccess && isConnectDeviceWifi()) {
				new SnapThread().start();
			} else {
				showConnectDialog();
			}
		}
	}

	private class CmdRecordOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isGetVideoDataSuccess && isConnectDeviceWifi()) {
				// Chooses stop or start from CAMERA_RECORD_STATE, which follows the record byte of
				// the latest frame header through messages 3, 12 and 4.
				if (BaseApplication.CAMERA_RECORD_STATE) {
					//停止录像
					mRecordTask = new startRecordTask(false);
					// Runs on the cached pool, so a record task is not queued behind
					// LinkCameraTask or other AsyncTasks.
					mRecordTask.executeOnExecutor(FULL_TASK_EXECUTOR);
				} else {
					//开始录像
					mRecordTask = new startRecordTask(true);
					mRecordTask.executeOnExecutor(FULL_TASK_EXECUTOR);
				}
			} else {
				showConnectDialog();
			}
		}
	}

	private class FileListOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isGetVideoDataSuccess && isConnectDeviceWifi()) {
				startActivity(new Intent(getActivity(), CameraFileListActivity.class));
			} else {
				showConnectDialog();
			}
		}
	}

	/**
	 * Leaves full screen by calling FullScreenSwitch(false); ScreenState is not changed here.
	 */
	private class FullBackOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			FullScreenSwitch(false);
		}
	}

	private class PreviewBgOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isGetVideoDataSuccess && isConnectDeviceWifi()) {
				mPreviewBG.setVisibility(View.GONE);
			} else {
				showConnectDialog();
			}
		}
	}

	/**
	 * Builds a dialog with three buttons: the first opens the system Wi-Fi picker with request
	 * 2017, the second connects or restarts the preview, and the third has an empty handler.
	 */
	private void showConnectDialog() {
		AlertDialog alertDialog = new AlertDialog(getActivity());
		alertDialog.builder().setTitle("").setPositiveButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent wifiSettingsIntent = new Intent();
				wifiSettingsIntent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
				startActivityForResult(wifiSettingsIntent, 2017);
			}
		}).setPositiveButton1(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without Wi-Fi, only a toast is shown. After an earlier success the stream
				// restarts directly; otherwise the full connection chain begins at
				// DeviceStateThread.
				if (!isConnectDeviceWifi()) {
					mApplication.showToast(getString(R.string.not_connect_unpreviewable));
				} else {
					if(isGetVideoDataSuccess) {
						getVideoData();
					}else {
						startDeviceStateThread(0);
					}
				}
			}
		}).setPositiveButton2(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		}).show();
	}



	/**
	 * Built with the thread that constructs the fragment, so worker threads post here to reach
	 * views. Codes 21, 20 and 23 chain the connection steps; 2, 3, 4 and 12 drive the preview; 5
	 * to 9 handle snapshots; 10 and 11 handle the mic; and 99 to 109 report errors.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
				// First decoded pass: ends the waiting animation and hides the dark cover.
				case 2:
					stopWaitAnimation();
					//开始解码后隐藏预览背景

					Logger.e(TAG, "Handler    2  // 3. 开始解码后，不需要显示预览 progressdialog 了");
					mPreviewBG.setVisibility(View.GONE);
					break;
				// Arrives every 500 ms while recording, so each call flips the label between shown
				// and hidden. CAMERA_RECORD_STATE then decides the next record button action.
				case 3:

					if (camera_recording_label.getTag().equals("0")) {
						//显示录像标签
						showRecordLable(true);
						camera_recording_label.setTag("1");
					} else {
						//隐藏录像标签
						showRecordLable(false);
						camera_recording_label.setTag("0");
					}
					BaseApplication.CAMERA_RECORD_STATE = true;
					switchRecordUIStatus(true);
					showRecordGsensorEvent(false);
					break;
				// Not recording: resets the button, hides the label and sets its blink tag back to
				// "0".
				case 4:
					BaseApplication.CAMERA_RECORD_STATE = false;
					switchRecordUIStatus(false);
					//隐藏录像标签
					showRecordLable(false);
					camera_recording_label.setTag("0");
					showRecordGsensorEvent(false);
					break;
				// The thumbnail is requested at 300 by 150 from the saved file. 1.5 s later,
				// message 9 hides it and resets the snapshot icons.
				case 5:

					if(!downUrl.equals("")) {

						//生成缩略图并展示

						Bitmap bitmap = BitmapUtil.bitmapCombine(BitmapUtil.getImageThumbnail(downUrl, 300, 150), 5, 5, -1);

						iv_snap_pictrue_client.setVisibility(View.VISIBLE);
						iv_snap_pictrue_client.setImageBitmap(bitmap);
					}
					mApplication.showToast(getString(R.string.saved_photo_album));

					stopProgressDialog();
					handler.sendEmptyMessageDelayed(9, 1500);

					break;
				case 6:
					//拍照失败
					stopProgressDialog();
					mApplication.showToast(getString(R.string.snap_failure));
					img_full_screen_snap.setImageResource(R.drawable.ic_full_screen_snap_off);
					tv_camera_snap.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_snap_off), null, null);


					break;
				case 7:
					mApplication.showToast(getString(R.string.save_album_failed));
					stopProgressDialog();
					break;
				case 8:
					iv_snap_pictrue_client.setVisibility(View.VISIBLE);
					Bitmap bitmap = (Bitmap) msg.obj;
					iv_snap_pictrue_client.setImageBitmap(bitmap);
					break;
				case 9:
					stopProgressDialog();
					//拍照结束
					iv_snap_pictrue_client.setVisibility(View.GONE);
					img_full_screen_snap.setImageResource(R.drawable.ic_full_screen_snap_off);
					tv_camera_snap.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_snap_off), null, null);

					break;
				// Stores the mic state confirmed by RecordThread and sets the icon and toast from
				// it.
				case 10:
					int recordState = msg.arg1;
					mConfig.setRecordState(recordState);
					stopProgressDialog();
					if (mConfig.getRecordState() == 0) {
						img_camera_mic_switch.setImageResource(R.drawable.camera_mic_off);
						mApplication.showToast(getString(R.string.stop_mic_record));
					} else {
						img_camera_mic_switch.setImageResource(R.drawable.camera_mic_on);
						mApplication.showToast(getString(R.string.start_mic_record));
					}
					Logger.e(TAG, "handler   显示    录音设置  record==" + recordState);

					break;
				case 11:
					stopProgressDialog();
					break;
				// The same blink as message 3, but for recording with a G-sensor event, so the
				// event icon is shown.
				case 12:
					if (camera_recording_label.getTag().equals("0")) {
						//显示录像标签
						showRecordLable(true);
						camera_recording_label.setTag("1");
					} else {
						//隐藏录像标签
						showRecordLable(false);
						camera_recording_label.setTag("0");
					}
					BaseApplication.CAMERA_RECORD_STATE = true;
					switchRecordUIStatus(true);
					showRecordGsensorEvent(true);
					break;
				// Last connection step: marks success, shows the resolution text (resolution 0
				// reads 1080P, any other value 720P) and starts the preview.
				case 23:

					isGetVideoDataSuccess = true;

					//获取设备信息成功
					String cameraPix_Check = mConfig.getVideoResolution() == 0 ? "1080P" : "720P";
					tv_fps.setVisibility(View.VISIBLE);
					tv_fps.setText(cameraPix_Check.concat("@30fps"));
					mPreviewBG.setVisibility(View.GONE);
					if (mConfig.getRecordState() == 0) {
						img_camera_mic_switch.setImageResource(R.drawable.camera_mic_off);
					} else {
						img_camera_mic_switch.setImageResource(R.drawable.camera_mic_on);
					}
					getVideoData();
					stopProgressDialog();
					Logger.e(TAG, "Handler    23  //2.3     获取设备数据成功，可以开始传输视频流");

					break;
				// Clock set: reads the device settings on the cached pool.
				case 20:
					new LinkCameraTask().executeOnExecutor(FULL_TASK_EXECUTOR);
					Logger.e(TAG, "Handler    20  //2.2     同步时间完毕，开始获取设备数据");
					break;
				// Device reachable: restarts the clock sync thread and stops the state poller,
				// whose run has already returned.
				case 21:
					stopSynchronousSystemTimeThread();
					startSynchronousSystemTimeThread();
					stopDeviceStateThread();
					Logger.e(TAG, "Handler    21  //2.1    获取设备状态成功，说明连接正确，开始同步时间");
					break;
				// Runs 2 s after returning from the Wi-Fi picker. It connects only if the
				// connectivity broadcast has marked Wi-Fi as active.
				case 25:
					stopProgressDialog();

					if(isConnectDeviceWifi()) {
						startDeviceStateThread(0);
					}else{
						stopProgressDialog();
						mApplication.showToast(getString(R.string.not_connect_device_wifi));
					}
					Logger.e(TAG, "Handler    25  //wifi不对，去连接后返回回来执行\t");
					break;
				// 99 and 100 mean the stream could not start or broke. 101 also stops the clock
				// sync, and 109 also stops the state poller.
				case 99:
					mApplication.showToast(getString(R.string.connect_unstable));
					Logger.e(TAG, "Handler    99   //三、发送视频流命令，返回null,说明连接断开了。不能开始接收视频流");
					stopProgressDialog();
					break;
				case 100:
					Logger.e(TAG, "Handler    100  //3.   SocketThread 获取视频数据失败");
					mApplication.showToast(getString(R.string.connect_unstable));
					stopProgressDialog();
					break;
				case 101:
					mApplication.showToast(getString(R.string.connect_unstable));
					stopSynchronousSystemTimeThread();
					stopProgressDialog();
					break;
				case 109:
					mApplication.showToast(getString(R.string.wifi_error_or_connect_unstable));
					Logger.e(TAG, "Handler    109  //2.1    获取设备状态失败，连接异常，提示用户");
					stopDeviceStateThread();
					stopProgressDialog();
					break;
			}
		}
	};

	/**
	 * Reflects only whether the active network is Wi-Fi, as set by the connectivity broadcast; the
	 * SSID is not compared.
	 */
	private boolean isConnectDeviceWifi() {

		return isWiFiConnection;
	}
}
