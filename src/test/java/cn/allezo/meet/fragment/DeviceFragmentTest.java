/*
 * Drives DeviceFragment on MainActivity's device tab. Each test starts from reset statics, a new
 * AVAPIs in BaseApplication and a new MainActivity, and connect() brings the preview up through
 * the connect dialog. cameraSays() talks to the camera on its own socket, either acting as the
 * camera's buttons would or reading its status, so camera state can change behind the app's back.
 * Results are read from views, toasts, dialogs, started intents, files under card and in app
 * storage, and DVConfig.
 */
package cn.allezo.meet.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.AppTestSupport;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.MainActivity;
import cn.allezo.meet.R;
import cn.allezo.meet.device.CameraFileListActivity;
import cn.allezo.meet.device.CameraSetActivity;
import cn.allezo.meet.device.data.DVConfig;

/** DeviceFragment on MainActivity's device tab against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceFragmentTest extends AppTestSupport {

	private MainActivity main;

	@Before
	public void openDeviceTab() throws Exception {
		// statics a previous test's preview may have left behind
		DeviceFragment.isGetVideoDataSuccess = false;
		// These statics outlive the activity, so one test's preview or recording state would
		// otherwise leak into the next. SHOW_RECORD_LABLE is private and static, which is why
		// setInt takes a null target.
		BaseApplication.CAMERA_RECORD_STATE = false;
		declared("SHOW_RECORD_LABLE").setInt(null, 99);
		agree();
		// A new API instance starts with empty queues and no socket, so nothing from an earlier
		// test's connection is reused.
		BaseApplication.getInstance().setAvApIs(AVAPIs.IOCTL_Initialize());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	@After
	public void stopPreview() {
		device().closePrewThread();
		idle();
	}

	@Test
	public void connectSyncsClockStoresStatusAndStartsPreview() throws Exception {
		// Setting a fixed past clock lets the last check prove that the connection rewrote it.
		// Resolution 0 makes the fps label read 1080P@30fps, while the other tests, which leave
		// the camera's own setting in place, expect 720P@30fps.
		cameraSays(AVAPIs.DATE_TIME_SET, "20200101000000");
		cameraSays(AVAPIs.SET_VIDEO_RESOLUTION, "0");
		connect("1080P@30fps");
		assertEquals(str(R.string.connection_is_successful), latestToast());
		assertEquals(View.GONE, view(R.id.bg_preview).getVisibility());
		DVConfig config = new DVConfig(app);
		assertEquals(0, config.getVideoResolution());
		assertEquals("v1.2.0", config.getVersion());
		assertEquals("127.0.0.1", config.getDevIp());
		// Field 8 of the status is the clock in the form yyyy-MM-dd HH:mm:ss; if it were left at
		// the value set above, the skew would be years rather than under 60 s.
		String clock = cameraSays(AVAPIs.DEVICE_STATUS_GET, " ").split(",")[8];
		long skew = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(clock).getTime() - System.currentTimeMillis();
		assertTrue("camera clock " + clock, Math.abs(skew) < 60_000);
	}

	@Test
	public void connectRefusedWithoutWifiForOtherModelAndSilentCamera() {
		// Wi-Fi is still off here, so connecting must end in the not-connected toast.
		view(R.id.imgbtn_preview).performClick();
		dialogButton(R.id.utils_alert_connect);
		assertEquals(str(R.string.not_connect_unpreviewable), latestToast());

		// With another camera model, the connection must end with flag_haizhen and no preview.
		System.setProperty("camera.model", "X");
		setWifi(true);
		view(R.id.bg_preview).performClick();
		dialogButton(R.id.utils_alert_connect);
		waitForToast(str(R.string.flag_haizhen), 8000);
		assertFalse(DeviceFragment.isGetVideoDataSuccess);
		assertEquals(View.GONE, view(R.id.tv_fps).getVisibility());
		ShadowToast.reset(); // trying again on the same Wi-Fi must answer again, not hang
		view(R.id.bg_preview).performClick();
		dialogButton(R.id.utils_alert_connect);
		waitForToast(str(R.string.flag_haizhen), 8000);

		System.clearProperty("camera.model");
		System.setProperty("camera.noclock", "true");// the clock is refused: the wait ends with a message
		view(R.id.bg_preview).performClick();
		dialogButton(R.id.utils_alert_connect);
		waitForToast(str(R.string.connect_unstable), 8000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(DeviceFragment.isGetVideoDataSuccess);

		// A camera that no longer answers gets the longest wait, 20 s, for the Wi-Fi error toast.
		camera.stop();
		view(R.id.bg_preview).performClick();
		dialogButton(R.id.utils_alert_connect);
		waitForToast(str(R.string.wifi_error_or_connect_unstable), 20000);
		assertFalse(DeviceFragment.isGetVideoDataSuccess);
	}

	@Test
	public void recordingLabelBlinksWhileCameraRecords() throws Exception {
		connect("720P@30fps");
		View label = view(R.id.camera_recording_label);
		assertEquals(View.GONE, label.getVisibility());
		// Recording starts on the camera side, so the label must follow the camera's state (shown,
		// hidden, shown again), and the record button must switch to its stop text.
		cameraSays(AVAPIs.RECORD_START, "");
		waitFor("label shown", 3000, () -> label.getVisibility() == View.VISIBLE);
		waitFor("label hidden", 3000, () -> label.getVisibility() == View.GONE);
		waitFor("label shown again", 3000, () -> label.getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.stop_the_video), text(R.id.tv_camera_record));
	}

	@Test
	public void snapPlaysShutterDownloadsPhotoAndShowsFramedThumbnail() throws Exception {
		connect("720P@30fps");
		view(R.id.tv_camera_snap).performClick();
		// The shutter sound is checked at once, before the photo arrives.
		assertTrue(shadowOf(shutter()).wasResourcePlayed(R.raw.camera_focus));
		waitForToast(str(R.string.saved_photo_album), 10000);
		// Exactly one file must be in card's photo folder, and the app's copy under samdv/PIC in
		// its Documents folder must have the same name and bytes.
		File[] photos = new File(card, "photo").listFiles();
		assertEquals(1, photos.length);
		File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "samdv/PIC/" + photos[0].getName());
		assertArrayEquals(Files.readAllBytes(photos[0].toPath()), Files.readAllBytes(saved.toPath()));
		ImageView thumb = view(R.id.iv_snap_pictrue_client);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		Bitmap framed = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		// The thumbnail is 310 by 160 with a white frame: pixel (2, 80), on the left edge at mid
		// height, is white, and pixel (155, 40) inside is not. NATIVE graphics mode is what gives
		// these bitmaps real pixels.
		assertEquals(310, framed.getWidth());
		assertEquals(160, framed.getHeight());
		assertEquals(Color.WHITE, framed.getPixel(2, 80));
		assertTrue(framed.getPixel(155, 40) != Color.WHITE);
	}

	@Test
	public void recordButtonStartsAndStopsCameraRecording() {
		connect("720P@30fps");
		// Recordings are counted before the click, so the later check expects exactly one more
		// .mp4 than loop_rec already held.
		int recordings = new File(card, "loop_rec").list((dir, name) -> name.endsWith(".mp4")).length;
		view(R.id.tv_camera_record).performClick();
		waitForToast(str(R.string.start_video), 5000);
		waitFor("stop button", 3000, () -> str(R.string.stop_the_video).equals(text(R.id.tv_camera_record)));
		view(R.id.tv_camera_record).performClick();
		waitForToast(str(R.string.stop_video), 5000);
		assertEquals(recordings + 1, new File(card, "loop_rec").list((dir, name) -> name.endsWith(".mp4")).length);
		waitFor("start button", 3000, () -> str(R.string.start_the_video).equals(text(R.id.tv_camera_record)));
	}

	@Test
	public void cameraWithoutCardRefusesRecordingAndSilentCameraFailsSnap() {
		connect("720P@30fps");
		// With no card in the camera, the start is refused and the button keeps its start text.
		System.setProperty("camera.nocard", "true");
		view(R.id.tv_camera_record).performClick();
		waitForToast(str(R.string.tf_card_not_detected), 5000);
		assertEquals(str(R.string.start_the_video), text(R.id.tv_camera_record));

		camera.stop();
		view(R.id.tv_camera_snap).performClick();
		waitForToast(str(R.string.snap_failure), 8000);
	}

	@Test
	public void micSwitchTurnsCameraMicOffAndOnWithIconAndToast() throws Exception {
		connect("720P@30fps");
		ImageView mic = view(R.id.img_camera_mic_switch);
		assertEquals(R.drawable.camera_mic_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
		mic.performClick();
		waitForToast(str(R.string.stop_mic_record), 3000);
		assertEquals(R.drawable.camera_mic_off, shadowOf(mic.getDrawable()).getCreatedFromResId());
		// Status field 4 follows the mic, 0 when off and 1 when on; SettingsSupport stores the
		// same field as RecordState.
		assertEquals("0", cameraSays(AVAPIs.DEVICE_STATUS_GET, " ").split(",")[4]);
		mic.performClick();
		waitForToast(str(R.string.start_mic_record), 3000);
		assertEquals(R.drawable.camera_mic_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
		assertEquals("1", cameraSays(AVAPIs.DEVICE_STATUS_GET, " ").split(",")[4]);
	}

	@Test
	public void fullScreenGoesLandscapeWithoutBarsAndBackReturnsPortrait() {
		view(R.id.img_screen_switch).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		assertEquals(View.GONE, view(R.id.rl_live_title).getVisibility());
		assertEquals(View.GONE, view(R.id.radioGroup).getVisibility());
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		view(R.id.iv_camera_live_back).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertEquals(View.VISIBLE, view(R.id.rl_live_title).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.radioGroup).getVisibility());
		assertEquals(View.GONE, view(R.id.iv_camera_live_back).getVisibility());
	}

	@Test
	public void wifiChangeStopsPreviewAndResetsRecordButton() throws Exception {
		connect("720P@30fps");
		cameraSays(AVAPIs.RECORD_START, "");
		waitFor("stop button", 3000, () -> str(R.string.stop_the_video).equals(text(R.id.tv_camera_record)));
		// The broadcast alone, after one idle, must stop the preview.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		idle();
		assertFalse(DeviceFragment.isGetVideoDataSuccess);
		assertEquals(View.VISIBLE, view(R.id.bg_preview).getVisibility());
		assertEquals(View.GONE, view(R.id.tv_fps).getVisibility());
		// The record button and label are checked only after 1.2 s of real time and another idle,
		// which leaves room for a reset that runs later than the broadcast.
		Thread.sleep(1200);
		idle();
		assertEquals(str(R.string.start_the_video), text(R.id.tv_camera_record));
		assertEquals(View.GONE, view(R.id.camera_recording_label).getVisibility());
	}

	@Test
	public void mediaTabWhilePreviewingAsksToDisconnectFirst() {
		connect("720P@30fps");
		// carRb opens the media tab, but while the preview runs it asks first: cancel keeps the
		// preview and the device tab, and confirm stops the preview and shows TAG_MediaFragment.
		view(R.id.carRb).performClick();
		idle();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(str(R.string.disconnect_device)));
		dialogButton(R.id.cancle);
		assertTrue(DeviceFragment.isGetVideoDataSuccess);
		assertFalse(device().isHidden());

		view(R.id.carRb).performClick();
		idle();
		dialogButton(R.id.confirm);
		assertFalse(DeviceFragment.isGetVideoDataSuccess);
		assertTrue(device().isHidden());
		Fragment media = main.getSupportFragmentManager().findFragmentByTag("TAG_MediaFragment");
		assertTrue(media.isAdded() && !media.isHidden());
	}

	@Test
	public void withoutConnectionControlsOpenTheConnectDialog() throws Exception {
		setWifi(true);
		for (int id : new int[] {R.id.iv_set, R.id.tv_camera_list, R.id.tv_camera_snap, R.id.tv_camera_record}) {
			// Each control must open a new dialog, different from the latest one before the click,
			// and that dialog is then cancelled.
			Dialog before = ShadowDialog.getLatestDialog();
			view(id).performClick();
			idle();
			assertNotSame(before, ShadowDialog.getLatestDialog());
			dialogButton(R.id.utils_alert_cancel);
		}
		// Reads started intents until none is left; none may open the settings or file-list
		// screens, and an intent with no component counts as an empty name.
		for (Intent started = nextStarted(); started != null; started = nextStarted()) {
			String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
			assertFalse(name, name.equals(CameraSetActivity.class.getName()) || name.equals(CameraFileListActivity.class.getName()));
		}
		assertFalse(shadowOf(shutter()).wasResourcePlayed(R.raw.camera_focus));
	}

	private DeviceFragment device() {
		return (DeviceFragment) main.getSupportFragmentManager().findFragmentByTag("TAG_DeviceFragment");
	}

	private <T extends View> T view(int id) {
		// The view is cast to whatever type the caller assigns it to; a wrong type fails with
		// ClassCastException at the call.
		return main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static Field declared(String name) throws NoSuchFieldException {
		Field field = DeviceFragment.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private SoundPool shutter() throws Exception {
		return (SoundPool) declared("picSp").get(device());
	}

	private static void dialogButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		// Idles so that work the click posts to the main looper has run before the caller checks
		// anything.
		idle();
	}

	/** On Wi-Fi, taps the preview and the dialog's connect button; the stream's first frames stop the wait animation. */
	private void connect(String fps) {
		setWifi(true);
		view(R.id.bg_preview).performClick();
		dialogButton(R.id.utils_alert_connect);
		try {
			// Waits up to 8 s for both the expected fps text and the hidden wait animation; on
			// timeout, the last toast is added to the message to show what the app reported
			// instead.
			waitFor("preview " + fps, 8000, () -> fps.equals(text(R.id.tv_fps)) && view(R.id.iv_camera_wait).getVisibility() == View.GONE);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", last toast " + latestToast());
		}
		assertTrue(DeviceFragment.isGetVideoDataSuccess);
	}

	/** Sends one command to the camera stand-in directly, as the camera's own buttons would act. */
	private static String cameraSays(int cmd, String value) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", Integer.getInteger("camera.port", 9001))) {
			socket.setSoTimeout(3000);
			socket.getOutputStream().write((cmd + " " + value + "\n").getBytes(StandardCharsets.UTF_8));
			String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			// Replies read "<cmd> <reply>", and everything after the first space is returned:
			// "1003 a,b" gives "a,b", and a line with no space comes back whole.
			return reply.substring(reply.indexOf(' ') + 1);
		}
	}
}
