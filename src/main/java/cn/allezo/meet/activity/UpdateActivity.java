/*
 * Presents an available app update passed in as a serialized VersionInfo, lets the user skip it or
 * download it, and hands the downloaded APK to the system installer. onCreate reads the version,
 * URL, size and description from the intent and fills the view. The OK listener starts
 * DownloadFileAsync: onPreExecute opens a progress dialog, the background step streams the file to
 * CarKit.apk under BaseApplication.SDCARDPATH, and onPostExecute either installs the file or
 * reports failure. flag_cancle_download is shared between the dialog's cancel button on the UI
 * thread and the download loop on the worker thread. A connection flag of 2 is required both to
 * keep the screen open and to start a download.
 */
package cn.allezo.meet.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.common.VersionInfo;
import cn.allezo.meet.utils.DialogStyle;
import cn.allezo.meet.utils.Logger;
import cn.allezo.meet.utils.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateActivity extends BaseActivity{
	private ImageView cancleImg;
	private Button updateBtn;
	private CheckBox checkBox;
	private ListView listView;
	private TextView sizeTx,versionTx;
	private final String  TAG = "UpdateActivity";
	private String version,url,size;
	private String description = "";
	private boolean flag_download_complete;
	/**
	 * Set by the progress dialog's cancel button. The download loop reads it after each read, and
	 * onPostExecute reads it to suppress the failure toast.
	 */
	private boolean flag_cancle_download;
	ProgressBar mProgressBar;
	private TextView tv_progress_num;

	private VersionInfo versionInfo;
	private final File mFile = Environment.getExternalStorageDirectory();
	private final String mFileName = "CarKit.apk";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.d(TAG, "<<<==onCreate==>>>");

		Bundle bundle = getIntent().getExtras();
		// Without extras there is no VersionInfo to show. finish is requested, and the return
		// skips the layout setup and field reads below.
		if(bundle == null) {
			finish();
			Logger.d(TAG, "<<<bundle==null==>>>");
			return;
		}
		setContentView(R.layout.activity_update);
		initView();
		versionInfo = (VersionInfo)bundle.getSerializable("versionInfo");
		version = versionInfo.getVersion();
		Logger.d(TAG, "version:" + version);
		url = versionInfo.getVersion_url();
		size = versionInfo.getVersion_size();
		// The size arrives as a byte count in text form and is turned into a readable string. For
		// example, "5242880" becomes "5.0MB". Text that is not numeric makes parseLong throw.
		size = bytes2kb(Long.parseLong(size));		
		description = versionInfo.getDescription();
		initData();
		// The view has already been filled at this point, so when the flag is not 2 the screen
		// closes after setup.
		if(NetworkUtil.getConnFlag() != 2) {
			finish();
		}
	}
	private List<String> list = new ArrayList<String>();	
	private void initData() {
		versionTx.setText(version);
		sizeTx.setText(size);		
		// The description is split on the literal four-character sequence "/r/n", and each piece
		// becomes one list row. For example, "Fix a/r/nAdd b" gives two rows: "Fix a" and "Add b".
		list = Arrays.asList(description.split("/r/n"));
		listView.setAdapter(new UpgradeContentAdapter(list, this));
	}
	
	private void initView() {
		versionTx = (TextView) findViewById(R.id.version);
		sizeTx = (TextView) findViewById(R.id.size);
		listView = (ListView) findViewById(R.id.listview);
		checkBox = (CheckBox) findViewById(R.id.check);		
		updateBtn = (Button) findViewById(R.id.update);
		cancleImg = (ImageView) findViewById(R.id.cancle);		
		cancleImg.setOnClickListener(OnCancleListener);
		updateBtn.setOnClickListener(OnOkListener);
	}
	
	private class UpgradeContentAdapter extends BaseAdapter{
		private List<String> list;
		private Context context = null;
		
		public UpgradeContentAdapter(List<String> list, Context context) {
			this.list = list;
			this.context = context;
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 // A fresh TextView is built on every call instead of reusing convertView, and it
			 // shows the row text in black.
			 TextView textView = new TextView(UpdateActivity.this);
			 textView.setText(list.get(position));
			 textView.setTextColor(getResources().getColor(R.color.black));
			return textView;
		}	
	}
		
	final View.OnClickListener OnCancleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When the checkbox is ticked before closing, this version is passed to the
			// application's saveUnUpdatVersion.
			if(checkBox.isChecked()){
				mappApplication.saveUnUpdatVersion(version);
			}
			finish();
		}
	};
	
	final View.OnClickListener OnOkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 // The connection is checked again at click time, because it may have changed since
			 // onCreate.
			 if(NetworkUtil.getConnFlag() != 2) {
					showToast(getResources().getString(R.string.network_not_connected));
					return;
				}
			 new DownloadFileAsync().execute(url);
		}
	};
			
	DialogStyle mDialogStyle = null;
    private void initDownLoadProgressDialog(){
    	
    	View view = getLayoutInflater().inflate(R.layout.progress_dialog_confirm, null);
    	mDialogStyle = new DialogStyle(this, 0, 0, view, R.style.downloadDialog);	
    	mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves keys unhandled here, and setCancelable(false) below keeps
				// the back key from dismissing the dialog.
				return false;
			}
		});
    	
    	mDialogStyle.setCancelable(false);
    	mProgressBar = (ProgressBar) mDialogStyle.findViewById(R.id.mProgressBar);
    	// A maximum of 100 matches the whole-number percentages that downloadFile publishes.
    	mProgressBar.setMax(100);
    	TextView tv_cancel = (TextView)mDialogStyle.findViewById(R.id.tv_cancel);
    	tv_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialogStyle.dismiss();
				// Setting the flag makes the download loop stop after its current read, delete the
				// partial file and return null. onPostExecute then shows no failure toast. finish
				// runs immediately.
				flag_cancle_download = true;
				finish();
			}
		});
    	
    	TextView tv_message = (TextView)mDialogStyle.findViewById(R.id.tv_message);
    	tv_message.setText(R.string.update_message);
    	tv_progress_num = (TextView)mDialogStyle.findViewById(R.id.tv_progress_num);
        // The percentage text stays hidden until the first progress update makes it visible.
        tv_progress_num.setVisibility(View.GONE);
        mDialogStyle.show();
    }
		
    private class DownloadFileAsync extends AsyncTask<String, String, File> {
    	File resultFile = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.d(TAG, "onPreExecute");
            initDownLoadProgressDialog();
        }

        @Override
        protected File doInBackground(String... aurl) {
            try {
               // Any exception, whether from the network, I/O or a malformed URL, is printed and
               // turned into a null result, which onPostExecute treats as a failure.
               return downloadFile(aurl[0]); 
            } catch (Exception e) {
               e.printStackTrace();
            }
            return null;
        }
     
        protected void onProgressUpdate(String... progress) {
             super.onProgressUpdate(progress);
             Logger.d(TAG, "当前下载进度：" + progress[0]);
             // This runs on the UI thread. progress[0] is a whole-number string; for example,
             // 512000 of 1024000 bytes gives "50".
             mProgressBar.setProgress(Integer.parseInt(progress[0]));
             tv_progress_num.setText(progress[0] + "%");
             tv_progress_num.setVisibility(View.VISIBLE);
        }
     
        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);            
            if(mDialogStyle != null && mDialogStyle.isShowing()) {
            	mDialogStyle.dismiss();      	
            }           
            flag_download_complete = false;
            // A null result after a cancel shows no toast. In every case the dialog is dismissed
            // and the screen finishes.
            if(result != null) {
            	installApk(result);
            } else if(!flag_cancle_download) {
            	showToast(getString(R.string.download_failure));
            }
            finish();
        }

		File downloadFile(String aurl) throws Exception {
			 int count;
			 File file = null ;
	 
			 // If external storage is not mounted, nothing is downloaded and null is returned.
			 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				 URL url2 = new URL(aurl);
				 HttpURLConnection conection = (HttpURLConnection) url2
						 .openConnection();
				 conection.setConnectTimeout(5000);
				 // Any status other than 200 skips the download and falls through to return null.
				 if(conection.getResponseCode() == HttpURLConnection.HTTP_OK){
					 long lenghtOfFile = conection.getContentLength();
					Logger.d(TAG, "lenghtOfFile is:"+ lenghtOfFile );
					InputStream inputstream = conection.getInputStream();
					 file = new File(BaseApplication.SDCARDPATH, mFileName);
					 // FileOutputStream truncates an existing file, so a previous CarKit.apk is
					 // overwritten. createNewFile only runs when the file is missing.
					 if(!file.exists()){
						 file.createNewFile();
					 }
					 FileOutputStream fileoutputstream = new FileOutputStream(file);					
					 BufferedInputStream bufferedinputstream = new BufferedInputStream(						
					 inputstream);
					 long total = 0; //总长度
					 byte[] buffer= new byte[1024];
					 try {
					 // The cancel flag is checked after each read, so a chunk read just as cancel
					 // is set is not written.
					 while ((count = bufferedinputstream.read(buffer)) != -1 && !flag_cancle_download) {
						total += count;
						fileoutputstream.write(buffer, 0, count);
						Logger.d(TAG, "total is:"+ total );
						// Multiplying before dividing keeps the percentage whole. For example, 300
						// of 1200 bytes gives 30000 / 1200 = 25.
						publishProgress(String.valueOf(total * 100 / lenghtOfFile));
					 }
					 if(count == -1) {
						 flag_download_complete = true;
					 }
					 } finally {//读写出错时也关闭文件和连接的流
					 fileoutputstream.close();
					 bufferedinputstream.close();
					 inputstream.close();	
					 }
					 if(!flag_cancle_download) {
						return file;
					 }else {
						// After a cancel the partial file is deleted, so the installer never sees
						// an incomplete APK.
						file.delete();
						return null;
					 }									
				 }	
			}
			return null;
		}
    }

	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//安装器经FileProvider读取，file:// 在Android 7起会抛出异常
		// getUriForFile throws IllegalArgumentException if the file lies outside the paths
		// configured for this provider authority.
		intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
				"application/vnd.android.package-archive");
		
		startActivity(intent);
	}

	/**
	 * Divides by 1048576 and rounds up to two decimals, and uses MB only when the result is above
	 * 1; otherwise it recomputes in KB. For example, 1536 bytes gives 0.01 MB, which is not above
	 * 1, so the result is "1.5KB". Exactly 1048576 bytes gives 1.0, which is also not above 1, so
	 * the result is "1024.0KB".
	 */
	public static String bytes2kb(long bytes) {
		BigDecimal filesize = new BigDecimal(bytes);
		BigDecimal megabyte = new BigDecimal(1024 * 1024);
		float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP)
				.floatValue();
		if (returnValue > 1)
			return (returnValue + "MB");
		BigDecimal kilobyte = new BigDecimal(1024);
		returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP)
				.floatValue();
		return (returnValue + "KB");
	}
			

	@Override
	protected void onStop() {
		super.onStop();

		Logger.d(TAG, "<<<==onStop==>>>");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that may still be showing when the activity is destroyed. Clearing
		// the field makes onPostExecute's null check skip the dismiss.
		if(mDialogStyle != null) {
	    	mDialogStyle.dismiss();
	    	mDialogStyle = null;
	    }
		
		Logger.d(TAG, "<<<==onDestroy==>>>");
	}
}
