/*
 * Drives the camera's recording list screen against a camera whose card is a local directory,
 * using the helpers of FileListSupport. Each test opens the list and checks it against what the
 * card holds. expected rebuilds the grid's text from the file names, and pull simulates drags that
 * refresh or load more. download and downloadFully walk through the select, download and confirm
 * dialogs until the file reaches an album folder. command sends requests from a second client to
 * change the camera's state behind the app, such as formatting the card or recording a clip.
 */
package cn.allezo.meet.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.album.VideoManageActivity;
import cn.allezo.meet.album.entity.FileEntity;

/**
 * The 800dp screen height decides which cells the grid lays out as children; the tests read cells
 * by child index, and tap only searches laid-out children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class CameraFileListTest extends FileListSupport {

	/** Header dates, start times and durations as the grid shows the recordings. */
	private static List<String> expected(List<String> names) {
		List<String> out = new ArrayList<>();
		String lastDate = "";
		for (String name : names) {
			// A header is added only when the date changes, so recordings that share a date sit
			// under one header as long as they are adjacent in names.
			if (!date(name).equals(lastDate)) {
				out.add(lastDate = date(name));
			}
			// Skips the underscore and the eight date digits, drops the extension and splits the
			// rest on '_': the first piece is the start hhmmss, and the last six characters of the
			// second are the end hhmmss. For pieces 120000 and one ending 120130, s is 43290 -
			// 43200 = 90, shown as 01:30.
			String[] t = name.substring(name.indexOf('_') + 9, name.lastIndexOf('.')).split("_");
			int s = seconds(t[1].substring(t[1].length() - 6)) - seconds(t[0]);
			out.add(time(name));
			out.add(String.format("%02d:%02d", s / 60, s % 60));
		}
		return out;
	}

	/**
	 * Converts six digits hhmmss to seconds of the day, e.g. 012030 gives 3600 + 1200 + 30 = 4830;
	 * the input needs at least six digits.
	 */
	private static int seconds(String hhmmss) {
		return Integer.parseInt(hhmmss.substring(0, 2)) * 3600 + Integer.parseInt(hhmmss.substring(2, 4)) * 60 + Integer.parseInt(hhmmss.substring(4, 6));
	}

	@Test
	public void loopListShowsFirstPageNewestFirstUnderDateHeadersWithThumbnails() {
		CameraFileListActivity list = openList();
		GridView grid = list.findViewById(R.id.loop_grid);
		// Only the six newest recordings are expected, so the first page the list fetches holds
		// six.
		assertEquals(expected(recordings("loop_rec").subList(0, 6)), texts(grid));
		// Child 3 must be a recording cell with an icon; the thumbnail counts as loaded once its
		// drawable is a bitmap 160 pixels wide.
		ImageView icon = grid.getChildAt(3).findViewById(R.id.iv_file_item_icon);
		waitFor("thumbnail from the camera", 5000, () -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 160);
	}

	@Test
	public void emptyCardShowsNoData() {
		// Empties the card through the second client before the list opens, so the list's first
		// fetch finds nothing.
		assertEquals("70", command(AVAPIs.NET_FORMAT_SDCARD, ""));
		CameraFileListActivity list = openList();
		assertEquals(View.VISIBLE, list.findViewById(R.id.rl_camera_file_not_data).getVisibility());
		assertEquals(str(R.string.temporarily_no_data), latestToast());
		pull(list, 100, 400);// nothing shown to refresh from
		assertEquals(str(R.string.refresh_the_abnormal), latestToast());
	}

	@Test
	public void emergencyListIsFetchedOnItsFirstVisitOnly() {
		CameraFileListActivity list = openList();
		GridView grid = list.findViewById(R.id.gsensor_grid);
		// The emergency grid has no adapter until its tab is shown, so nothing is fetched for it
		// when the list opens.
		assertNull(grid.getAdapter());
		showTab(list, 1);
		waitLoaded(list);
		List<String> shown = expected(recordings("event_rec"));
		assertEquals(shown, texts(grid));
		assertEquals(str(R.string.camera_emergency_video), ((TextView) list.findViewById(R.id.tv_dev_file_list_title)).getText());
		showTab(list, 0);
		showTab(list, 1);
		// Waits a second of real time so that a second fetch, had one started, could change the
		// grid; an unchanged grid shows the tab was fetched once.
		settle(1000);
		assertEquals(shown, texts(grid));
	}

	/** A finger drags over the view from one height to another, then lets go; waits until the refresh is over. */
	private static void pull(CameraFileListActivity list, float from, float to) {
		View view = list.findViewById(R.id.loop_pull_refresh);
		// All events share t as their down time; moves come every 10 ms and interpolate linearly,
		// so 400 to 100 gives y = 370, 340, ... 100, with the release at 120 ms.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, to, 0));
		// Dragging down (from < to) must show the refreshing label right after release, and
		// dragging up the loading label; the wait then lasts until that label is gone.
		assertTrue(texts(view).contains(str(from < to ? R.string.lists_refreshing : R.string.lists_loading)));
		waitFor("refresh", 5000, () -> !texts(view).contains(str(from < to ? R.string.lists_refreshing : R.string.lists_loading)));
	}

	@Test
	public void pullUpLoadsNextPagesUpToTheTotalAndPullDownPutsNewerRecordingsFirst() {
		CameraFileListActivity list = openList();
		GridView grid = list.findViewById(R.id.loop_grid);
		// One pull up must bring in every loop recording, and the second pull up must change
		// nothing once all are shown.
		pull(list, 400, 100);
		assertEquals(expected(recordings("loop_rec")), texts(grid));
		pull(list, 400, 100);
		assertEquals(expected(recordings("loop_rec")), texts(grid));
		// Records a new clip through the second client, so the card gets a recording newer than
		// anything the grid shows.
		assertEquals("1", command(AVAPIs.RECORD_START, ""));
		assertEquals("1", command(AVAPIs.RECORD_STOP, ""));
		List<String> all = recordings("loop_rec");
		assertEquals(9, all.size());
		// A pull down fetches again, and the new clip must appear first under its date header.
		pull(list, 100, 400);
		assertEquals(expected(all), texts(grid));
		// A second pull down finds nothing new: the no-data toast shows and the grid keeps what it
		// had.
		pull(list, 100, 400);
		assertEquals(str(R.string.temporarily_no_data), latestToast());
		assertEquals(expected(all), texts(grid));
	}

	/** Taps a recording in select mode, then download, and confirms; returns the progress dialog. */
	private static Dialog download(CameraFileListActivity list, GridView grid, String time) {
		tap(grid, time);
		list.findViewById(R.id.tv_dev_video_file_download).performClick();
		// After the download click the latest dialog is the confirmation; after confirm it is the
		// progress dialog, which the caller reads.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains(str(R.string.whether_download)));
		confirm.findViewById(R.id.confirm).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private File album(String folder) {
		// Downloads land in samdv under the app's external Documents directory, in the folder
		// named by the caller: DownLoad for loop recordings and Lock for emergency ones in these
		// tests.
		return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "samdv/" + folder);
	}

	private static List<String> names(GridView grid) {
		List<String> out = new ArrayList<>();
		// Only FileEntity items count, so other adapter entries are skipped; while the grid has no
		// adapter the result is empty.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItem(i) instanceof FileEntity) {
				out.add(((FileEntity) grid.getAdapter().getItem(i)).getName());
			}
		}
		return out;
	}

	private void downloadFully(CameraFileListActivity list, GridView grid, String name, String folder) {
		list.findViewById(R.id.tv_dev_video_file_select).performClick();
		TextView percent = download(list, grid, time(name)).findViewById(R.id.tv_progress_num);
		Set<String> seen = new TreeSet<>();
		// Clears earlier toasts so latestToast can only report this download's outcome.
		ShadowToast.reset();
		waitFor("download", 8000, () -> {
			// Every polled percentage text is kept, so the assertion below can tell whether an
			// intermediate value was ever shown.
			seen.add(percent.getText().toString());
			return str(R.string.download_successful).equals(latestToast());
		});
		// Requires at least one value from 1% to 99%; a run that only ever showed 0% or 100%
		// fails, with the values seen as the message.
		assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches("[1-9][0-9]?%")));
		// A name starting with EVT is looked up under event_rec and any other under loop_rec;
		// equal lengths show the whole file was copied.
		assertEquals(new File(card, name.startsWith("EVT") ? "event_rec/" + name : "loop_rec/" + name).length(),
				new File(album(folder), name).length());
	}

	@Test
	public void selectedRecordingDownloadsWithProgressAndShowsInTheAlbumsMatchingTab() {
		CameraFileListActivity list = openList();
		GridView grid = list.findViewById(R.id.loop_grid);
		list.findViewById(R.id.tv_dev_video_file_select).performClick();
		list.findViewById(R.id.tv_dev_video_file_download).performClick();
		assertEquals(str(R.string.please_select_file), latestToast());
		// Clicked again to leave select mode, because downloadFully clicks it once more to enter
		// it.
		list.findViewById(R.id.tv_dev_video_file_select).performClick();
		String loop = recordings("loop_rec").get(1);
		downloadFully(list, grid, loop, "DownLoad");
		showTab(list, 1);
		waitLoaded(list);
		String event = recordings("event_rec").get(0);
		// The emergency grid is fetched only once its tab is shown, hence showTab and waitLoaded
		// first.
		downloadFully(list, list.findViewById(R.id.gsensor_grid), event, "Lock");

		// A fresh album screen reads the download folders; its first tab must list only the loop
		// recording and its second only the emergency one.
		VideoManageActivity album = Robolectric.buildActivity(VideoManageActivity.class).setup().get();
		assertEquals(List.of(loop), names(album.findViewById(R.id.play_local_video_listview)));
		album.getTabHost().setCurrentTab(1);
		assertEquals(List.of(event), names(album.findViewById(R.id.play_local_gsensor_video_listview)));
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoPartialFile() {
		CameraFileListActivity list = openList();
		list.findViewById(R.id.tv_dev_video_file_select).performClick();
		Dialog progress = download(list, list.findViewById(R.id.loop_grid), time(recordings("loop_rec").get(0)));
		// Cancel is clicked only once the progress number is visible, so a transfer is under way.
		waitFor("progress", 5000, () -> progress.findViewById(R.id.tv_progress_num).getVisibility() == View.VISIBLE);
		progress.findViewById(R.id.tv_cancel).performClick();
		waitForToast(str(R.string.download_stop), 3000);
		// Allows 300 ms of real time after the toast before the folder must be empty.
		settle(300);
		assertEquals(0, album("DownLoad").list().length);
	}

	@Test
	public void downloadOfARecordingGoneFromTheCardFailsAndClosesTheList() {
		CameraFileListActivity list = openList();
		String name = recordings("loop_rec").get(0);
		// The list already shows this recording; only the card file goes, so the camera cannot
		// serve it.
		assertTrue(new File(card, "loop_rec/" + name).delete());
		list.findViewById(R.id.tv_dev_video_file_select).performClick();
		download(list, list.findViewById(R.id.loop_grid), time(name));
		waitForToast(str(R.string.download_failure), 5000);
		// A failed download closes the list screen.
		assertTrue(list.isFinishing());
	}

	@Test
	public void thumbnailIsFetchedOnceThenCachedUntilRemoved() {
		String name = recordings("loop_rec").get(0);
		GridView grid = openList().findViewById(R.id.loop_grid);
		waitFor("thumbnail", 5000, () -> thumbnail(grid));
		// With the jpg gone from the card, a later thumbnail can only come from the loader's
		// cache.
		assertTrue(new File(card, "loop_rec/" + name.replace(".mp4", ".jpg")).delete());
		GridView again = openList().findViewById(R.id.loop_grid);
		waitFor("thumbnail from the cache", 3000, () -> thumbnail(again));
		// Dropping the cache entry for that jpg leaves no source at all, so the third list must
		// still show no thumbnail after 1.5 s.
		BaseApplication.getInstance().getLoader().removeCach("http://127.0.0.1:9000/loop_rec/" + name.replace(".mp4", ".jpg"));
		GridView third = openList().findViewById(R.id.loop_grid);
		settle(1500);
		assertTrue(!thumbnail(third));
	}

	private static boolean thumbnail(GridView grid) {
		// Reads the same fourth laid-out cell as the first test; a 160-pixel-wide bitmap counts as
		// a loaded thumbnail.
		Object icon = ((ImageView) grid.getChildAt(3).findViewById(R.id.iv_file_item_icon)).getDrawable();
		return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap().getWidth() == 160;
	}
}
