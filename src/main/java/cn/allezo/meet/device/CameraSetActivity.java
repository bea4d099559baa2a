/*
 * Presents the camera settings screen as a sectioned list and turns row taps and switch toggles
 * into control commands sent to the device through the shared AVAPIs instance. A tap either opens
 * SetCommonActivity with a title, the row position and option labels, shows a dialog built from
 * DVConfig values, or starts a worker thread. Each worker thread shows the progress dialog when it
 * is constructed, sends one command, waits, reads the reply for the same command type and posts a
 * message code to mHandler. The handler runs on the main thread, where it stores switch states in
 * DVConfig, redraws the list, closes the dialog and shows a toast, using code 99 for every
 * failure.
 */
package cn.allezo.meet.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.BaseApplication.MessageCallBack;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.device.adapter.CameraSetAdapter;
import cn.allezo.meet.device.adapter.CameraSetAdapter.CommandListener;
import cn.allezo.meet.device.data.DVConfig;
import cn.allezo.meet.device.util.SnapProgressDialog;
import cn.allezo.meet.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementing CommandListener lets the adapter's switch rows report toggles back through
 * OnCommand.
 */
public class CameraSetActivity extends BaseActivity implements
		CommandListener {

	private static final String TAG = CameraSetActivity.class.getSimpleName();
	private ListView mListView;
	private SnapProgressDialog mProgressDialog;
	private CameraSetAdapter mAdapter;
	/**
	 * onCreate adds one separator row per entry, so the order of these titles fixes the list
	 * positions used by both the click switch and the command switch.
	 */
	private String mSectionTitles[] = { "录像和录音", "设备的设置" };
	/**
	 * Taken from the application singleton; every worker thread sends and receives through it with
	 * 0 as the first argument.
	 */
	private AVAPIs mAvapIs;
	/**
	 * Holds device values shown in dialogs; the handler writes switch states into it only after
	 * the device confirms a command.
	 */
	private DVConfig mConfig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_set);
		initView();

		mAvapIs = BaseApplication.getInstance().getAvapIs();
		
		// The adapter gets this activity as context, and setCommandListener below routes its
		// switch toggles to OnCommand.
		mAdapter = new CameraSetAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new SetListOnItemClick());
		mAdapter.setCommandListener(this);
		// adapter要给予数据（section为标题，item为内容）
		for (int i = 0, k = mSectionTitles.length; i < k; i++) {
			mAdapter.addSeparatorItem(mSectionTitles[i]);
			if (i == 0) {
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
			} else if (i == 1) {
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
			}
		}
		mConfig = new DVConfig(this);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.lv_camera_set);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.set_title));
		ImageView back = (ImageView) findViewById(R.id.back);
		// The back arrow closes the screen without sending anything, like the hardware back key in
		// onKeyDown.
		back.setOnClickListener(new BackOnClick());
	}

	private class BackOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * 设置列表点击事件
	 */
	private class SetListOnItemClick implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The int passed to openSetCommon equals the row position, so SetCommonActivity
			// receives the same number used here. Positions without a case, such as the separators
			// at 0 and 5 and the switch rows handled in OnCommand, do nothing on tap.
			switch (position) {
			// 视频分辨率
			case 1:
				String title = getString(R.string.video_resolution);
				String[] data = new String[] { getString(R.string.resolution1080p),
						getString(R.string.resolution720p) };
				openSetCommon(title, 1, data);
				break;
			// 视频分割
			case 2:
				String title1 = getString(R.string.video_segmentation);
				String[] data1 = new String[] { getString(R.string.one_min),
						getString(R.string.three_min),
						getString(R.string.five_min) };
				openSetCommon(title1, 2, data1);
				break;
			// 工频
			case 7:
				String title2 = getString(R.string.power_frequency);
				String[] data2 = new String[] { getString(R.string.frequency_50),
						getString(R.string.frequency_60) };
				openSetCommon(title2, 7, data2);
				break;
			// WiFi的用户名和密码
			case 6:
				//更改wifi名字和密码
				Intent intent = new Intent(CameraSetActivity.this,
						WiFiManageActivity.class);
				startActivity(intent);
				// This screen closes after launching the WiFi screen, so it is not left underneath
				// it.
				finish();
				break;
			case 9:
				// A reported space above 128 opens the detailed dialog with free space, write
				// count and life percentage; for example 200 shows as "200 MB". Anything else
				// shows only the space value with a GB suffix.
				if (mConfig.getSDCardSpace() > 128) {
					ShowCardInfoDialog(CameraSetActivity.this, mConfig.getSDCardSpace()
							+ " MB", mConfig.getSDCardFree()
							+ " MB", mConfig.getSDCardWrite()
							+ " 次", mConfig.getSDCardLifeTime()
							+ " %");
				} 
				else {
					ShowPromptDialog(CameraSetActivity.this, mConfig.getSDCardSpace()
							+ " GB", getString(R.string.ok), null);
				}
				
				break;
			// 重力感应
			case 10:
				String title3 = getString(R.string.gsensor);
				String[] data3 = new String[] { getString(R.string.close),
						getString(R.string.high),
						getString(R.string.middle),
						getString(R.string.low) };
				openSetCommon(title3, 10, data3);
				break;
			case 11://格式化SD卡
				// Formatting starts only from the OK callback, and the cancel callback is empty,
				// so nothing is sent unless the user confirms.
				ShowMessageDialog(CameraSetActivity.this, getString(R.string.mine_prompt), 
						getString(R.string.formatting_sdcard), getString(R.string.ok), 
						getString(R.string.cancel), new MessageCallBack() {
					@Override
					public void onMessageCallBackOK() {
						new FormatTFCardThread().start();
					}
					
					@Override
					public void onMessageCallBackNO() {
						
					}
				});
				
				break;
			case 12://同步时间
				// Unlike format and reset, time sync runs at once without a confirmation dialog.
				new SynchronousTimeThread().start();
				break;
			case 13://恢复默认值
				ShowMessageDialog(CameraSetActivity.this, getString(R.string.mine_prompt), 
						getString(R.string.default_value), getString(R.string.ok), 
						getString(R.string.cancel), new MessageCallBack(){
					@Override
					public void onMessageCallBackOK() {
						new RestoreDefaultThread().start();
					}

					@Override
					public void onMessageCallBackNO() {
						
					}
					
				});
				
				break;
			//版本号
			case 16:
				ShowPromptDialog(CameraSetActivity.this, mConfig.getVersion(), getString(R.string.ok), null);
				break;
			//当前APP版本
			case 15:
				// Both callbacks are empty, so this dialog only displays the app version.
				ShowMessageDialog(CameraSetActivity.this, getString(R.string.current_version),
						BaseApplication.getInstance().getVersion(), getString(R.string.ok), 
						getString(R.string.cancel), new MessageCallBack() {
					
					@Override
					public void onMessageCallBackOK() {
						
					}
					
					@Override
					public void onMessageCallBackNO() {
						
					}
				});
				break;
			default:
				break;
			}
		}
	}
	/**
	 * 打开通用设置页面
	 * @param title 		:标题
	 * @param item 			:position
	 * @param mstringArray 	:选项
	 */
	private void openSetCommon(String title, int item, String[] mstringArray) {
		// The extras are "title" for the heading, "item" for the row position and, inside a
		// bundle, "data" for the option labels.
		Intent intent = new Intent();
		intent.putExtra("title", title);
		intent.putExtra("item", item);
		Bundle bundle = new Bundle();
		bundle.putStringArray("data", mstringArray);
		intent.putExtras(bundle);
		intent.setClass(CameraSetActivity.this, SetCommonActivity.class);
		startActivity(intent);
		// Closing here means SetCommonActivity is not opened on top of this screen.
		finish();
	}

	/**
	 * Sends "1" or "0" for the OSD flag, waits 200 ms and reads the reply for the same command;
	 * only a reply of "1" counts as success. The constructor runs on the caller's thread, so the
	 * progress dialog is already showing before run starts.
	 */
	private class OsdThread extends Thread {
		boolean enable = false;
		OsdThread(boolean bool) {
			startProgressDialog();
			this.enable = bool;
		}
		
		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_DEV_OSD, enable?"1":"0", 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_SET_DEV_OSD);
			if(result != null && result.equals("1")){
				Message message = Message.obtain();
				message.what = 0;
				// The requested state travels in arg1 (1 on, 0 off) so the handler can store it in
				// DVConfig.
				message.arg1 = enable?1:0;
				mHandler.sendMessage(message);
			}else{
				mHandler.sendEmptyMessage(99);
			}
		}
		
	}
	
	/**
	 * Same send, wait, read pattern as OsdThread for the recording-audio switch, posting code 1 on
	 * a "1" reply and 99 otherwise.
	 */
	private class RecordThread extends Thread {

		boolean enable = false;
		RecordThread(boolean bool) {
			startProgressDialog();
			this.enable = bool;
		}

		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_RECODE_VOLUE, enable?"1":"0", 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_RECODE_VOLUE);
			if(result != null && result.equals("1")){
				Message message = Message.obtain();
				message.what = 1;
				message.arg1 = enable?1:0;
				mHandler.sendMessage(message);
			}else{
				mHandler.sendEmptyMessage(99);
			}
		}
		
	}
	
	/**
	 * Resends the format command every 1.5 s until the device answers: "70" posts code 2 with the
	 * reply, "83" posts 99, and 20 passes without either also post 99, so the worst case waits
	 * about 30 s.
	 */
	private class FormatTFCardThread extends Thread {
		
		private FormatTFCardThread() {
			startProgressDialog();
		}

		@Override
		public void run() {
			// 最多尝试20次，直到设备返回结果
			int count = 0;
			while (true) {
				// The command is sent again on each pass, not only once before polling.
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_FORMAT_SDCARD, "", 0);
				
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_FORMAT_SDCARD);
				if (result != null && result.equals("70")) {
					Logger.d(TAG, "<<<<==result return 70==>>>>");
					Message message = Message.obtain();
					message.what = 2;
					// The reply string is handed to the handler, which compares it with "70" to
					// choose the toast.
					message.obj = result;
					mHandler.sendMessage(message);
					break;
				} else if (result != null && result.equals("83")) {
					Logger.d(TAG, "<<<<==result return 83==>>>>");
					mHandler.sendEmptyMessage(99);
					break;
				} else {
					count++;
					if (count == 20) {
						mHandler.sendEmptyMessage(99);
						Logger.d(TAG, "<<<<==count==20==>>>>");
						break;
					}
					continue;
				}
				
			}
			Logger.d(TAG, "<<<<==break while=>>>>");
		}
		
	}
	
	/**
	 * 同步时间
	 *
	 */
	private class SynchronousTimeThread extends Thread {

		private SynchronousTimeThread() {
			startProgressDialog();
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public void run() {
			// The phone's current local time is sent as text with a 24-hour clock, down to
			// seconds.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String data = dateFormat.format(new Date());
			Log.e(TAG, "data:" + data);
			mAvapIs.avSendIOCtrl(0, mAvapIs.DATE_TIME_SET, data, 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.DATE_TIME_SET);
			// Only a reply of "1" posts success code 3; a null or any other reply posts 99.
			if(result != null && result.equals("1")){
				Message message = Message.obtain();
				message.what = 3;
				mHandler.sendMessage(message);
			}else{
				mHandler.sendEmptyMessage(99);
			}
		}
		
	}
	
	/**
	 * 恢复默认设置
	 *
	 */
	private class RestoreDefaultThread extends Thread {

		private RestoreDefaultThread() {
			startProgressDialog();
		}

		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0,
					mAvapIs.NET_RESET_DEFAULT, "", 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_RESET_DEFAULT);
			// Any non-null reply counts as success here, unlike the switch threads, which require
			// "1".
			if(result == null){
				mHandler.sendEmptyMessage(99);
				return;
			}
			
			mHandler.sendEmptyMessage(4);
		}
		
	}
	
	/**
	 * Same pattern as OsdThread for the CVBS switch, posting code 5 with the requested state in
	 * arg1.
	 */
	private class CvbsThread extends Thread {
		boolean enable = false;
		CvbsThread(boolean bool) {
			startProgressDialog();
			this.enable = bool;
		}
		
		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_CVBS_CTRL, enable?"1":"0", 0);
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_CVBS_CTRL);
			if(result != null && result.equals("1")){
				Message message = Message.obtain();
				message.what = 5;
				message.arg1 = enable?1:0;
				mHandler.sendMessage(message);
			}else{
				mHandler.sendEmptyMessage(99);
			}
			
		}
	}
	
	/**
	 * Same pattern as OsdThread for the parking monitor switch, posting code 6 with the requested
	 * state in arg1.
	 */
	private class ParkingMonitorThread extends Thread {
		boolean enable = false;
		ParkingMonitorThread(boolean bool) {
			startProgressDialog();
			this.enable = bool;
		}

		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_PARKING_MONITOR_CTRL, enable?"1":"0", 0);
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_PARKING_MONITOR_CTRL);
			if(result != null && result.equals("1")){
				Message message = Message.obtain();
				message.what = 6;
				message.arg1 = enable?1:0;
				mHandler.sendMessage(message);
			}else{
				mHandler.sendEmptyMessage(99);
			}
			
		}
	}

	/**
	 * Created during activity construction on the main thread, so messages posted by worker
	 * threads are handled there, where the dialog, adapter and toasts may be touched. Codes 0, 1,
	 * 5 and 6 carry a switch state in arg1, 2 carries the format reply in obj, 3 and 4 carry
	 * nothing.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0://OSD
				int osd = msg.arg1;
				mConfig.setOSDState(osd);
				// The list is redrawn so the switch rows show the newly stored state.
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 1:
				int record = msg.arg1;
				mConfig.setRecordState(record);
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 2:
				if(msg.obj.equals("70")){
					Toast.makeText(CameraSetActivity.this, getString(R.string.format_success), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(CameraSetActivity.this, getString(R.string.format_failure), Toast.LENGTH_SHORT).show();
				}
				stopProgressDialog();
				break;
			case 3:
				Toast.makeText(CameraSetActivity.this, 
						getString(R.string.set_success), Toast.LENGTH_SHORT).show();
				stopProgressDialog();
				break;
			//恢复默认设置
			case 4:
				Toast.makeText(CameraSetActivity.this, 
						getString(R.string.set_success), Toast.LENGTH_SHORT).show();
				Toast.makeText(CameraSetActivity.this,  
						getString(R.string.device_reboot), Toast.LENGTH_SHORT).show();
				stopProgressDialog();
				// After the device accepts the reset, the local DVConfig values are reset too and
				// the screen closes.
				mConfig.restoreDefaultValue();
				finish();
				break;
			case 5:
				int cvbs = msg.arg1;
				mConfig.setCVBSState(cvbs);
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 6:
				int parking = msg.arg1;
				mConfig.setParkingMonitor(parking);
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			// Failure closes the dialog and shows a toast without changing DVConfig.
			case 99:
				stopProgressDialog();
				Toast.makeText(CameraSetActivity.this,  
						getString(R.string.set_failure), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * OSD/录音/CVBS/停车监控开关
	 */
	@Override
	public void OnCommand(int position, boolean checked) {
		// These are the list positions of the switch rows: 3 and 4 in the first section, and 8
		// and 14 in the second. They must match the row order built in onCreate.
		switch (position) {
		// checked is the switch's new state and becomes the "1" or "0" sent to the device.
		case 3:
			new OsdThread(checked).start();
			break;
		case 4:
			new RecordThread(checked).start();
			break;
		case 8:
			new CvbsThread(checked).start();
			break;
		case 14:
			new ParkingMonitorThread(checked).start();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Start the progress box
	 */
	private void startProgressDialog() {
		// An existing dialog is reused, so overlapping commands share one dialog and the first
		// reply to arrive closes it.
		if (mProgressDialog == null) {
			mProgressDialog = new SnapProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.being_loaded));
		}
		mProgressDialog.show();
	}

	/**
	 * Stop the progress box
	 */
	private void stopProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Clearing the field makes the next startProgressDialog build a fresh dialog.
			mProgressDialog = null;
		}
	}

	// 按下键盘的按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes the screen directly, matching the back arrow.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops results still queued by worker threads, so they do not touch the dialog or adapter
		// after the activity is gone. The progress dialog closes with the screen.
		mHandler.removeCallbacksAndMessages(null);
		stopProgressDialog();
	}
}
