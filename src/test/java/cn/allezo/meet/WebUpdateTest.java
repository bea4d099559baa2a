/*
 * Follows the web-service version check from a network change to the update screen. MainActivity
 * starts listening about ten seconds after start, and a Wi-Fi change starts NetworkCheckService; a
 * newer version then opens UpdateActivity, whose update button saves the APK as CarKit.apk in
 * SDCARDPATH and opens the installer. Setup gives consent, resets the connection flag and mounts
 * external storage at the saved file's grandparent, so the app's fixed path lands in the test's
 * own folder. WebServiceStandIn serves the version, notes and APK on port 9200 and is stopped
 * after each test.
 */
package cn.allezo.meet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import cn.allezo.meet.activity.UpdateActivity;
import cn.allezo.meet.service.NetworkCheckService;
import cn.allezo.meet.utils.NetworkUtil;
import standin.UpdateServerStandIn;
import standin.WebServiceStandIn;

/** The web-service version check: network change → NetworkCheckService → MainActivity's listener → UpdateActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebUpdateTest extends AppTestSupport {
	private WebServiceStandIn web;
	private File apk;
	private final File saved = new File(BaseApplication.SDCARDPATH, "CarKit.apk");

	@Override
	protected boolean startCamera() {
		return false;
	}

	@Before
	public void consentAndCard() {
		agree();
		// Resetting the flag to 0 means a later value of 2 can come only from the network change
		// the test makes.
		NetworkUtil.setConnFlag(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a phone's external storage stays where SDCARDPATH (a constant) found it; each test has a folder of its own
		ShadowEnvironment.setExternalStorageDirectory(saved.getParentFile().getParentFile().toPath());
		new File(BaseApplication.SDCARDPATH).mkdirs(); // the splash screen makes it (CreateDevFilePath)
	}

	@After
	public void stopWeb() {
		if (web != null) {
			web.stop();
		}
	}

	private void serve(String version, int size) throws Exception {
		apk = new File(app.getCacheDir(), "web.apk");
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		Files.write(apk.toPath(), bytes);
		// The notes hold the literal text /r/n, which the update screen splits into two list
		// lines.
		web = WebServiceStandIn.start(9200, version, "修复录像问题/r/n优化连接", apk, "13800000000", "123456", "7");
	}

	/** MainActivity runs with consent; it listens for network changes 10 s after start. */
	private static void startMain() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Eleven seconds of looper time pass the ten-second delay before the listener is
		// registered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
	}

	/** The network changes: MainActivity's receiver starts NetworkCheckService, which runs to its end. */
	private NetworkCheckService networkChange(boolean up) {
		setWifi(up);
		// The receiver's service start is only recorded, so the service is built from that intent
		// and run by hand with flags 0 and start id 1. The wait ends when the service stops
		// itself.
		ServiceController<NetworkCheckService> service = Robolectric.buildService(NetworkCheckService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitFor("network check", 5000, () -> shadowOf(service.get()).isStoppedBySelf());
		return service.get();
	}

	private UpdateActivity updateScreen() {
		Intent intent = waitForStarted("UpdateActivity", 5000, WebUpdateTest::isUpdateScreen);
		return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
	}

	private static boolean isUpdateScreen(Intent i) {
		return i.getComponent() != null && i.getComponent().getClassName().equals(UpdateActivity.class.getName());
	}

	private static boolean isInstaller(Intent i) {
		return Intent.ACTION_VIEW.equals(i.getAction()) && "application/vnd.android.package-archive".equals(i.getType());
	}

	private static String text(UpdateActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String progressText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_progress_num)).getText().toString();
	}

	@Test
	public void newerVersionOpensUpdateScreenAndUpdateDownloadsAndInstalls() throws Exception {
		serve("2.1.3", 1536 * 1024);
		startMain();
		networkChange(true);
		// NetworkCheckService leaves the flag at 2 when it finds the network up; the network-down
		// test asserts it is not reached.
		assertEquals(2, NetworkUtil.getConnFlag());
		UpdateActivity screen = updateScreen();
		assertEquals("2.1.3", text(screen, R.id.version));
		// 1536 KB shows as 1.5MB, while the 960 KB file in the cancel test shows as 960.0KB: under
		// a megabyte the size is in KB with one decimal.
		assertEquals("1.5MB", text(screen, R.id.size));
		ListView lines = screen.findViewById(R.id.listview);
		assertEquals(2, lines.getAdapter().getCount());
		assertEquals("修复录像问题", lines.getAdapter().getItem(0));
		assertEquals("优化连接", lines.getAdapter().getItem(1));

		screen.findViewById(R.id.update).performClick();
		Intent install = waitForStarted("installer", 15000, WebUpdateTest::isInstaller);
		assertArrayEquals(Files.readAllBytes(apk.toPath()), installerApk(install));
		// The installer gets the same bytes that were saved to CarKit.apk.
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
		assertEquals("100%", progressText());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void dontRemindVersionAndNewestVersionOpenNothing() throws Exception {
		serve("2.1.3", 1000);
		startMain();
		networkChange(true);
		UpdateActivity screen = updateScreen();
		((CheckBox) screen.findViewById(R.id.check)).performClick();
		screen.findViewById(R.id.cancle).performClick();
		assertTrue(screen.isFinishing());
		networkChange(true);
		runFor(1500);
		assertFalse(anyStarted(WebUpdateTest::isUpdateScreen));

		web.stop();
		serve("2.1.2", 1000);
		// Clearing the Version preferences removes the stored choice, so version 2.1.2 stays
		// silent only because it is not newer.
		app.getSharedPreferences("Version", 0).edit().clear().commit();
		networkChange(true);
		runFor(1500);
		assertFalse(anyStarted(WebUpdateTest::isUpdateScreen));
	}

	@Test
	public void cancelDeletesPartialFile() throws Exception {
		serve("2.1.3", 960 * 1024);
		// 200 ms per chunk keeps the 960 KB download running until the cancel tap.
		web.setChunkDelayMs(200);
		startMain();
		networkChange(true);
		UpdateActivity screen = updateScreen();
		assertEquals("960.0KB", text(screen, R.id.size));
		screen.findViewById(R.id.update).performClick();
		waitFor("percent", 5000, () -> progressText().endsWith("%"));
		assertTrue(saved.exists());
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
		assertTrue(screen.isFinishing());
		// CarKit.apk existed once the percent showed, and cancelling must delete it.
		waitFor("partial file deleted", 5000, () -> !saved.exists());
		runFor(500);
		assertFalse(anyStarted(WebUpdateTest::isInstaller));
	}

	@Test
	public void networkDownLeavesFlagShortOf2AndRunsNeitherCheck() throws Exception {
		serve("2.1.3", 1000);
		// A store server with a newer code also runs on 9100, so the checks below show that
		// neither the web check nor the store check runs while the network is down.
		UpdateServerStandIn store = UpdateServerStandIn.start(9100, app.getPackageName(), 21, "2.2", "说明", apk);
		try {
			setWifi(false);
			startMain();
			networkChange(false);
			assertNotEquals(2, NetworkUtil.getConnFlag());
			runFor(1500);
			assertFalse(anyStarted(WebUpdateTest::isUpdateScreen));
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// No store update dialog may have appeared either.
				assertFalse(d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).contains("新版本"));
			}
		} finally {
			store.stop();
		}
	}
}
