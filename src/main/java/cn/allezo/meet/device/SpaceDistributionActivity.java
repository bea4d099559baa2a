/*
 * Reads a space size typed by the user, accepts it only as an integer from 30 to 50, and sends it
 * to the device on a background thread with up to three attempts. A reply of "1" posts the typed
 * text to mHandler, which saves it to DVConfig and shows a success toast; three failed attempts
 * post 99 for a failure toast. The progress dialog opens in the thread's constructor on the UI
 * thread and closes from the handler or in onDestroy.
 */
package cn.allezo.meet.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.device.data.DVConfig;
import cn.allezo.meet.device.util.SnapProgressDialog;

public class SpaceDistributionActivity extends BaseActivity {
	private static final String TAG = SpaceDistributionActivity.class.getSimpleName();

	private ImageView mIvBack;
	private TextView mTvTitle;
	private TextView mTvSelect;
	private EditText mSpace;
	/**
	 * The last trimmed input; the thread keeps its own reference, so a later tap does not change
	 * what an earlier thread sends.
	 */
	private String mValue;

	private BaseApplication mApplication;
	private DVConfig mConfig;
	private AVAPIs mAvapIs;
	private SnapProgressDialog mProgressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_distribution);
		mApplication = BaseApplication.getInstance();
		mAvapIs = mApplication.getAvapIs();

		mConfig = new DVConfig(this);

		initView();
	}

	private void initView() {
		mIvBack = (ImageView) findViewById(R.id.back);
		mIvBack.setOnClickListener(new BackOnClick());
		mTvTitle = (TextView) findViewById(R.id.title);
		mTvTitle.setText(getString(R.string.space_title));

		mTvSelect = (TextView) findViewById(R.id.tv_select);
		mTvSelect.setText(getString(R.string.save));
		mTvSelect.setOnClickListener(new SavaOnClick());

		mSpace = (EditText) findViewById(R.id.et_space);
	}

	class BackOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(SpaceDistributionActivity.this,
					CameraSetActivity.class));
			finish();
		}
	}

	class SavaOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mValue = mSpace.getText().toString().trim();
			// An empty field is rejected here, before the pattern check, which would otherwise
			// accept it.
			if (mValue.equals("")) {
				Toast.makeText(SpaceDistributionActivity.this,
						getString(R.string.space_format), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (!isInteger(mValue)) {
				Toast.makeText(SpaceDistributionActivity.this,
						getString(R.string.space_format), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			int size;
			try {
				size = Integer.parseInt(mValue);
			} catch (NumberFormatException e) {
				// a lone sign or an out-of-range number
				size = -1;
			}
			// Bounds are inclusive; "045" parses to 45 and passes, while "29" or "51" are
			// rejected.
			if (size < 30 || size > 50) {
				Toast.makeText(SpaceDistributionActivity.this,
						getString(R.string.space_format), Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// The typed text, not the parsed number, is sent and later stored, so "045" or "+40"
			// reach the device as written.
			new SpaceDisThread(mValue).start();
		}
	}

	class SpaceDisThread extends Thread {

		private String str;

		public SpaceDisThread(String str) {
			startProgressDialog();
			this.str = str;
		}

		@Override
		public void run() {
			// up to three attempts
			for (int i = 0; i < 3; i++) {
				// Each attempt sends, waits 200 ms and reads the reply, then pauses 500 ms before
				// the next try; with no success the three attempts wait about 1.6 s in all besides
				// the IO time.
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_LOCK_FILE_SIZE, str, 0);

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				String result = mAvapIs.avRecvIOCtrl(0,
						mAvapIs.NET_LOCK_FILE_SIZE);
				if (result != null && result.equals("1")) {
					Message msg = Message.obtain();
					msg.what = 0;
					// The same text sent to the device is handed to the handler for storage.
					msg.obj = str;
					mHandler.sendMessage(msg);
					break;
				} else {
					// Failure is posted only on the third attempt (i == 2), so the user sees one
					// result per save.
					if (i == 2) {
						mHandler.sendEmptyMessage(99);
						break;
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
	}

	public static boolean isInteger(String str) {
		// Matches an optional sign followed by any run of digits, including none, so a lone "+" or
		// "-" passes here and is caught when parsing.
		Pattern pattern = Pattern.compile("^[-+]?(([0-9]+)(([0-9]+))?|(([0-9]+))?)$");
		if (pattern.matcher(str).matches())
			return true;
		else
			return false;
	}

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


	/**
	 * Created on the main thread with the activity, so branches run there; code 0 carries the sent
	 * text in obj and 99 reports failure.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {

			switch (msg.what) {
				case 0:
					String value = (String) msg.obj;
					mConfig.setSDCardDistribution(value);
					stopProgressDialog();
					Toast.makeText(SpaceDistributionActivity.this,
							getString(R.string.set_success), Toast.LENGTH_LONG)
							.show();
					break;

				case 99:
					Toast.makeText(SpaceDistributionActivity.this,
							getString(R.string.set_failure), Toast.LENGTH_LONG)
							.show();
					stopProgressDialog();
					break;

				default:
					break;
			}

		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drop queued results so a late reply cannot toast or dismiss on a destroyed screen. The
		// progress dialog closes with the screen.
		mHandler.removeCallbacksAndMessages(null);
		stopProgressDialog();
	}
}
