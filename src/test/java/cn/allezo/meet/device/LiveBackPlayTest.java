/*
 * Plays recordings from the list in LiveBackPlayActivity against the camera. play taps a cell,
 * checks that the started intent carries the recording's path under loop_rec, builds the player
 * and hands its preview callbacks a Surface. seek moves the bar and ends the touch as a finger
 * would. The tests read the seek bar in whole seconds and use the second client's commands to see
 * or change what the camera has open.
 */
package cn.allezo.meet.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.R;

@RunWith(RobolectricTestRunner.class)
public class LiveBackPlayTest extends FileListSupport {

	/** Taps the recording in the list and opens the player it starts; its Surface comes as Android makes it. */
	private ActivityController<LiveBackPlayActivity> play(CameraFileListActivity list, String name) {
		tap(list.findViewById(R.id.loop_grid), time(name));
		// The player is built from the intent the tap started, since building it is left to the
		// test.
		Intent intent = nextStarted();
		assertEquals(LiveBackPlayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("loop_rec/" + name, intent.getStringExtra("path"));
		ActivityController<LiveBackPlayActivity> player = Robolectric.buildActivity(LiveBackPlayActivity.class, intent).setup();
		SurfaceView view = player.get().findViewById(R.id.sv_preview);
		Surface surface = new Surface(new SurfaceTexture(0));
		// The holder answers getSurface with that Surface and null for every other method, so the
		// callbacks may rely only on getSurface; a method returning a primitive would fail on the
		// null.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
		// The callbacks are copied first so one that adds or removes callbacks does not disturb
		// the loop; each gets surfaceCreated and then surfaceChanged at 1280x720.
		for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
		}
		return player;
	}

	private static void seek(SeekBar bar, int seconds) {
		bar.setProgress(seconds);
		// After setting the progress, calls the stop-tracking method as a lifted finger would; the
		// test relies on that call to seek.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void playbackAdvancesPausesResumesSeeksAndIsClosedOnLeaving() {
		CameraFileListActivity list = openList();
		ActivityController<LiveBackPlayActivity> player = play(list, recordings("loop_rec").get(0));
		LiveBackPlayActivity screen = player.get();
		SeekBar bar = screen.findViewById(R.id.mediacontroller_progress);
		TextView now = screen.findViewById(R.id.tv_current_time);
		// A 01:00 total and a maximum of 60 show that the bar counts seconds; the current-time
		// label follows it as 00:ss.
		assertEquals("01:00", ((TextView) screen.findViewById(R.id.tv_total_time)).getText().toString());
		assertEquals(60, bar.getMax());
		// Allows up to 12 s for two seconds of frames; by then the wait icon must be hidden.
		waitFor("frames", 12000, () -> bar.getProgress() >= 2);
		assertEquals(String.format("00:%02d", bar.getProgress()), now.getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.iv_camera_wait).getVisibility());

		screen.findViewById(R.id.iv_play).performClick();
		// The first 500 ms lets frames already on the way arrive, so the progress read after it
		// must then hold for 1.5 s.
		settle(500);
		int at = bar.getProgress();
		settle(1500);
		assertEquals(at, bar.getProgress());
		screen.findViewById(R.id.iv_play).performClick();
		waitFor("playing again", 3000, () -> bar.getProgress() > at);

		// After seeking to 40 the label must show 00:40 at once, and playback must carry on from
		// there: above 40 within 5 s but still below 45.
		seek(bar, 40);
		assertEquals("00:40", now.getText().toString());
		waitFor("frames from 40 s", 5000, () -> bar.getProgress() > 40);
		assertTrue(bar.getProgress() + "", bar.getProgress() < 45);
		assertEquals(String.format("00:%02d", bar.getProgress()), now.getText().toString());

		// Pausing the player finishes it; the second client then polls until the camera replies
		// "9", which the test expects once playback is closed.
		player.pause();
		assertTrue(screen.isFinishing());
		waitFor("playback closed on the camera", 3000, () -> "9".equals(command(AVAPIs.NET_PLAYBACK_PAUSE, "")));
	}

	@Test
	public void filesTheCameraCannotOpenAndARefusedSeekAreReported() {
		CameraFileListActivity list = openList();
		List<String> names = recordings("loop_rec");
		// The newest recording is deleted from the card before playing, so the camera cannot open
		// it.
		assertTrue(new File(card, "loop_rec/" + names.get(0)).delete());
		ActivityController<LiveBackPlayActivity> player = play(list, names.get(0));
		waitForToast(str(R.string.device_failed_opend_file), 5000);
		player.pause();
		System.setProperty("camera.nocard", "true");// the card taken out after listing
		player = play(list, names.get(1));
		waitForToast(str(R.string.device_operation_failure), 5000);
		player.pause();
		System.clearProperty("camera.nocard");

		// With the card back, playback starts normally; the file is then closed from outside, so
		// the next seek must fail with failed_to_get_file.
		player = play(list, names.get(1));
		SeekBar bar = player.get().findViewById(R.id.mediacontroller_progress);
		waitFor("frames", 12000, () -> bar.getProgress() >= 1);
		assertEquals("1", command(AVAPIs.NET_PLAYBACK_FILE_CLOSE, ""));// the camera no longer has the file open
		seek(bar, 30);
		waitForToast(str(R.string.failed_to_get_file), 3000);
		player.pause();
	}
}
