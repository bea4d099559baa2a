/*
 * Covers MainActivity's start-up: the location permission request, the tip shown when location is
 * off, the missing tabs without consent, the repeated back press that exits, and three helper
 * dialogs with their callbacks. A shadow of Settings.Secure answers location queries from the
 * shadowed LocationManager, so the GPS flag set in start decides whether the tip appears. start
 * gives consent, sets location, creates the activity and checks the permission request. It then
 * empties the queue of recorded starts, so each test sees only what it triggers.
 */
package cn.allezo.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.allezo.meet.utils.RechargeTipDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LocationSecure.class)
public class MainActivityTest extends AppTestSupport {

	/** Robolectric's location service binder answers false to everything: ask its LocationManager instead. */
	@Implements(Settings.Secure.class)
	public static class LocationSecure extends ShadowSettings.ShadowSecure {
		/**
		 * The ContentResolver argument is ignored; the answer comes only from the application's
		 * LocationManager for the given provider.
		 */
		@Implementation
		protected static boolean isLocationProviderEnabled(ContentResolver resolver, String provider) {
			return ((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
					.isProviderEnabled(provider);
		}
	}

	@Override
	protected boolean startCamera() {
		return false;
	}

	private MainActivity start(boolean locationOn) {
		agree();
		// The provider state is set before the activity is built, so its start-up sees the chosen
		// value.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		// The coarse location request already exists after create, before start and resume run.
		assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.ACCESS_COARSE_LOCATION));
		MainActivity main = controller.start().resume().visible().get();
		while (nextStarted() != null) {
			// drop what the start opened
		}
		return main;
	}

	private static void back(MainActivity main) {
		// A lone ACTION_DOWN with no matching up is enough to reach the activity's back handling,
		// as every back test here relies on.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void locationOffShowsTipWhoseConfirmOpensLocationSettings() {
		MainActivity main = start(false);
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip instanceof RechargeTipDialog && tip.isShowing());
		assertTrue(texts(tip.getWindow().getDecorView()).contains(str(R.string.utils_location_tip)));
		tip.findViewById(R.id.utils_tip_sure).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
		assertFalse(tip.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void withoutConsentOpensAndClosesWithoutTheTabs() {
		// Built without start, so no consent is given; the activity still runs its whole lifecycle
		// without adding the device tab.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("TAG_DeviceFragment"));
		controller.pause().stop().destroy();
	}

	@Test
	public void locationOnShowsNoTip() {
		start(true);
		assertFalse(ShadowDialog.getLatestDialog() instanceof RechargeTipDialog);
	}

	@Test
	public void backOnceToastsTwiceWithinDelayCloses() {
		MainActivity main = start(true);
		back(main);
		assertEquals(str(R.string.once_again_exit), latestToast());
		assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.TextViewInfo));
		// A second press 1300 ms after the first only toasts again, so the exit window is shorter
		// than that. A third press 1000 ms after the second exits, so each lone press opens a
		// window of between 1000 and 1300 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		back(main);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void helperDialogsShowTheirTextsAndRunTheCallbacks() {
		MainActivity main = start(true);
		List<String> calls = new ArrayList<>();
		BaseApplication.MessageCallBack callBack = new BaseApplication.MessageCallBack() {
			@Override
			public void onMessageCallBackOK() {
				calls.add("ok");
			}

			@Override
			public void onMessageCallBackNO() {
				calls.add("no");
			}
		};
		// Reopens the dialog once for the confirm button and once for the cancel button, so the
		// callback list records ok, then no.
		for (int id : new int[] {R.id.confirm, R.id.cancle}) {
			main.ShowMessageDialog(main, "删除提示", "确定删除文件？", "删除", "保留", callBack);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Texts come back in view order, and the fifth argument's label appears before the
			// fourth's.
			assertEquals(Arrays.asList("删除提示", "确定删除文件？", "保留", "删除"), texts(dialog.getWindow().getDecorView()));
			dialog.findViewById(id).performClick();
			assertFalse(dialog.isShowing());
		}
		main.ShowPromptDialog(main, "密码已修改", "知道了", callBack);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("密码已修改", "知道了"), texts(prompt.getWindow().getDecorView()));
		prompt.findViewById(R.id.tv_dialog_ok).performClick();
		assertFalse(prompt.isShowing());
		// Confirm gives ok, cancel gives no, and the prompt's single button gives ok again.
		assertEquals(Arrays.asList("ok", "no", "ok"), calls);

		main.ShowCardInfoDialog(main, "29.7G", "12.1G", "10MB/s", "98%");
		Dialog card = ShadowDialog.getLatestDialog();
		List<String> shown = texts(card.getWindow().getDecorView());
		// Only containment is checked, so other labels in the card dialog don't matter; the shown
		// list serves as the failure message.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("29.7G", "12.1G", "10MB/s", "98%")));
		assertTrue(card.isShowing());
	}
}
