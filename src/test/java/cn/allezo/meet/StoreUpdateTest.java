/*
 * Checks the app-store update path MainActivity runs on start: the version query, the single
 * update dialog, the download with its progress dialog, cancel and failure, and the storage
 * permission request code. serve writes a random APK of a given size to the cache directory and
 * starts UpdateServerStandIn on port 9100 with that version. One test instead runs a JDK
 * HttpServer on the same port that answers with a list of several apps. Consent and Wi-Fi are set
 * before each test, and the server is stopped after it so port 9100 is free for the next.
 * updateDialogs, download and isInstaller locate the dialogs and the installer intent that the
 * tests wait on.
 */
package cn.allezo.meet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import cn.allezo.meet.update.Common;
import standin.UpdateServerStandIn;

/** The app-store update check MainActivity makes on start, its download dialog and the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class StoreUpdateTest extends AppTestSupport {
	/**
	 * An installer intent is recognised as ACTION_VIEW carrying this MIME type.
	 */
	private static final String APK_TYPE = "application/vnd.android.package-archive";
	private UpdateServerStandIn store;
	private File apk;

	@Override
	protected boolean startCamera() {
		return false;
	}

	@Before
	public void consentAndNetwork() {
		agree();
		setWifi(true);
	}

	@After
	public void stopStore() {
		if (store != null) {
			store.stop();
		}
	}

	/**
	 * Seeding Random with the size makes the bytes repeatable for each size. The version name is
	 * 2.2. followed by the code, so code 21 gives the title suffix 2.2.21.
	 */
	private void serve(int versionCode, int size) throws Exception {
		apk = new File(app.getCacheDir(), "store.apk");
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		Files.write(apk.toPath(), bytes);
		store = UpdateServerStandIn.start(9100, app.getPackageName(), versionCode, "2.2." + versionCode, "修复若干问题", apk);
	}

	/**
	 * String.valueOf turns a null title into the text null, which never matches the prefix.
	 */
	private static List<AlertDialog> updateDialogs() {
		List<AlertDialog> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith("检测到新版本")) {
				out.add((AlertDialog) d);
			}
		}
		return out;
	}

	/** Waits for MainActivity's update dialog, taps 下载 and waits until the progress moves. */
	private static void download(MainActivity main) {
		// dialogUpdate is tested for null first because the wait can begin before the check has
		// answered.
		waitFor("update dialog", 5000, () -> main.dialogUpdate != null && main.dialogUpdate.isShowing());
		((AlertDialog) main.dialogUpdate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Non-zero progress shows the download has begun before the caller cancels it or stops the
		// server.
		waitFor("progress", 5000, () -> main.progressDialog.getProgress() > 0);
	}

	private static boolean isInstaller(Intent i) {
		return Intent.ACTION_VIEW.equals(i.getAction()) && APK_TYPE.equals(i.getType());
	}

	@Test
	public void newerVersionShowsOneDialogAndDownloadOpensInstaller() throws Exception {
		// A 1536 KB file is 1.5 MB, and the progress text shows it as 1/ 1 MB in whole megabytes.
		serve(21, 1536 * 1024);
		store.setChunkDelayMs(50); // a link slower than the progress dialog's opening
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("update dialog", 5000, () -> !updateDialogs().isEmpty());
		// Another 500 ms lets any duplicate check finish, so a count of one shows that only a
		// single dialog was raised.
		runFor(500);
		assertEquals(1, updateDialogs().size());
		AlertDialog dialog = updateDialogs().get(0);
		assertEquals("检测到新版本2.2.21", shadowOf(dialog).getTitle().toString());
		assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent install = waitForStarted("installer", 10000, StoreUpdateTest::isInstaller);
		// The bytes the installer intent leads to must equal the served file exactly.
		assertArrayEquals(Files.readAllBytes(apk.toPath()), installerApk(install));
		assertTrue(texts(main.progressDialog.getWindow().getDecorView()).contains("1/ 1 MB"));
		// After a finished download the progress dialog keeps its final text but is no longer
		// shown.
		assertFalse(main.progressDialog.isShowing());
	}

	@Test
	public void sameVersionOrSilentServerShowsNoDialog() throws Exception {
		// Version code 20 must not count as newer. Then, with the server stopped, a second
		// MainActivity gets no answer and must also show no dialog.
		serve(20, 1000);
		Robolectric.buildActivity(MainActivity.class).setup();
		runFor(1500);
		store.stop();
		store = null;
		Robolectric.buildActivity(MainActivity.class).setup();
		runFor(1500);
		assertTrue(updateDialogs().isEmpty());
	}

	@Test
	public void appListAnswerIsTakenFromThisAppsEntryAndSmallDownloadCountsBytes() throws Exception {
		// Only the entry whose package matches this app may be used. The other entry has a higher
		// version and a different URL, so picking it would change the title and message checked
		// below.
		String list = "[{\"package\":\"cn.example.other\",\"versionCode\":99,\"versionName\":\"9.9\","
				+ "\"buildUpdateDescription\":\"别的应用\",\"downloadURL\":\"http://127.0.0.1:9100/other.apk\"},"
				+ "{\"package\":\"" + app.getPackageName() + "\",\"versionCode\":21,\"versionName\":\"2.2\","
				+ "\"buildUpdateDescription\":\"列表中的说明\",\"downloadURL\":\"http://127.0.0.1:9100/small.apk\"}]";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9100), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			try {
				// The handler thread sleeps 500 ms before answering /small.apk, and other paths
				// answer at once.
				Thread.sleep(path.equals("/small.apk") ? 500 : 0); // a link slower than the progress dialog's opening
			} catch (InterruptedException e) {
				return;
			}
			// /app/list returns the JSON, /small.apk returns 600 zero bytes, and any other path
			// gets 404 with no body (length -1).
			byte[] body = path.equals("/app/list") ? list.getBytes(UTF_8) : path.equals("/small.apk") ? new byte[600] : null;
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			download(main);
			assertEquals("检测到新版本2.2", shadowOf((AlertDialog) main.dialogUpdate).getTitle().toString());
			assertEquals("列表中的说明", shadowOf((AlertDialog) main.dialogUpdate).getMessage().toString());
			waitForStarted("installer", 5000, StoreUpdateTest::isInstaller);
			// 600 bytes is below a kilobyte, so the progress counts in Bytes.
			assertTrue(texts(main.progressDialog.getWindow().getDecorView()).contains("600/600 Bytes"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cancelStopsDownloadAndBrokenDownloadShowsFailure() throws Exception {
		serve(21, 1024 * 1024);
		// 200 ms per chunk keeps the 1 MB download running long enough to cancel midway.
		store.setChunkDelayMs(200);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		download(main);
		idle();
		// Progress is shown in KB here: the count so far over the 1024 KB total.
		assertTrue(texts(main.progressDialog.getWindow().getDecorView()).stream().anyMatch(t -> t.matches("\\d+/1024 KB")));
		main.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.progressDialog.isShowing());
		// The partial download sits in HiHZ.apk under Common.getLocalDir. Its length is sampled
		// twice, 700 ms apart, to show writing has stopped, and it must be short of the full 1 MB.
		File part = new File(Common.getLocalDir(), "HiHZ.apk");
		runFor(500);
		long length = part.length();
		runFor(700);
		assertEquals(length, part.length());
		assertTrue(length < 1024 * 1024);
		assertFalse(anyStarted(StoreUpdateTest::isInstaller));

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		download(again);
		// Stopping the server mid-download must end in the failure text and not in an installer
		// start.
		store.stop();
		store = null;
		waitFor("下载失败", 5000, () -> texts(again.progressDialog.getWindow().getDecorView()).contains("下载失败"));
		assertFalse(anyStarted(StoreUpdateTest::isInstaller));
	}

	@Test
	public void storagePermissionIsAskedWithCode10003WhichMainActivityHandles() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// 10003 is the request code of the storage request. Replying with both permissions denied
		// must reach MainActivity's handler, which logs the failure under the MainActivity tag.
		assertEquals(10003, request.requestCode);
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		main.onRequestPermissionsResult(10003, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.contains("READ_AND_WRITE_REQUEST_CODE FAIL")));

		// Once storage and both location permissions are granted, a new MainActivity requests
		// nothing.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
	}
}
