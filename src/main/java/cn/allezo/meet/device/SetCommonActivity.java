/*
 * Shows a list of choices passed in by the launching intent and, when a row is tapped, pushes that
 * setting to the device on a background thread. The intent's "item" code picks one of four worker
 * threads. Each thread compares the choice with the value stored in DVConfig and skips the device
 * call if they match; otherwise it sends an IO control command on channel 0, waits 200 ms, reads
 * the reply and posts a result code to mHandler. On the main thread the handler saves the new
 * value to DVConfig, refreshes the adapter and closes the progress dialog, or shows a failure
 * toast.
 */
package cn.allezo.meet.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.device.adapter.CommonAdapter;
import cn.allezo.meet.device.data.DVConfig;
import cn.allezo.meet.device.util.SnapProgressDialog;
import cn.allezo.meet.utils.Logger;

public class SetCommonActivity extends BaseActivity {

	private String[] mData;
	/**
	 * Setting code from the intent's "item" extra, 0 if absent; only 1, 2, 7 and 10 start a thread
	 * on tap, so any other code makes rows inert.
	 */
	private int mItem;

	private ListView mListView;
	private AVAPIs mAvapIs;
	private DVConfig mConfig;
	private String mTitle;

	private SnapProgressDialog mProgressDialog;

	private CommonAdapter mAdapter;

	private TextView mTitleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_common);

		mAvapIs = BaseApplication.getInstance().getAvapIs();

		mConfig = new DVConfig(this);

		initData();
		initView();

		// Without a "data" array no adapter is attached and the list stays empty.
		if (mData != null) {
			mAdapter = new CommonAdapter(this, mData, mItem);
			mListView.setAdapter(mAdapter);
		}
		mTitleView.setText(mTitle);
	}

	private void initView() {

		mListView = (ListView) findViewById(R.id.lv_set_conmon);
		mListView.setOnItemClickListener(new ListItemOnClick());

		mTitleView = (TextView) findViewById(R.id.title);

		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new BackOnClick());
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			mTitle = intent.getStringExtra("title");
			mItem = intent.getIntExtra("item", 0);
			mData = getIntent().getExtras().getStringArray("data");
		}
	}

	/**
	 * Reuses the dialog while one exists; stopProgressDialog nulls the field, so the next call
	 * builds a fresh one.
	 */
	private void startProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new SnapProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.being_loaded));
		}
		mProgressDialog.show();
	}

	private void stopProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private class ListItemOnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The branch follows the screen's setting code, not the row; the row index is handed
			// to the thread as the choice.
			switch (mItem) {
			case 1:
				new SetResolutionThread(position).start();
				break;

			case 2:
				new SetVideoTimeThread(position).start();
				break;

			case 10:
				new SetGsensorThread(position).start();
				break;

			case 7:
				new SetFrequencyThread(position).start();
				break;

			default:
				break;
			}
		}

	}

	private class BackOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Returns to CameraSetActivity by starting it again and finishing this screen; the
			// back key does the same in onKeyDown.
			startActivity(new Intent(SetCommonActivity.this,
					CameraSetActivity.class));
			finish();
		}

	}

	/**
	 * Built on the main thread when the activity is created, so each branch runs there and may
	 * touch views. Codes 0 to 3 mean success for resolution, recording length, G-sensor and
	 * frequency, with arg1 the value to store; 100 means nothing changed and 99 means the device
	 * did not answer "1".
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {

			switch (msg.what) {
			case 0:
				mConfig.setVideoResolution(msg.arg1);
				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;

			case 1:
				mConfig.setVideoTime(msg.arg1);
				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;

			case 2:
				mConfig.setG_sensorState(msg.arg1);
				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;

			case 3:
				mConfig.setDevFrequency(msg.arg1);
				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;

			// The chosen value already matched the stored one, so only the dialog is closed, with
			// no toast.
			case 100:
				stopProgressDialog();
				break;

			case 99:
				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_failure), Toast.LENGTH_SHORT)
						.show();
				stopProgressDialog();
				break;

			default:
				break;
			}

		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			startActivity(new Intent(SetCommonActivity.this,
					CameraSetActivity.class));
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}

		// Reached only for the back key, after leaving to CameraSetActivity.
		return false;
	}

	private class SetResolutionThread extends Thread {

		private int choice;

		SetResolutionThread(int choice) {
			// The constructor runs on the UI thread inside the click listener, so the dialog is
			// shown there rather than from run().
			startProgressDialog();
			this.choice = choice;
		}

		@Override
		public void run() {

			// The list row index is compared straight with the stored resolution, so both use the
			// same numbering; tapping row 2 while 2 is stored sends nothing.
			if (choice == mConfig.getVideoResolution()) {
				mHandler.sendEmptyMessage(100);
				return;
			}

			mAvapIs.avSendIOCtrl(0, mAvapIs.SET_VIDEO_RESOLUTION, "" + choice,
					0);
			try {
				// A fixed pause before reading the reply; there is no retry here, unlike the space
				// setting.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			String result = mAvapIs.avRecvIOCtrl(0,
					mAvapIs.SET_VIDEO_RESOLUTION);
			Logger.d("SetCommonActivity", "SetResolutionThread     result= " + result);
			// Only the exact reply "1" counts as success; a null or any other text posts 99.
			if (result != null && result.equals("1")) {
				Message msg = Message.obtain();
				msg.what = 0;
				// arg1 carries the row index, which the handler stores as the new resolution.
				msg.arg1 = choice;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(99);
			}
		}

	}

	private class SetVideoTimeThread extends Thread {

		private int choice;

		SetVideoTimeThread(int choice) {
			startProgressDialog();
			this.choice = choice;
		}

		@Override
		public void run() {
			String value = "";
			// The stored recording length is kept as the row index, while the device receives the
			// 1, 3 or 5 chosen below.
			if (choice == mConfig.getVideoTime()) {
				mHandler.sendEmptyMessage(100);
				return;
			}

			// list position -> recording length sent to the device
			switch (choice) {
			case 0:
				value = "1";
				break;

			case 1:
				value = "3";
				break;

			case 2:
				value = "5";
				break;

			default:
				break;
			}

			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_DEV_VIDEO_TIME, value, 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			String result = mAvapIs.avRecvIOCtrl(0,
					mAvapIs.NET_SET_DEV_VIDEO_TIME);
			Logger.d("SetCommonActivity", "SetVideoTimeThread     result= " + result);
			if (result != null && result.equals("1")) {
				Message msg = Message.obtain();
				msg.what = 1;
				// The row index, not the length sent to the device, is what gets saved; row 1
				// sends "3" and stores 1.
				msg.arg1 = choice;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(99);
			}
		}

	}

	private class SetGsensorThread extends Thread {

		private int choice;

		SetGsensorThread(int choice) {
			startProgressDialog();
			this.choice = choice;
		}

		@Override
		public void run() {

			if (choice == mConfig.getG_sensorState()) {
				mHandler.sendEmptyMessage(100);
				return;

			}

			// The G-sensor row index is sent to the device unchanged as a decimal string.
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_DEV_G_SENSOR, "" + choice,
					0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			String result = mAvapIs.avRecvIOCtrl(0,
					mAvapIs.NET_SET_DEV_G_SENSOR);
			Logger.d("SetCommonActivity", "SetGsensorThread     result= " + result);
			if (result != null && result.equals("1")) {
				Message msg = Message.obtain();
				msg.what = 2;
				msg.arg1 = choice;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(99);
			}

		}

	}

	private class SetFrequencyThread extends Thread {

		private int choice;

		SetFrequencyThread(int choice) {
			startProgressDialog();
			this.choice = choice;
		}

		@Override
		public void run() {

			String value = "";
            // Row 0 sends "50" and row 1 sends "60" to the device.
            switch (choice){
                case 0:
                    value = "50";
                    break;
                case 1:
                    value = "60";
                    break;
                default:
                    break;
            }

			// stored config uses 5 for 50Hz and 6 for 60Hz
			if (choice == 0) {
				choice = 5;
			} else {
				choice = 6;
			}
			// The check uses the remapped code; row 1 becomes value "60" and choice 6, so with 6
			// already stored the thread posts 100 and sends nothing.
			if (choice == mConfig.getDevFrequency()) {
				mHandler.sendEmptyMessage(100);
				return;
			}

			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_POWER_FREQUENCY, value, 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			String result = mAvapIs.avRecvIOCtrl(0,
					mAvapIs.NET_POWER_FREQUENCY);
			Logger.d("SetCommonActivity", "SetFrequencyThread     result= " + result);
			if (result != null && result.equals("1")) {
				Message msg = Message.obtain();
				msg.what = 3;
				// The handler stores 5 or 6, matching the comparison above.
				msg.arg1 = choice;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(99);
			}

		}

	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy ();
		
		// Drop queued results so the handler no longer updates this screen's dialog or adapter
		// after it is gone. The progress dialog closes with the screen.
		mHandler.removeCallbacksAndMessages(null);
		stopProgressDialog();
	}
}
