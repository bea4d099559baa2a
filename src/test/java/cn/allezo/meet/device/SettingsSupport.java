/*
 * Base for the settings-screen tests. connect() creates the command API once per test, hands it to
 * BaseApplication and copies the camera's comma-separated status into DVConfig; ask() and status()
 * then go through that API. open() reaches a screen the app's own way, by clicking a row of a
 * fresh CameraSetActivity, and the row helpers rebuild each row from the adapter so that reads see
 * its current state.
 */
package cn.allezo.meet.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.AppTestSupport;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.device.data.DVConfig;

/** Settings screens against the camera stand-in: the device API set, DVConfig as a connection leaves it. */
public abstract class SettingsSupport extends AppTestSupport {

	protected AVAPIs api;
	protected DVConfig config;

	/** Stores the camera's status in DVConfig the way DeviceFragment's connection does. */
	protected void connect() {
		// Later calls only refresh DVConfig; until the first call api is null, so ask() cannot
		// work before connect().
		if (api == null) {
			agree();
			api = AVAPIs.IOCTL_Initialize();
			BaseApplication.getInstance().setAvApIs(api);
			config = new DVConfig(app);
		}
		String[] s = status();
		config.setVideoResolution(Integer.parseInt(s[0]));
		// The camera reports minutes, which are stored as the row index: "1" gives 0, "3" gives 1,
		// "5" gives 2, and any other single character gives -1.
		config.setVideoTime("135".indexOf(s[2]));
		config.setOSDState(Integer.parseInt(s[3]));
		config.setRecordState(Integer.parseInt(s[4]));
		config.setG_sensorState(Integer.parseInt(s[5]));
		config.setSDCardSpace(s[7]);
		config.setVersion(s[9]);
		config.setDevFrequency(Integer.parseInt(s[11]));
		config.setSDCardDistribution(s[12]);
		config.setCVBSState(Integer.parseInt(s[13]));
		config.setParkingMonitor(Integer.parseInt(s[14]));
		config.setSDCardFree(s[16]);
		config.setSDCardWrite(s[17]);
		config.setSDCardLifeTime(s[18]);
	}

	protected String ask(int cmd, String value) {
		api.avSendIOCtrl(0, cmd, value, 0);
		String[] reply = new String[1];
		// avRecvIOCtrl hands a reply out only once, so the lambda keeps the non-null value in the
		// array, because a lambda cannot assign a local variable.
		waitFor("reply to " + cmd, 3000, () -> (reply[0] = api.avRecvIOCtrl(0, cmd)) != null);
		return reply[0];
	}

	protected String[] status() {
		return ask(AVAPIs.DEVICE_STATUS_GET, " ").split(",");
	}

	protected CameraSetActivity openSettings() {
		return Robolectric.buildActivity(CameraSetActivity.class).setup().get();
	}

	/** Clicks the settings row and builds the screen it starts. */
	protected <T extends Activity> T open(Class<T> screen, int row) {
		CameraSetActivity set = openSettings();
		clickRow(list(set), row);
		Intent next = nextStarted();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	protected static ListView list(Activity a) {
		// Any screen other than CameraSetActivity is looked up by lv_set_conmon.
		return a.findViewById(a instanceof CameraSetActivity ? R.id.lv_camera_set : R.id.lv_set_conmon);
	}

	protected static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new view, so clicks and reads go to this
		// copy and not to a row on screen.
		return list.getAdapter().getView(position, null, list);
	}

	protected static void clickRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	protected static String value(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.tv_select_value)).getText().toString();
	}

	protected static ToggleButton toggle(ListView list, int position) {
		return row(list, position).findViewById(R.id.mTogBtn);
	}

	/** Clicks a row and waits for the given toast (a fresh one). */
	protected static void pick(ListView list, int position, int toast) {
		// Without the reset, an equal toast from an earlier pick would end the wait at once.
		ShadowToast.reset();
		clickRow(list, position);
		waitForToast(str(toast), 3000);
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static void confirm(int message) {
		assertNotNull(viewWithText(dialog().getWindow().getDecorView(), str(message)));
		dialog().findViewById(R.id.confirm).performClick();
	}
}
