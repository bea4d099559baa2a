package cn.allezo.meet.device;

import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.AppTestSupport;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.device.data.DVConfig;

/** The camera's file list as the app reaches it once connected, and a second client on the camera's command port. */
abstract class FileListSupport extends AppTestSupport {

	private AVAPIs mOther;

	protected CameraFileListActivity openList() {
		agree();
		BaseApplication.CLOSE_FILE = false;
		BaseApplication.getInstance().CreateDevFilePath();// as SplashActivity does on every start
		BaseApplication.getInstance().setAvApIs(AVAPIs.IOCTL_Initialize());
		new DVConfig(app).setDevIp("127.0.0.1");// as LinkCameraTask stores the camera's address
		setWifi(true);
		CameraFileListActivity list = Robolectric.buildActivity(CameraFileListActivity.class).setup().get();
		waitLoaded(list);
		return list;
	}

	protected static void waitLoaded(CameraFileListActivity list) {
		waitFor("list", 8000, () -> list.findViewById(R.id.rl_file_list_wait_bg).getVisibility() == View.GONE);
		idle();
	}

	/** Switches tabs as TabHost does: current tab, its content shown, the tab listener told. */
	protected static void showTab(CameraFileListActivity list, int tab) {
		list.findViewById(R.id.loop_pull_refresh).setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
		list.findViewById(R.id.gsensor_pull_refresh).setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
		TabHost host = list.getTabHost();
		host.setCurrentTab(tab);
	}

	/** Sends a command from another client (another phone, or the camera's own buttons) and waits for the reply. */
	protected String command(int cmd, String value) {
		if (mOther == null) {
			mOther = AVAPIs.IOCTL_Initialize();
		}
		mOther.avSendIOCtrl(0, cmd, value, 0);
		String[] reply = new String[1];
		waitFor("reply to " + cmd, 3000, () -> (reply[0] = mOther.avRecvIOCtrl(0, cmd)) != null);
		return reply[0];
	}

	/** The grid's cell showing this start time (HH:mm:ss), tapped as a finger does. */
	protected static void tap(GridView grid, String time) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (texts(cell).contains(time)) {
				int position = grid.getFirstVisiblePosition() + i;
				grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
				idle();
				return;
			}
		}
		throw new AssertionError("no cell " + time + " in " + texts(grid));
	}

	/** The card's recordings in dir (loop_rec / event_rec), newest first. */
	protected List<String> recordings(String dir) {
		String[] names = new File(card, dir).list((d, n) -> n.endsWith(".mp4"));
		List<String> list = new ArrayList<>(Arrays.asList(names));
		list.sort((a, b) -> b.substring(b.indexOf('_')).compareTo(a.substring(a.indexOf('_'))));
		return list;
	}

	/** HH:mm:ss of a recording's start, as the list shows it. */
	protected static String time(String name) {
		String s = name.substring(name.indexOf('_') + 1);
		return s.substring(8, 10) + ":" + s.substring(10, 12) + ":" + s.substring(12, 14);
	}

	protected static String date(String name) {
		String s = name.substring(name.indexOf('_') + 1);
		return s.substring(0, 4) + str(R.string.years) + s.substring(4, 6) + str(R.string.month) + s.substring(6, 8) + str(R.string.day);
	}

	/** Lets real time pass while the main looper runs. */
	protected static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitFor("time", ms + 1000, () -> System.currentTimeMillis() >= end);
	}
}
