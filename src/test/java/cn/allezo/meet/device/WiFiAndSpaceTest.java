/*
 * Tests WiFiManageActivity and SpaceDistributionActivity. Invalid input must show its own toast at
 * once without any dialog. Valid input must reach the camera, checked through its private fields
 * by reflection or through its status, and must also reach DVConfig. The tests also cover leaving
 * the Wi-Fi screen before the reply arrives and a camera that no longer answers.
 */
package cn.allezo.meet.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;

@RunWith(RobolectricTestRunner.class)
public class WiFiAndSpaceTest extends SettingsSupport {

	private static void save(Activity screen, String toast) {
		ShadowToast.reset();
		screen.findViewById(R.id.tv_select).performClick();
		// The toast is read right after the click, which suits the input checks; when input goes
		// to the camera, callers pass null and wait for the toast themselves.
		if (toast != null) {
			assertEquals(toast, latestToast());
		}
	}

	private static void wifi(Activity screen, String ssid, String pwd, String again, int toast) {
		((EditText) screen.findViewById(R.id.wifi_ssid)).setText(ssid);
		((EditText) screen.findViewById(R.id.wifi_pwd)).setText(pwd);
		((EditText) screen.findViewById(R.id.wifi_pwd_ok)).setText(again);
		save(screen, toast == 0 ? null : str(toast));
	}

	private String cameraField(String name) throws Exception {
		Field field = camera.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (String) field.get(camera);
	}

	@After
	public void forgetSsid() {
		// BaseApplication.WIFISSID is static, so it is reset after each test to keep it from
		// carrying into the next one.
		BaseApplication.WIFISSID = "";
	}

	@Test
	public void wifiInputChecksEachShowTheirOwnToast() {
		connect();
		WiFiManageActivity screen = open(WiFiManageActivity.class, 6);
		wifi(screen, "Cam_01", "", "abcd1234", R.string.enter_the_password);
		wifi(screen, "Cam_01", "abcd1234", "abcd1235", R.string.wifi_password_checking);
		// Password lengths 6 and 21 are refused, while 8 and 10 pass; a hyphen is refused,
		// although an underscore passes in the next test.
		wifi(screen, "Cam_01", "abc123", "abc123", R.string.wifi_password_ok_format);
		wifi(screen, "Cam_01", "abcdefghijklmnopqrstu", "abcdefghijklmnopqrstu", R.string.wifi_password_ok_format);
		wifi(screen, "Cam_01", "abcd-1234", "abcd-1234", R.string.wifi_password_format);
		wifi(screen, "my cam", "abcd1234", "abcd1234", R.string.wifi_ssid_validation);
		wifi(screen, "", "abcd1234", "abcd1234", R.string.wifi_ssid_validation);
		wifi(screen, "abcdefghijklmnopqrstuvwxy", "abcd1234", "abcd1234", R.string.wifi_ssid_length);
		// No dialog appeared, so none of these inputs got as far as sending, which raises the
		// progress dialog seen in the later tests.
		assertNull(dialog());
	}

	@Test
	public void validWifiPairIsSentAndTheTakeEffectPromptLeadsBack() throws Exception {
		connect();
		WiFiManageActivity screen = open(WiFiManageActivity.class, 6);
		wifi(screen, "My_Cam(2)-x", "new_pass_1", "new_pass_1", 0);
		waitFor("prompt", 3000, () -> viewWithText(dialog().getWindow().getDecorView(),
				str(R.string.wifi_password_take_effect)) != null);
		assertTrue(ShadowToast.showedToast(str(R.string.set_success)));
		// mSsid and mPassword are read from the camera's own fields, which shows the pair really
		// reached it.
		assertEquals("My_Cam(2)-x", cameraField("mSsid"));
		assertEquals("new_pass_1", cameraField("mPassword"));
		dialog().findViewById(R.id.tv_dialog_ok).performClick();
		assertEquals(CameraSetActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void leavingBeforeTheReplyShowsNothingAndASilentCameraFails() {
		connect();
		clickRow(list(openSettings()), 6);
		ActivityController<WiFiManageActivity> screen = Robolectric.buildActivity(WiFiManageActivity.class, nextStarted()).setup();
		wifi(screen.get(), "Cam_01", "abcd1234", "abcd1234", 0);
		Dialog progress = dialog();
		// The screen is destroyed while the reply is on its way. After runFor lets the reply
		// arrive, the progress dialog must be closed, and neither the success toast nor the prompt
		// may appear.
		screen.pause().stop().destroy();
		runFor(1500);
		assertFalse(progress.isShowing());
		assertFalse(ShadowToast.showedToast(str(R.string.set_success)));
		assertNull(viewWithText(dialog().getWindow().getDecorView(), str(R.string.wifi_password_take_effect)));

		camera.stop();
		wifi(open(WiFiManageActivity.class, 6), "Cam_01", "abcd1234", "abcd1234", 0);
		waitForToast(str(R.string.set_failure), 5000);
	}

	@Test
	public void spaceInputChecksThenValuesFrom30To50AreSentAndStored() {
		connect();
		SpaceDistributionActivity screen = Robolectric.buildActivity(SpaceDistributionActivity.class).setup().get();
		EditText space = screen.findViewById(R.id.et_space);
		// Empty, non-numeric, a lone sign, a decimal, and 29 and 51 just outside the accepted 30
		// to 50 all give space_format.
		for (String bad : new String[] {"", "abc", "-", "4.5", "29", "51"}) {
			space.setText(bad);
			save(screen, str(R.string.space_format));
		}
		assertNull(dialog());
		for (String good : new String[] {"50", "30"}) {
			space.setText(good);
			save(screen, null);
			waitForToast(str(R.string.set_success), 3000);
			assertEquals(good, config.getSDCardDistribution());
			assertEquals(good, status()[12]);
		}
	}
}
