/*
 * Acts as the process-wide application object. onCreate installs the crash handler and leak
 * watcher, stores the static instance and opens two preference stores. Only when the stored
 * "isAgree" flag is true does it start MobSDK and create the AVAPIs handle. Other code reaches it
 * through getInstance or getAppContext and uses it as a shared holder for device state, file
 * lists, caches and the open activities. It also offers helpers for toasts, dialogs and the folder
 * tree under SDCARDPATH. VersionUpdateTask and login make network calls on new threads and report
 * back through OnUpdateCheckListener or a Handler.
 */
package cn.allezo.meet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.album.entity.FileEntity;
import cn.allezo.meet.album.entity.FileInfoEntity;
import cn.allezo.meet.common.VersionInfo;
import cn.allezo.meet.device.entity.GridItem;
import cn.allezo.meet.utils.CrashHandler;
import cn.allezo.meet.utils.DialogStyle;
import cn.allezo.meet.utils.Logger;
import cn.allezo.meet.utils.NetworkUtil;
import cn.allezo.meet.utils.loader.ImageLoader;
import cn.allezo.meet.webservice.WebServiceClient;

import com.google.gson.Gson;
import com.mob.MobSDK;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BaseApplication extends Application {

	/**
	 * Set in onCreate and used by showToast, getLoader, getVersion and the "Version" preference
	 * helpers, so those need onCreate to have run first.
	 */
	private Context applicationContext;

	private String devIp;

	private AVAPIs mAvapIs;
	private static BaseApplication instance;// 单例模式的实例
	public  boolean isLogin;
	private Toast toast;
	private TextView tv;
	/**
	 * The "save" store holds phone number, password and nickname; it is a different file from spf
	 * ("SAVE"), which only supplies the isAgree flag read at startup.
	 */
	private SharedPreferences sp;
	private String phoneNum;
	// 开启定好服务
	public static boolean STARTSERVICE;
	private boolean isDownLoad;
	// 记录程序是否录像
	public static boolean CAMERA_RECORD_STATE;
	public static boolean CAMERA_CDCARD_STATE;
	public static boolean CLOSE_FILE;
	private Drawable appreciate_dra;
	private Drawable appreciateByme_dra;
	private OnNetWorkConnectionListener connectionListener;
	long lastClick;
	private ImageLoader imageLoader;
	private int currentIndex;
	/**
	 * These three maps are in-memory only and are emptied together by clearCach.
	 */
	private HashMap<String, String[]> appreciateHashMap = new HashMap<>();
	private HashMap<String, String> lookHashMap = new HashMap<>();
	private HashMap<String, String> publishHashMap = new HashMap<>();
	public boolean isDownLoading = false;
	public boolean isFristNotWifiNotiy = true;
	public final String IMAGE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/allezo/";
	/**
	 * Sent by login when all three attempts return null; a successful login uses message code 1
	 * instead.
	 */
	public static final int FLAG_CONNECT_FAILURE = 4;
	public static final int FLAG_FAILURE = 0;
	private RefWatcher refWatcher;

	private Bitmap bitmap;

	private int VideoType;



	private FileInfoEntity mFileInfoEntity;

    private SharedPreferences spf;

    @Override
	public void onCreate() {
		super.onCreate();
        // Read before the analyzer-process check so the consent flag is available; the crash
        // handler is likewise installed in every process, including the leak analyzer one.
        spf = getSharedPreferences("SAVE", MODE_PRIVATE);
        CrashHandler. getInstance().init(getApplicationContext());
        // In the LeakCanary analyzer process setup stops here, so instance, sp, refWatcher and the
        // AVAPIs handle stay unset in that process.
        if (LeakCanary.isInAnalyzerProcess(this)) {

			return;

		}

		refWatcher = LeakCanary.install(this);

		instance = this;

		applicationContext = this;



        sp = getSharedPreferences("save", Context.MODE_PRIVATE);
        // Without stored consent neither the SDK nor the AVAPIs handle is created, and getAvapIs
        // returns null until setAvApIs is called elsewhere.
        if (spf.getBoolean("isAgree",false)){
            MobSDK.init(this);
            mAvapIs = AVAPIs.IOCTL_Initialize();
            setAvApIs(mAvapIs);
        }

	}


	/**
	 * Reads the watcher through the application context, so any Context of this app works; it is
	 * null in the analyzer process because onCreate returned before install.
	 */
	public static RefWatcher getRefWatcher(Context context) {
		BaseApplication application = (BaseApplication) context.getApplicationContext();
		return application.refWatcher;
	}

	public boolean getIsDownLoad(){
		return isDownLoad;
	}

	public void setIsDownLoad(boolean isDownLoad){
		this.isDownLoad = isDownLoad;
	}

	public void setFileList(List<FileEntity> file) {
		this. mEntity = file;
	}

	public List<FileEntity> getFileList() {
		// Created lazily so callers get an empty list rather than null; after setFileList(null)
		// the next call starts a fresh empty list.
		if (mEntity == null) {
			mEntity = new ArrayList<FileEntity>();
		}

		return mEntity;
	}

	/**
	 * 获取当前应用程序的实例
	 *
	 * @return application
	 */
	public static BaseApplication getInstance() {
		// Once onCreate has run, instance already holds the live application object and is
		// returned as is.
		if (instance == null) {
			instance = new BaseApplication();
		}
		return instance;
	}

	public void setAvApIs(AVAPIs avApIs) {
		mAvapIs = avApIs;
	}

	public AVAPIs getAvapIs() {
		return mAvapIs;
	}

	public void setDevIp(String ip) {
		devIp = ip;
	}

	public String getDevIp() {
		return devIp;
	}

	/**
	 * 显示吐司
	 *
	 * @param msg
	 */
	public void showToast(String msg) {
		// The toast and its text view are built once and reused, so later calls only swap the text
		// and re-show the same toast.
		if (toast == null || tv == null) {
			// 加载布局文件
			View view = LayoutInflater.from(applicationContext).inflate(
					R.layout.toast, null);
			tv = (TextView) view.findViewById(R.id.TextViewInfo);
			toast = new Toast(applicationContext);
			toast.setView(view);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		tv.setText(msg);
		toast.show();
	}

	/**
	 * 取消显示吐司
	 */
	public void cancleToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * The context is cast to Activity to get its inflater, so a non-Activity context fails here.
	 * Each button calls its callback method, if a callback was given, and then dismisses the
	 * dialog.
	 */
	public void ShowMessageDialog(Context context, String title,
                                  String message, String okhint, String cancelhint, final MessageCallBack messageCallBack) {
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.dialog_confirm, null);
		final DialogStyle mDialogStyle = new DialogStyle(context, 0, 0, view,
				R.style.dialog);
		TextView tv_title = (TextView) mDialogStyle
				.findViewById(R.id.tv_title);
		TextView tv_message = (TextView) mDialogStyle
				.findViewById(R.id.tv_message);
		TextView confirm = (TextView) mDialogStyle
				.findViewById(R.id.confirm);
		TextView cancle = (TextView) mDialogStyle
				.findViewById(R.id.cancle);

		tv_title.setText(title);
		tv_message.setText(message);
		confirm.setText(okhint);
		cancle.setText(cancelhint);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (messageCallBack != null) {
					messageCallBack.onMessageCallBackOK();
				}
				mDialogStyle.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (messageCallBack != null) {
					messageCallBack.onMessageCallBackNO();
				}
				mDialogStyle.dismiss();
			}
		});
		mDialogStyle.show();
	}

    /**
     * Single-button variant: only onMessageCallBackOK is ever called, then the dialog is
     * dismissed.
     */
    public void ShowPromptDialog(Context context, String message,
                                 String okhint, final MessageCallBack messageCallBack) {
        // 加载认证通过提示布局
        View view = ((Activity) context).getLayoutInflater().inflate(
                R.layout.dialog_prompt, null);
        final DialogStyle mdialogstyle = new DialogStyle(context,
                0, 0, view, R.style.dialog);
        TextView info = (TextView) mdialogstyle
                .findViewById(R.id.tv_message);
        TextView ok = (TextView) mdialogstyle.findViewById(R.id.tv_dialog_ok);
        info.setText(message);
        ok.setText(okhint);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (messageCallBack != null) {
                    messageCallBack.onMessageCallBackOK();
                }
                mdialogstyle.dismiss();
            }
        });
        mdialogstyle.show();
    }

	/**
	 * 显示存储卡信息
	 */
	public void ShowCardInfoDialog(Context context, String total,
                                   String free, String write, String lifetime) {
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.sdcard_info, null);
		// The text views are filled through the inflated view, which is the same view handed to
		// the dialog.
		DialogStyle style = new DialogStyle(context, 0, 0, view,
				R.style.dialog);
		((TextView) view.findViewById(R.id.sdcard_total)).setText(total);
		((TextView) view.findViewById(R.id.sdcard_free)).setText(free);
		((TextView) view.findViewById(R.id.sdcard_write)).setText(write);
		((TextView) view.findViewById(R.id.sdcard_lifttime)).setText(lifetime);
		style.show();
	}

	public String getPhoneNum() {
		// The cached field is used when non-empty; otherwise the value is re-read from
		// preferences, which yields "" if nothing was ever saved.
		if (phoneNum == null || phoneNum.equals("")) {
			phoneNum = sp.getString("phoneNum", "");
		}
		return phoneNum;
	}

	/**
	 * Mutable statics shared by the whole process; any class may overwrite them.
	 */
	public static String DEVICE_ID ="Demo";
	public static String WIFISSID ="";


	/**
	 * The folder getters below append the same subfolder names that CheckExternalStorage creates.
	 */
	public static final String SDCARDPATH = Environment.getExternalStorageDirectory().toString()+"/samdv";

	public String getDownLoadDir() {
		return SDCARDPATH + "/DownLoad";
	}
	public String getVidDir() {
		return SDCARDPATH + "/VID";
	}
	public String getLockDir() {
		return SDCARDPATH + "/Lock";
	}
	public String getPicDir() {
		return SDCARDPATH + "/PIC";
	}
	public String getVidCacheDir() {
		return SDCARDPATH + "/Cache";
	}
	public String getShareDir() {
		return SDCARDPATH + "/Share";
	}
	public String gettThumbnailDir() {
		return SDCARDPATH + "/Thumbnail";
	}

	/**
	 * An empty path gives false without touching the file system; any other path gives
	 * File.exists.
	 */
	private Boolean checkFilePathExists(String path) {
		if (!path.equals("") || path.length()!= 0) {
			File file = new File(path);
			return file.exists();
		}
		return false;
	}

	/**
	 * The root is created first because File.mkdir makes only the last path segment, so the
	 * subfolders would fail without it.
	 */
	public void CreateDevFilePath() {
		if (!checkFilePathExists(SDCARDPATH)) {
			createFilePath(SDCARDPATH);
		}
		CheckExternalStorage();
	}

	/**
	 * 检查文件目录
	 */
	private void CheckExternalStorage() {
		// 图片目录
		String filepath =SDCARDPATH+"/PIC";
		if (!checkFilePathExists(filepath)) createFilePath(filepath);
		// 视频目录
		filepath =SDCARDPATH + "/VID";
		if (!checkFilePathExists(filepath)) createFilePath(filepath);
		// 缓存目录
		filepath = SDCARDPATH +"/Cache";
		if (!checkFilePathExists(filepath)) createFilePath(filepath);
		// 分享目录
		filepath = SDCARDPATH + "/Share";
		if (!checkFilePathExists(filepath)) createFilePath(filepath);
		// 下载目录
		filepath = SDCARDPATH + "/DownLoad";
		if (!checkFilePathExists(filepath)) createFilePath(filepath);
		// 文件缩略图
		filepath = SDCARDPATH + "/Thumbnail";
		if (!checkFilePathExists(filepath)) createFilePath(filepath);
		// 锁定文件目录
		filepath = SDCARDPATH + "/Lock";
		if (!checkFilePathExists(filepath)) createFilePath(filepath);
	}

	/**
	 * Returns mkdir's result, which is false when the folder already exists or its parent is
	 * missing.
	 */
	private Boolean createFilePath(String path) {
		if (!path.equals("") || path.length()!=0) {
			File file = new File(path);
			return file.mkdir();
		}
		return false;
	}

	public FileInfoEntity getFileInfoEntity(){
		return mFileInfoEntity;
	}

	public void setFileInfoEntity(FileInfoEntity entity){
		this.mFileInfoEntity = entity;
	}

	public void setVideoType(int videoType){
		this.VideoType =videoType;
	}

	public int getVideoType(){
		return VideoType;
	}

	public List<GridItem> getGridItems(){
		return  mItems;
	}

	public void setGridItems(List<GridItem> items){
		this.mItems = items;
	}

	private List<GridItem> mItems;

	/**
	 * Stays null until setParameter is called, so getParameter can return null.
	 */
	private HashMap<Integer, Boolean> mHashMap= null;

	private List<FileEntity> mEntity;

	/**
	 * TYPE_CODE and CLIENT_ID are sent with every version query; a reply equal to NEWEST_VERSION
	 * means the app is already current.
	 */
	private final String TYPE_CODE ="APP_FLAG";
	private final String CLIENT_ID ="WIFICAR-MEET";
	private final String NEWEST_VERSION ="0";
	private final String TAG = BaseApplication.class.getSimpleName();
	/**
	 * 获取机器参数
	 * @return
	 */
	public HashMap<Integer, Boolean> getParameter(){
		return mHashMap;
	}

	/**
	 * 设置机器参数
	 */
	public void setParameter(HashMap<Integer, Boolean> hashMap){
		mHashMap = hashMap;
	}


	/**
	 * Returns File.listFiles directly, which is null when the path is not a readable directory.
	 */
	public File[] getFileList(String path){
		File file =new File(path);
		return  file.listFiles();
	}

	/**
	 * 设置网络连接监听
	 */
	public void setNetWorkConnectionListener(OnNetWorkConnectionListener listener){
		this.connectionListener = listener;
	}

	public OnNetWorkConnectionListener getNetWorkConnectionListener(){

		return this.connectionListener;
	}

	/**
	 * 验证网络
	 */
	public interface OnNetWorkConnectionListener{
		void isNetWorkConnected();
	}

	public ImageLoader getLoader() {
		// Built on first use from the application context and shared afterwards.
		if (imageLoader == null) {
			imageLoader = ImageLoader.build(applicationContext);
		}
		return imageLoader;
	}

	public void removeCach() {
		// The image key joins the phone number twice with an underscore; removing it lets the
		// loader fetch the image again.
		String uri = "http://203.0.113.10:8080/synfirst/images/" + getPhoneNum()
				+ "_" + getPhoneNum() + ".jpg";
		getLoader().removeCach(uri);
	}


	public void setBitmap(Bitmap bitmap){
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap(){
		return this.bitmap;
	}

	/**
	 * Does nothing unless NetworkUtil.getConnFlag() returns 2. The query runs on a new thread, so
	 * listener methods are called off the UI thread and must post any view changes.
	 */
	public void VersionUpdateTask(final OnUpdateCheckListener updateCheckListener,final String unUpdateVersion ){
		Logger.d(TAG, "<<<==VersionUpdateTask==>>>");
		if(NetworkUtil.getConnFlag()!=2){
			Logger.d(TAG, "<<<==网络未连接==>>>");
			return;
		}
		new Thread(){
			public void run() {
				String version = getVersion();
				String result = new WebServiceClient().findVersion(TYPE_CODE, CLIENT_ID, version );
				// A null reply is only logged, so the listener hears nothing in that case.
				if (result == null) {
					Logger.d(TAG, "<<<==检查版本升级 result返回null==>>>");
					return;
				}else if (result.equals(NEWEST_VERSION)) {
					//已经是最新版本
					if(updateCheckListener!=null){
						updateCheckListener.isNewestVerison();
					}
					return;
				}else{
					Gson gson = new Gson();
					// Any other reply is parsed as VersionInfo JSON.
					VersionInfo versionInfo = gson.fromJson(result, VersionInfo.class);
					//当前版本为不提示更新的版本
					if(unUpdateVersion!=null&&unUpdateVersion.equals(versionInfo.getVersion())){
						Logger.d(TAG, "<<<==当前为不提示更新版本==>>>");
						return;
					}
                    if(updateCheckListener!=null){
                    	updateCheckListener.getVersionInfo(versionInfo);
                    }
					}
				}
		}.start();
	}

	/**
	 * 保存不更新版本，此版本不再显示为更新版本
	 * @param unUpdateVersion
	 */
	public void saveUnUpdatVersion(String unUpdateVersion){
		// commit writes synchronously, so getUnUpdatVersion sees the value right away; it returns
		// "" when nothing was saved.
		SharedPreferences sp = applicationContext.getSharedPreferences("Version",0);
		sp.edit().putString("UnUpdatVersion", unUpdateVersion).commit();
	}

	/**
	 * 获取不更新版本
	 * @return
	 */
	public String getUnUpdatVersion(){
		SharedPreferences sp = applicationContext.getSharedPreferences("Version",0);
		return sp.getString("UnUpdatVersion", "");
	}

	/**
	 * 获取版本号
	 *
	 * @return 当前应用的版本号
	 */
	public String getVersion() {
		// The resource string is the fallback returned when the package lookup throws.
		String version =applicationContext.getResources().getString(R.string.Version_number_is_wrong);
		try {
			PackageManager manager = applicationContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(applicationContext.getPackageName(), 0);
			version = info.versionName;
			Logger.d(TAG, "version"+version);
			return version;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return version;
		}

	}

	public interface MessageCallBack{

		void onMessageCallBackOK();
		void onMessageCallBackNO();
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
		sp.edit().putString("phoneNum", phoneNum).commit();
	}

	public void setPassword(String password) {
		sp.edit().putString("pwd", password).commit();
	}

	public String getPassword() {
		return sp.getString("pwd", "");
	}

	public void setNickName(String nickName) {
		sp.edit().putString("nickName", nickName).commit();
	}

	public String getNickName() {
		return sp.getString("nickName", "");
	}

	public void login(final String phoneNum, final String pwd,
			final Handler handler)  {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = null;
				int count = 0;
				// Tries up to three times while the reply is null. For example, replies null,
				// null, "42" end with count 3 and send message 1 with obj 42L. Three nulls send
				// FLAG_CONNECT_FAILURE (4).
				while (result == null && count < 3) {

					result = new WebServiceClient().login(phoneNum, pwd, null);
					count++;
				}
				if (result == null) {
					handler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
				} else {
					Message msg = handler.obtainMessage(1);
					// A non-null reply is parsed as a long; the handler then receives it on its
					// own thread.
					msg.obj = Long.parseLong(result);
					handler.sendMessage(msg);

				}

			}
		}).start();
	}



	// 加入直播缓存
	public void setAppreciateCach(String key, String[] value) {
		appreciateHashMap.put(key, value);
	}

	// 获取直播缓存
	public HashMap<String, String[]> getAppreciateCach() {
		return appreciateHashMap;
	}

	public void setLookCach(String key, String value) {
		lookHashMap.put(key, value);
	}

	public String getLookCach(String key) {
		// Missing keys give "" rather than null, and getPublichCach behaves the same way.
		if (lookHashMap.containsKey(key)) {
			return lookHashMap.get(key);
		}
		return "";
	}

	// 加入直播缓存
	public void setPublichCach(String key, String value) {
		publishHashMap.put(key, value);
	}

	// 获取直播缓存
	public String getPublichCach(String key) {
		if (publishHashMap.containsKey(key)) {
			return publishHashMap.get(key);
		}
		return "";
	}

	// 用户退出系统需要 清空缓存
	public void clearCach() {
		// Clears all three caches in one call.
		lookHashMap.clear();
		publishHashMap.clear();
		appreciateHashMap.clear();
	}




	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}
	private String sortOrder;
	// 列表展示 Activity的 堆栈列表
	private List<Activity> activityList = new LinkedList<>();

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {

		this.sortOrder = sortOrder;

	}

	/**
	 * Activity添加方法
	 * @param activity
	 */
	public void addDestoryActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 一键杀死所有Activity
	 */
	public void destoryActivity() {

		for (Activity destory_activity : activityList) {

			destory_activity.finish();

		}
		activityList.clear();
	}

	/**
	 * 验证检测新版本的结果接口回调
	 */
	public interface OnUpdateCheckListener {

		void getVersionInfo(VersionInfo versionInfo);

		void isNewestVerison();
	}

	public static Context getAppContext() {
		// Returns the stored instance, which is null before onCreate has run.
		return instance;
	}
}
