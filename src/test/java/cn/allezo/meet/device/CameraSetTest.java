/*
 * Checks the camera settings screen against the camera through the helpers of SettingsSupport: ask
 * sends a value to the camera, openSettings and list give the settings ListView, and status reads
 * the camera's fields back by index. Rows are addressed by position: 1, 2, 7 and 10 for values, 3,
 * 4, 8 and 14 for switches, 9 and 11 for the card, 12 and 13 for time sync and defaults, and 15
 * and 16 for the app and firmware versions. Failures are produced by the camera.nocard system
 * property and by stopping the camera.
 */
package cn.allezo.meet.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.R;
import cn.allezo.meet.device.data.DVConfig;

@RunWith(RobolectricTestRunner.class)
public class CameraSetTest extends SettingsSupport {

	/**
	 * The app's own version name, which row 15 and its dialog must show.
	 */
	private String versionName() throws Exception {
		return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
	}

	@Test
	public void listShowsTheCameraValues() throws Exception {
		connect();
		ask(AVAPIs.SET_VIDEO_RESOLUTION, "0");
		ask(AVAPIs.NET_SET_DEV_VIDEO_TIME, "5");
		ask(AVAPIs.NET_SET_DEV_OSD, "0");
		ask(AVAPIs.NET_RECODE_VOLUE, "0");
		ask(AVAPIs.NET_POWER_FREQUENCY, "60");
		ask(AVAPIs.NET_CVBS_CTRL, "1");
		ask(AVAPIs.NET_SET_DEV_G_SENSOR, "3");
		ask(AVAPIs.NET_PARKING_MONITOR_CTRL, "1");
		// Connects again after the values are set, before the settings screen opens and reads
		// them.
		connect();
		ListView list = list(openSettings());
		assertEquals(str(R.string.resolution1080p), value(list, 1));
		assertEquals(str(R.string.five_min), value(list, 2));
		assertFalse(toggle(list, 3).isChecked());
		assertFalse(toggle(list, 4).isChecked());
		assertEquals(str(R.string.frequency_60), value(list, 7));
		assertTrue(toggle(list, 8).isChecked());
		assertEquals(str(R.string.low), value(list, 10));
		assertTrue(toggle(list, 14).isChecked());
		// Row 15 shows the app's version prefixed with V, and row 16 the camera's firmware.
		assertEquals("V" + versionName(), value(list, 15));
		assertEquals("V1.2.0", value(list, 16));
	}

	@Test
	public void switchesSendTheirStateAndKeepItWhenAccepted() {
		connect();
		ask(AVAPIs.NET_SET_DEV_OSD, "1");
		ask(AVAPIs.NET_CVBS_CTRL, "0");
		connect();
		ListView list = list(openSettings());
		// scrolling reuses the watermark's row (on) for the CVBS row (off): no command for either
		list.getAdapter().getView(8, row(list, 3), list);
		// Runs a second so any command the rebinding might send would reach the camera; fields 3
		// and 13 must keep their values.
		runFor(1000);
		assertEquals("1", status()[3]);
		assertEquals("0", status()[13]);
		// Rows map to status fields pairwise: row 3 to field 3, 4 to 4, 8 to 13 and 14 to 14.
		int[] rows = {3, 4, 8, 14}, fields = {3, 4, 13, 14};
		for (int i = 0; i < rows.length; i++) {
			int row = rows[i];
			boolean was = toggle(list, row).isChecked();
			toggle(list, row).performClick();
			// Waits until the switch shows the flipped state; the field must then hold "1" if the
			// switch was off and "0" if it was on.
			waitFor("row " + row + " stored", 3000, () -> toggle(list, row).isChecked() != was);
			assertEquals(was ? "0" : "1", status()[fields[i]]);
		}
		// With the camera stopped the click cannot be applied: a failure toast shows and the
		// switch returns to its previous state.
		camera.stop();
		boolean was = toggle(list, 3).isChecked();
		toggle(list, 3).performClick();
		waitForToast(str(R.string.set_failure), 3000);
		assertEquals(was, toggle(list, 3).isChecked());
	}

	@Test
	public void sdCardRowShowsCardInfoAbove128ElseTheSize() {
		connect();
		ListView list = list(openSettings());
		String[] s = status();
		// Row 9 opens the card dialog, whose text must contain the fixed 30436 MB and status
		// fields 16, 17 and 18 with their units.
		clickRow(list, 9);
		assertTrue(texts(dialog().getWindow().getDecorView())
				.containsAll(Arrays.asList("30436 MB", s[16] + " MB", s[17] + " 次", s[18] + " %")));
		// With no card and a new connection, the same row shows 0 GB.
		System.setProperty("camera.nocard", "true");
		connect();
		clickRow(list, 9);
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("0 GB"));
	}

	@Test
	public void formatCardAfterConfirm70EmptiesTheCardElseFails() {
		connect();
		ListView list = list(openSettings());
		// The card starts non-empty, so an empty card afterwards shows the format took effect.
		assertTrue(card.list().length > 0);
		clickRow(list, 11);
		confirm(R.string.formatting_sdcard);
		waitForToast(str(R.string.format_success), 5000);
		assertEquals(0, card.list().length);
		System.setProperty("camera.nocard", "true");
		clickRow(list, 11);
		confirm(R.string.formatting_sdcard);
		waitForToast(str(R.string.set_failure), 5000);
		// Clears the earlier failure toast so the next wait passes only on a new one.
		ShadowToast.reset();
		camera.stop();
		clickRow(list, 11);
		confirm(R.string.formatting_sdcard);
		// The 35 s wait leaves room for the app to give up on a camera that no longer answers.
		waitForToast(str(R.string.set_failure), 35000);
	}

	@Test
	public void syncTimeRestoreDefaultsAndVersionDialogs() throws Exception {
		connect();
		ask(AVAPIs.DATE_TIME_SET, "2001-01-01 00:00:00");
		ask(AVAPIs.SET_VIDEO_RESOLUTION, "0");
		connect();
		CameraSetActivity set = openSettings();
		ListView list = list(set);
		clickRow(list, 15);
		List<String> texts = texts(dialog().getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList(str(R.string.current_version), versionName())));
		clickRow(list, 16);
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("v1.2.0"));
		// Row 12 sends the phone's clock; status field 8, parsed as yyyy-MM-dd HH:mm:ss, must then
		// be within a minute of the current time.
		clickRow(list, 12);
		waitForToast(str(R.string.set_success), 3000);
		long clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(status()[8]).getTime();
		assertTrue(Math.abs(clock - System.currentTimeMillis()) < 60_000);
		// Reset so the set_success checked after the restore must come from the restore, not from
		// the sync.
		ShadowToast.reset();
		clickRow(list, 13);
		confirm(R.string.default_value);
		waitForToast(str(R.string.device_reboot), 3000);
		assertTrue(ShadowToast.showedToast(str(R.string.set_success)));
		// Both the stored resolution and status field 0 were set to 0 before the restore and must
		// read 1 after it; the settings screen then closes.
		assertEquals(1, new DVConfig(app).getVideoResolution());
		assertEquals("1", status()[0]);
		assertTrue(set.isFinishing());
	}
}
