package cn.allezo.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/** Shared by the tests: the camera stand-in on 127.0.0.1, the phone's network, waiting on the main looper. */
public abstract class AppTestSupport {

	protected Application app;
	protected CameraStandIn camera;
	protected File card;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// FileProvider keeps the folders of the first test that used it; each test has its own folders
		java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		card = new File(app.getCacheDir(), "card");
		if (startCamera()) {
			camera = CameraStandIn.start(card);
		}
	}

	@After
	public void tearDownApp() {
		if (camera != null) {
			camera.stop();
		}
		System.clearProperty("camera.model");
		System.clearProperty("camera.nocard");
		System.clearProperty("camera.noclock");
	}

	/** Tests that need no camera return false. */
	protected boolean startCamera() {
		return true;
	}

	/** Consent as a first run through the splash leaves it; BaseApplication then creates the device API. */
	protected void agree() {
		app.getSharedPreferences("SAVE", Context.MODE_PRIVATE).edit().putBoolean("isAgree", true).commit();
	}

	/** The phone joins the camera's Wi-Fi (or drops it) and Android sends the connectivity broadcast. */
	protected void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(connected ? "HZ-DVR" : "<unknown ssid>");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while real time passes, until the condition holds; fails after the timeout. */
	protected static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The latest toast's text: a plain toast's, or the TextView in a custom toast view (BaseApplication.showToast). */
	protected static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		if (toast.getView() == null) {
			return ShadowToast.getTextOfLatestToast();
		}
		List<String> texts = texts(toast.getView());
		return texts.isEmpty() ? null : texts.get(0);
	}

	protected static void waitForToast(String text, long timeoutMs) {
		waitFor("toast " + text, timeoutMs, () -> text.equals(latestToast()));
	}

	/** The texts of the visible TextViews under a view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The visible view under root showing exactly this text. */
	protected static View viewWithText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static View decor(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** Runs the main looper while this much real time passes (for things that must NOT happen). */
	protected static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitFor("", ms + 1000, () -> System.currentTimeMillis() > end);
	}

	/** Waits for a started activity whose intent matches; other starts met on the way are dropped. */
	protected Intent waitForStarted(String what, long timeoutMs, java.util.function.Predicate<Intent> match) {
		Intent[] found = new Intent[1];
		waitFor(what, timeoutMs, () -> {
			for (Intent i = nextStarted(); i != null && found[0] == null; i = nextStarted()) {
				found[0] = match.test(i) ? i : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The APK handed to the installer: other apps read only a content Uri they are granted (file:// throws from API 24 on). */
	protected byte[] installerApk(Intent install) throws IOException {
		assertEquals("content", install.getData().getScheme());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
			return in.readAllBytes();
		}
	}

	/** Drains the started activities; true if one of them matched. */
	protected boolean anyStarted(java.util.function.Predicate<Intent> match) {
		boolean any = false;
		for (Intent i = nextStarted(); i != null; i = nextStarted()) {
			any |= match.test(i);
		}
		return any;
	}
}
