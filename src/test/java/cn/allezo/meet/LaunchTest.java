/*
 * Drives SplashActivity through its consent choices and checks where each path leads. Agreeing
 * stores isAgree in the SAVE preferences, creates the application's device API and opens
 * MainActivity. Refusing finishes the splash with nothing stored. A later launch that already has
 * consent skips the question: outside China it goes straight on, and under a Chinese locale it
 * first shows an image for two seconds. Each test builds SplashActivity through Robolectric, then
 * drains the recorded starts with nextMain to find MainActivity's launch.
 */
package cn.allezo.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.time.Duration;

import cn.allezo.meet.activity.SplashActivity;
import cn.allezo.meet.service.NetworkCheckService;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestSupport {

	@Override
	protected boolean startCamera() {
		return false;
	}

	/**
	 * Pulls recorded starts until one names MainActivity and discards the others on the way. It
	 * returns null once nextStarted runs out, which the refusal test uses to show that
	 * MainActivity never opened.
	 */
	private Intent nextMain() {
		Intent main = nextStarted();
		while (main != null && !MainActivity.class.getName().equals(main.getComponent().getClassName())) {
			main = nextStarted();
		}
		return main;
	}

	@Test
	public void firstRunAgreeSavesConsentCreatesDeviceApiAndOpensMain() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(viewWithText(decor(splash), str(R.string.agree)));
		// No device API exists before the tap, so the non-null check after the tap shows that
		// agreeing created it.
		assertNull(BaseApplication.getInstance().getAvapIs());
		splash.findViewById(R.id.id_agree).performClick();
		assertTrue(app.getSharedPreferences("SAVE", Context.MODE_PRIVATE).getBoolean("isAgree", false));
		assertNotNull(BaseApplication.getInstance().getAvapIs());
		Intent main = nextMain();
		assertNotNull(main);
		assertTrue(splash.isFinishing());
		// Robolectric only records the start, so the captured intent is replayed into a fresh
		// MainActivity.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertTrue(((RadioButton) activity.findViewById(R.id.recoderRb)).isChecked());
		View device = activity.getSupportFragmentManager().findFragmentByTag("TAG_DeviceFragment").getView();
		assertTrue(device.isShown());
	}

	@Test
	public void firstRunDisagreeClosesWithoutConsent() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(viewWithText(decor(splash), str(R.string.disagree)));
		splash.findViewById(R.id.id_degree).performClick();
		assertTrue(splash.isFinishing());
		assertNull(nextMain());
		assertFalse(app.getSharedPreferences("SAVE", Context.MODE_PRIVATE).getBoolean("isAgree", false));
	}

	@Test
	public void consentGivenOutsideChinaGoesStraightToMainWithFoldersAndNetworkCheck() throws IOException {
		agree();
		// Deletes the app folder tree deepest-first, since reverse path order puts children before
		// their parents. The later directory checks then show that the splash created every folder
		// rather than finding old ones.
		File samdv = new File(BaseApplication.SDCARDPATH);
		if (samdv.exists()) {
			try (Stream<Path> files = Files.walk(samdv.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.isFinishing());
		assertNotNull(nextMain());
		BaseApplication base = BaseApplication.getInstance();
		for (String dir : new String[] {base.getPicDir(), base.getVidDir(), base.getVidCacheDir(), base.getShareDir(),
				base.getDownLoadDir(), base.gettThumbnailDir(), base.getLockDir()}) {
			assertTrue(dir, new File(dir).isDirectory());
		}
		// Besides opening MainActivity, the splash must have started NetworkCheckService as the
		// next recorded service.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NetworkCheckService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void consentGivenInChinaShowsSplashImageForTwoSeconds() {
		agree();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.id_iv_splash).getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.id_ll_main).getVisibility());
		// After 1900 ms of main-looper time the two-second delay has not passed, so nothing has
		// started and the splash stays open. Another 200 ms passes the 2000 ms mark, and the start
		// happens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(nextMain());
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNotNull(nextMain());
		assertTrue(splash.isFinishing());
	}
}
