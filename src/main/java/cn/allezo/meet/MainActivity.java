/*
 * Main screen that hosts two switchable fragments, prompts the user to turn on GPS and checks for
 * app updates. All of this happens only after the user has agreed, which is recorded as the
 * "isAgree" flag in the "SAVE" preferences. onCreate asks for location permission, builds the
 * views and fragments, and registers a connectivity receiver ten seconds later. onStart runs two
 * update checks that share the isShowUpdate flag, so a second result reporting a newer version
 * does not open another dialog. Accepting an update downloads the APK behind a progress dialog,
 * with the screen orientation locked, and then installs it. Permission and activity results retry
 * the install from newApkPath.
 */
package cn.allezo.meet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.activity.UpdateActivity;
import cn.allezo.meet.common.VersionInfo;
import cn.allezo.meet.fragment.DeviceFragment;
import cn.allezo.meet.fragment.MediaFragment;
import cn.allezo.meet.service.NetworkCheckService;
import cn.allezo.meet.update.AppBean;
import cn.allezo.meet.update.AppCheckListener;
import cn.allezo.meet.update.Common;
import cn.allezo.meet.update.DownloadListener;
import cn.allezo.meet.update.HttpUtils;
import cn.allezo.meet.update.RequestPermission;
import cn.allezo.meet.utils.DialogCallback;
import cn.allezo.meet.utils.DialogStyle;
import cn.allezo.meet.utils.Logger;
import cn.allezo.meet.utils.NetworkUtil;
import cn.allezo.meet.utils.RechargeTipDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
private final static String TAG = MainActivity.class.getSimpleName();
/**
 * Counts back presses inside the 1.2 second window that onKeyDown opens; a posted runnable resets
 * it to 0.
 */
private  int backKeyCount;
private final String TAG_DeviceFragment = "TAG_DeviceFragment";
private final String TAG_MediaFragment = "TAG_MediaFragment";
/*UI*/
private DeviceFragment deviceFragment;
private MediaFragment mediaFragment;
private RadioGroup radioGroup;
private RadioButton recordBtn;
private View view_divider_line;

/*Data*/
private List<Fragment> fragments = new ArrayList<>(); //存放所有fragment
private FragmentManager fragmentManager;


private NetWorkChangReceiver netWorkChangReceiver;

/**
 * Reset to false on every onStart. The first update callback that finds a newer version sets it,
 * and that callback is the only one that shows a dialog.
 */
private boolean isShowUpdate = false;
private SharedPreferences spf;
private RechargeTipDialog rechargeTipDialog = null;

	/**
	 * Request code for the location permission request; onRequestPermissionsResult matches it.
	 */
	private final int LOCATION = 1;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_main);
	Request();
	spf = getSharedPreferences("SAVE",MODE_PRIVATE);
	// Without agreement, initView and initData never run, so radioGroup, fragmentManager and the
	// fragments stay null. onStart and onResume check for this case.
	if(spf.getBoolean("isAgree", false)){

		// Registration waits ten seconds. The isDestroyed check stops a closed activity from
		// registering a receiver that onDestroy has already failed to unregister.
		new Handler().postDelayed(new  Runnable() {
			@Override
			public void run() {
				if (isDestroyed()) {//十秒内已关闭的页面不再注册
					return;
				}
				registerReceiver();
			}
		}, 10*1000);

		initView();
	    initData();
	}
}



@Override
protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
}

/**
 * Fragments sit at fixed indexes, 0 for the device fragment and 1 for the media fragment, which
 * onCheckedChanged and showFragment rely on. fragmentManager is assigned before the record button
 * is checked because onCheckedChanged uses it.
 */
private void initData() {
	deviceFragment = new DeviceFragment();
	mediaFragment = new MediaFragment();
	fragments.add(0, deviceFragment);
	fragments.add(1, mediaFragment);
	fragmentManager = getSupportFragmentManager();

	recordBtn = findViewById(R.id.recoderRb);
	recordBtn.setChecked(true);
	mappApplication = BaseApplication.getInstance();
	// Each time the application reports a connection, it runs a version check against the version
	// stored as not yet updated. A newer version opens UpdateActivity with the VersionInfo as an
	// extra.
	mappApplication.setNetWorkConnectionListener(new BaseApplication.OnNetWorkConnectionListener() {
		@Override
		public void isNetWorkConnected() {
			mappApplication.VersionUpdateTask(new BaseApplication.OnUpdateCheckListener() {
				@Override
				public void getVersionInfo(VersionInfo versionInfo) {
					startActivity(new Intent(MainActivity.this, UpdateActivity.class).putExtra("versionInfo", versionInfo));
				}
				@Override
				public void isNewestVerison() {}
			}, mappApplication.getUnUpdatVersion());
		}
	});
}

//切竖屏，按钮显示
public void onPortrait() {
	radioGroup.setVisibility(View.VISIBLE);
	view_divider_line.setVisibility(View.VISIBLE);

	Logger.e(TAG,"切竖屏");
}

//切横屏，隐藏按钮
public void onLandscape() {
	radioGroup.setVisibility(View.GONE);
	view_divider_line.setVisibility(View.GONE);
	Logger.e(TAG,"切横屏");
}

/**
 * Must run before initData so the radio group listener is already set when initData checks the
 * record button.
 */
private void initView() {
	radioGroup = findViewById(R.id.radioGroup);
	radioGroup.setOnCheckedChangeListener(this);
	view_divider_line = findViewById(R.id.view_divider_line);

	rechargeTipDialog = new RechargeTipDialog(this);
	rechargeTipDialog.setCallback(new DialogCallback(){
		public void onSure(){
			super.onSure();
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	});

	// When the GPS provider is off, the tip dialog is shown; its confirm callback opens the system
	// location settings.
	boolean enabled = Settings.Secure.isLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER);
	if (!enabled && !rechargeTipDialog.isShowing()) {
		if(rechargeTipDialog != null){
			rechargeTipDialog.show();
		}
	}
}
/**
 * Runtime permissions exist only from API 23. When coarse location is not granted, coarse and fine
 * are requested together, and the answer arrives in onRequestPermissionsResult under LOCATION.
 */
void Request(){
	// 在低于M的版本不做处理
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		int cp = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		if(cp!= PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},LOCATION);
	}
}
/**
 * Creates the receiver once and reuses it, so onDestroy unregisters the same instance that was
 * registered.
 */
private void registerReceiver() {
	IntentFilter myIntentFilter = new IntentFilter();
	myIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	myIntentFilter.setPriority(1000);
	if (netWorkChangReceiver == null) {
		netWorkChangReceiver = new NetWorkChangReceiver();
	}
	registerReceiver(netWorkChangReceiver, myIntentFilter);
}


@Override
protected void onStop() {
	super.onStop();
	Logger.e(TAG, "MainActivity   onStop");
}

@Override
protected void onPause() {
	super.onPause();
	Logger.e(TAG, "MainActivity   onPause");
}

@Override
protected void onStart() {
	super.onStart();
	Logger.e(TAG, "MainActivity   onStart");

	// Update checks run on every start, but only when agreed and connected. The read/write
	// permission request runs whenever agreed, whether or not there is a network.
	if (spf.getBoolean("isAgree", false)) {

		if(NetworkUtil.isNetWorkConnected(this) ) {

			isShowUpdate = false;
			String packageName = BaseApplication.getAppContext().getPackageName();

			// 检测App更新
			HttpUtils.checkAppUpdate(packageName, new AppCheckListener() {
				@Override
				public void onSuccess(final AppBean result) {
					Log.d("Check", "remote app version:" + result.getVersionName());
					// Compares the remote versionCode with the installed one. For example, remote
					// 12 against local 11 shows the dialog, while 11 against 11 does nothing.
					if (result.getVersionCode() > Common.getAppVersionCode(MainActivity.this)) {
						// 在主线程弹出更新对话框
						if (!isShowUpdate) {
							isShowUpdate = true;
							// The callback may not be on the main thread, so the dialog is posted
							// to the UI thread.
							MainActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showUpdateDialog(result.getBuildUpdateDescription(), result.getVersionName(), result.getDownloadURL());
								}
							});
						}
					}
				}

				@Override
				public void onFailed() {
					Log.d("Check", "app check update fail !");
				}
			});

			// 检测App列表中是否有更新
			HttpUtils.checkAppListUpdate(packageName, new AppCheckListener() {
				@Override
				public void onSuccess(final AppBean result) {
					Log.d("Check", "remote app version:" + result.getVersionName());
					// Same rule as the single-app check above. Whichever of the two results first
					// reports a newer version claims isShowUpdate.
					if (result.getVersionCode() > Common.getAppVersionCode(MainActivity.this)) {
						// 在主线程弹出更新对话框
						if (!isShowUpdate) {
							isShowUpdate = true;
							MainActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showUpdateDialog(result.getBuildUpdateDescription(), result.getVersionName(), result.getDownloadURL());
								}
							});
						}
					}
				}

				@Override
				public void onFailed() {
					Log.d("Check", "app check update fail !");
				}
			});
		}
		// 读写权限申请
		RequestPermission.requestReadAndWrite(this);
	}

}

@Override
protected void onResume() {
	super.onResume();
	if (radioGroup != null) {//未同意时initView未执行
		radioGroup.setBackgroundColor(getResources().getColor(R.color.black));
	}
	Logger.e(TAG, "MainActivity   onResume");
}

/**
 * carRb shows the media fragment at index 1 and recoderRb shows the device fragment at index 0.
 * Each branch first looks the fragment up by tag to reuse the instance the manager already holds.
 * If none is found, it replaces that list slot with a new instance so the indexes stay fixed.
 */
@Override
public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
		switch (checkId) {
			case R.id.carRb:
				deviceFragment = (DeviceFragment) fragmentManager.findFragmentByTag(TAG_DeviceFragment);
				if (deviceFragment == null) {
					fragments.remove(0);
					deviceFragment = new DeviceFragment();
					fragments.add(0, deviceFragment);
				}
				// While video data is being fetched, switching away needs confirmation. OK closes
				// the preview thread and then shows the media fragment. Cancel checks the record
				// button again, which re-enters this method through recoderRb and shows the device
				// fragment.
				if (DeviceFragment.isGetVideoDataSuccess) {
					//正在获取视频数据，切换前先确认断开设备
					showCustomDialgo(this, getString(R.string.prompt),
							getString(R.string.disconnect_device),
							getString(R.string.alert_dialog_ok),
							getString(R.string.alert_dialog_cancel), new BaseApplication.MessageCallBack() {
								@Override
								public void onMessageCallBackOK() {
									deviceFragment.closePrewThread();
									mediaFragment = (MediaFragment) fragmentManager.findFragmentByTag(TAG_MediaFragment);
									if (mediaFragment == null) {
										fragments.remove(1);
										mediaFragment = new MediaFragment();
										fragments.add(1, mediaFragment);
									}
									showFragment(mediaFragment, TAG_MediaFragment, 1);
								}

								@Override
								public void onMessageCallBackNO() {
									recordBtn.setChecked(true);
								}
							});
				} else {
					//直接切换到媒体页面
					mediaFragment = (MediaFragment) fragmentManager.findFragmentByTag(TAG_MediaFragment);
					if (mediaFragment == null) {
						fragments.remove(1);
						mediaFragment = new MediaFragment();
						fragments.add(1, mediaFragment);
					}
					showFragment(mediaFragment, TAG_MediaFragment, 1);
				}
				break;

			case R.id.recoderRb:
				deviceFragment = (DeviceFragment) fragmentManager.findFragmentByTag(TAG_DeviceFragment);
				if (deviceFragment == null) {
					fragments.remove(0);
					deviceFragment = new DeviceFragment();
					fragments.add(0, deviceFragment);
				}
				showFragment(deviceFragment, TAG_DeviceFragment, 0);
				break;
		}
}
/**
 * Inflates dialog_confirm and fills in the title, message and button texts. Each button calls its
 * callback, when one is given, and then dismisses the dialog.
 */
private void showCustomDialgo(Context mcontext, String title, String message, String yesTxt, String noTxt, final BaseApplication.MessageCallBack messageCallBack) {
		View view = ((Activity)mcontext).getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		final DialogStyle mDialogStyle = new DialogStyle(mcontext, 0, 0, view, R.style.dialog);
		LinearLayout llText = (LinearLayout) mDialogStyle.findViewById(R.id.ll_text);
		llText.setBackground(getResources().getDrawable(R.drawable.dialog_radius_tx_light));
		TextView tvTitle = (TextView) mDialogStyle.findViewById(R.id.tv_title);
		TextView tvMessage = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		TextView confirm = (TextView) mDialogStyle.findViewById(R.id.confirm);
		TextView cancle = (TextView) mDialogStyle.findViewById(R.id.cancle);

		tvTitle.setText(title);
		tvMessage.setText(message);
		confirm.setText(yesTxt);
		cancle.setText(noTxt);

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (messageCallBack != null) {
					messageCallBack.onMessageCallBackOK();
				}
				mDialogStyle.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (messageCallBack != null) {
					messageCallBack.onMessageCallBackNO();
				}
				mDialogStyle.dismiss();
			}
		});
		mDialogStyle.show();
}


/**
 * Starts from the index list [0, 1] and removes the shown index, leaving the one to hide. For
 * example, showIndex 1 leaves [0], so fragments[0] is hidden. remove(int) removes by position,
 * which here equals the value. The first showing adds the fragment with its tag so later
 * findFragmentByTag calls find it.
 */
private void showFragment(Fragment fragment, String showTag, int showIndex) {
//移除要显示的界面，剩下的都是要隐藏的界面
	List<Integer> hideIndexList = new ArrayList<>();
	hideIndexList.add(0, 0);
	hideIndexList.add(1, 1);
	hideIndexList.remove(showIndex);
	if (!fragment.isAdded()) { // 如果当前fragment未被添加，则添加到Fragment负责的堆栈
		fragmentManager.beginTransaction().hide(fragments.get(hideIndexList.get(0))).add(R.id.container, fragment, showTag).commit();
	} else {
		fragmentManager.beginTransaction().hide(fragments.get(hideIndexList.get(0))).show(fragment).commit();
	}
}


protected void onDestroy() {
	super.onDestroy();
	// The receiver is registered only after the ten second delay and only when agreed, so
	// unregistering throws if the activity closes earlier. The exception is caught and logged.
	try{
		unregisterReceiver(netWorkChangReceiver);
	}catch (Exception e){
		Logger.e(TAG,"<<<==unregisterReceiver failure==>>>");
	}

	Logger.e(TAG, "MainActivity   onDestroy");

	if(rechargeTipDialog !=null){
		if(rechargeTipDialog.isShowing()){
			rechargeTipDialog.dismiss();
		}
	}
}

/**
 * The first back press shows a toast and arms a 1200 ms reset, and a second press inside that
 * window finishes the activity. For example, presses at 0 ms and 800 ms exit, while presses at 0
 * ms and 1500 ms show the toast twice. Back is always consumed.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
		backKeyCount++;
		if (backKeyCount == 1) {
			showToast(getResources().getString(R.string.once_again_exit));
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					backKeyCount = 0;
					cancleToast();
				}
			}, 1200);
		} else {
			finish();
		}
		return true;
	} else {
		return super.onKeyDown(keyCode, event);
	}
}

/**
 * Static, so it keeps no reference to the activity. On each connectivity broadcast it sets the
 * connection flag to 0 and starts NetworkCheckService.
 */
static class NetWorkChangReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG, "<<<==网络状态改变==>>>");
		NetworkUtil.setConnFlag(0);
		context.startService(new Intent(context, NetworkCheckService.class));
	}
}

// 弹出更新dialog
Dialog dialogUpdate = null;
/**
 * Dismisses any earlier update dialog before building a new one. Cancelable is false, so only the
 * two buttons close it. Download saves the APK under a fixed file name in Common.getLocalDir().
 */
private void showUpdateDialog(String description, String versionName, final String url) {
	if(dialogUpdate!=null){
		dialogUpdate.dismiss();
		dialogUpdate = null;
	}
	dialogUpdate = new AlertDialog.Builder(this)
			.setTitle("检测到新版本" + versionName)
			.setMessage(description)
			.setCancelable(false)
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			})
			.setPositiveButton("下载", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					downloadAPP(url, Common.getLocalDir().getAbsolutePath() + "/" + "HiHZ.apk");
				}
			})
			.create();
	dialogUpdate.show();
}

ProgressDialog progressDialog;
/**
 * Replaces a progress dialog that is still showing. The orientation lock set here is returned to
 * SCREEN_ORIENTATION_USER on success, on failure and on cancel.
 */
private void downloadAPP(String packageUrl, final String localPath) {
	if (progressDialog != null && progressDialog.isShowing()) {
		progressDialog.dismiss();
		progressDialog = null;
	}
	progressDialog = new ProgressDialog(this);
	progressDialog.setTitle("提示");
	progressDialog.setMessage("正在下载\n请等待...");
	progressDialog.setCancelable(false);
	progressDialog.setProgress(0);
	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

	//下载期间锁定当前屏幕方向
	MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

	//下载APP
	Call call = HttpUtils.download(packageUrl, localPath, new DownloadListener() {
		@Override
		public void onSuccess(final String newAPKPath) {
			Log.d(TAG, " download app success:" + newAPKPath);
			//下载成功
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stored so that the permission and settings results can retry the install
					// after the first attempt.
					newApkPath = newAPKPath;
					Common.installApk(newApkPath);
					MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			});
		}

		@Override
		public void onProgress(long current, long all) {
			// Scales both values by 1024 up to twice, based on the total. For example, a total of
			// 5,242,880 bytes with 1,048,576 received becomes 5120 and 1024 KB, then 5 and 1 MB,
			// shown as "1/5 MB".
			long currentUnit = current;
			long allUnit = all;
			String unit = "Bytes";
			if (allUnit > 1024) {   //KB
				allUnit = allUnit / 1024;
				currentUnit = currentUnit / 1024;
				unit = "KB";
			}
			if (allUnit > 1024) {  //M
				allUnit = allUnit / 1024;
				currentUnit = currentUnit / 1024;
				unit = "MB";
			}
			progressDialog.setMax((int) allUnit);
			progressDialog.setProgress((int) currentUnit);
			progressDialog.setProgressNumberFormat("%1d/%2d " + unit);
		}

		@Override
		public void onFailed() {
			Log.e(TAG, "download app failed !");
			// 下载失败
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					if (progressDialog != null && progressDialog.isShowing()) {
						// On failure the dialog stays open with a failure message, so the user
						// closes it with the cancel button.
						progressDialog.setMessage("下载失败");
					}
				}
			});
		}
	});
	// The button is set after the download starts so it can cancel the returned Call; it also
	// restores the orientation before dismissing.
	progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (call != null) {
				call.cancel();
			}
			MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			dialog.dismiss();
		}
	});
	progressDialog.show();
}


/**
 * Request codes handled in onRequestPermissionsResult and onActivityResult below.
 */
private final static int READ_AND_WRITE_REQUEST_CODE = 10003;
private final static int INSTALL_REQUEST_CODE = 10000;
private final static int INSTALL_UNKNOWN_SOURCE_REQUEST_CODE = 10001;
/**
 * Path of the downloaded APK, set on download success and read by every install retry.
 */
String newApkPath;

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
 // If install permission is granted, it installs right away. Otherwise it opens the
 // unknown-sources settings, and onActivityResult retries the install when the user returns.
 if (requestCode == INSTALL_REQUEST_CODE) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Common.installApk(newApkPath);
		} else {
			Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
			startActivityForResult(intent, INSTALL_UNKNOWN_SOURCE_REQUEST_CODE);
		}
	} else if (requestCode == READ_AND_WRITE_REQUEST_CODE) {
		if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, " GRANT READ_AND_WRITE_REQUEST_CODE FAIL ! ");
		}
	}
	else if (requestCode == LOCATION) {
		// The location result is only logged; nothing else in this activity depends on it.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, " GRANT READ_AND_WRITE_REQUEST_CODE SUCCESS ! ");
		} else {
			Log.e(TAG, " GRANT READ_AND_WRITE_REQUEST_CODE FAIL ! ");
		}
	}

}

@Override
protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// The install is retried whatever resultCode the settings screen returns.
	if (requestCode == INSTALL_UNKNOWN_SOURCE_REQUEST_CODE) {
		Common.installApk(newApkPath);
	}
}

}
