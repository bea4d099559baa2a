/*
 * Exercises the media tab and its screens using real files written under samdv in the app's
 * external documents folder. It covers photo lists grouped by date, selection, check-all and
 * delete with a progress dialog, and the photo preview with zoom, swipe, rotate, share and delete.
 * It also covers the video lists of two folders and the video player. File names carry a timestamp
 * that the screens turn into a date header and a time, and names without that pattern must stay
 * out of the lists. Grid helpers find a cell by its FileEntity name among the visible children and
 * click it through the grid's item-click path, so the activities' own listeners run.
 */
package cn.allezo.meet.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import cn.allezo.meet.AppTestSupport;
import cn.allezo.meet.MainActivity;
import cn.allezo.meet.R;
import cn.allezo.meet.album.entity.FileEntity;
import cn.allezo.meet.album.view.ZoomImageView;

/** The media tab, the local photos with preview and share, the local videos and the player. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends AppTestSupport {
	/**
	 * Date headers as the lists show them for the first, second and third day used by the file
	 * names below.
	 */
	private static final String MAY1 = "2024年05月01日", MAY2 = "2024年05月02日", MAY3 = "2024年05月03日";
	/**
	 * A is from the first day, and B and C are from the third, with C an hour and two seconds
	 * after B.
	 */
	private static final String A = "20240501080000.jpg", B = "20240503090000.jpg", C = "20240503100002.jpg";

	@Override
	protected boolean startCamera() {
		return false;
	}

	@Before
	public void consent() {
		agree();
	}

	@Test
	public void mediaTabEntriesOpenPhotosAndVideos() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The album entries exist only on the media tab, so they are absent until carRb is tapped.
		assertNull(viewWithText(decor(main), str(R.string.album_photos)));
		main.findViewById(R.id.carRb).performClick();
		idle();
		viewWithText(decor(main), str(R.string.album_photos)).performClick();
		started(PictureManageActivity.class);
		viewWithText(decor(main), str(R.string.album_videos)).performClick();
		started(VideoManageActivity.class);
	}

	@Test
	public void noPhotosShowsNoneDataAndNoSelectMode() {
		PictureManageActivity list = Robolectric.buildActivity(PictureManageActivity.class).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.tv_none_data).getVisibility());
		list.findViewById(R.id.tv_options).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.ll_bottom_menu).getVisibility());
	}

	@Test
	public void photosGroupedByDateNewestFirstSelectCheckAllAndDelete() throws Exception {
		File a = photo(A), b = photo(B), c = photo(C);
		// A file in PIC without the timestamp name must not be listed.
		Files.write(new File(dir("PIC"), "desktop.ini").toPath(), new byte[1]);// not the camera's: not listed
		PictureManageActivity list = Robolectric.buildActivity(PictureManageActivity.class).setup().get();
		GridView grid = list.findViewById(R.id.image_manage_list);
		// Newest first: the third day's header, C at 10:00:02 and B at 09:00:00, then the first
		// day's header and A.
		assertEquals(Arrays.asList(MAY3, "10:00:02", "09:00:00", MAY1, "08:00:00"), shown(grid));
		assertEquals(View.GONE, list.findViewById(R.id.tv_none_data).getVisibility());
		ImageView icon = cell(grid, C).findViewById(R.id.iv_manage_item_icon);
		// Thumbnails load asynchronously, so the test waits up to five seconds for the icon to
		// hold a real thumbnail.
		waitFor("the photo's thumbnail", 5000, () -> isThumbnail(icon.getDrawable()));

		TextView options = list.findViewById(R.id.tv_options), checkAll = list.findViewById(R.id.tv_checkall);
		options.performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.ll_bottom_menu).getVisibility());
		assertEquals(str(R.string.mine_cancel), options.getText().toString());
		idle();
		assertEquals(View.VISIBLE, cell(grid, A).findViewById(R.id.iv_manage_item_select).getVisibility());
		// With nothing selected, delete only toasts.
		list.findViewById(R.id.tv_delete).performClick();
		assertEquals(str(R.string.not_select), latestToast());
		checkAll.performClick();
		assertEquals(str(R.string.cancel_check_all), checkAll.getText().toString());
		checkAll.performClick();
		assertEquals(str(R.string.check_all), checkAll.getText().toString());

		tap(grid, A);
		tap(grid, B);
		list.findViewById(R.id.tv_delete).performClick();
		// Cancelling the delete question keeps both files.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
		assertTrue(a.exists() && b.exists());
		list.findViewById(R.id.tv_delete).performClick();
		deleteConfirmedWithProgress(grid, a, b);
		assertFalse(a.exists() || b.exists());
		assertTrue(c.exists());
		assertEquals(Arrays.asList(MAY3, "10:00:02"), shown(grid));
		assertEquals(View.GONE, list.findViewById(R.id.ll_bottom_menu).getVisibility());
	}

	@Test
	public void previewSwipesRotatesDeletesAndBackListsTheRest() throws IOException {
		File a = photo(A);
		photo(B);
		photo(C);
		PictureManageActivity list = Robolectric.buildActivity(PictureManageActivity.class).setup().get();
		// In newest-first order B sits after C at position 1, which the preview receives; opening
		// it finishes the list.
		tap(list.findViewById(R.id.image_manage_list), B);
		Intent open = started(PreviewImageActivity.class);
		assertEquals(1, open.getIntExtra("position", -1));
		assertTrue(list.isFinishing());

		PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, open).setup().get();
		TextView title = preview.findViewById(R.id.tv_file_name);
		assertEquals(B, title.getText().toString());
		ViewPager pager = preview.findViewById(R.id.pictrue_preview);
		ZoomImageView page = shownPage(pager);
		// The page shows the 64-pixel-wide photo. Unzoomed it cannot scroll, so horizontal drags
		// turn the pager.
		assertEquals(64, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
		assertFalse(page.canScrollHorizontally(1) || page.canScrollHorizontally(-1));
		doubleTap(page);// zoomed in: the photo takes the drag, the pager does not turn
		assertTrue(page.canScrollHorizontally(1) || page.canScrollHorizontally(-1));
		doubleTap(page);
		assertFalse(page.canScrollHorizontally(1) || page.canScrollHorizontally(-1));
		// Item 2 is A, the oldest photo, and the title follows the page.
		pager.setCurrentItem(2);
		idle();
		assertEquals(A, title.getText().toString());

		sheet(preview, R.string.preview_switch);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, preview.getRequestedOrientation());

		sheet(preview, R.string.delete);
		assertTrue(a.exists());
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		idle();
		assertFalse(a.exists());
		// Deleting A on the last page leaves two pages and moves the title to B.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(B, title.getText().toString());

		preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(preview.isFinishing());
		// Back reopens the photo list, which now shows only B and C.
		PictureManageActivity again = Robolectric.buildActivity(PictureManageActivity.class, started(PictureManageActivity.class)).setup().get();
		assertEquals(Arrays.asList(MAY3, "10:00:02", "09:00:00"), shown(again.findViewById(R.id.image_manage_list)));
	}

	@Test
	public void previewSharesThePhotoAndDeletingTheLastClosesIt() throws IOException {
		File c = photo(C);
		PictureManageActivity list = Robolectric.buildActivity(PictureManageActivity.class).setup().get();
		tap(list.findViewById(R.id.image_manage_list), C);
		PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, started(PreviewImageActivity.class)).setup().get();

		sheet(preview, R.string.share);
		AlertDialog platforms = ShadowAlertDialog.getLatestAlertDialog();
		// The share dialog offers three platforms. Items 1 and 2 each start a chooser that wraps
		// an ACTION_SEND intent.
		assertEquals(Arrays.asList("QQ", "微信", "新浪微博"), Arrays.asList(shadowOf(platforms).getItems()));
		shadowOf(platforms).clickOnItem(1);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(str(R.string.share), send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri photo = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// other apps can read only a content Uri they are granted (a file:// Uri throws FileUriExposedException)
		assertEquals("content", photo.getScheme());
		// The read grant lets the receiving app open the content Uri, and the bytes read through
		// the ContentResolver must equal the photo file.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = app.getContentResolver().openInputStream(photo)) {
			assertArrayEquals(Files.readAllBytes(c.toPath()), readAll(in));
		}
		sheet(preview, R.string.share);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		try (InputStream in = app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
			assertArrayEquals(Files.readAllBytes(c.toPath()), readAll(in));
		}

		sheet(preview, R.string.delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertFalse(c.exists());
		// Deleting the only photo closes the preview.
		assertTrue(preview.isFinishing());
	}

	@Test
	public void videoTabsListTheirFoldersByDateSelectCheckAllAndDelete() throws Exception {
		// Loop videos come from DownLoad and locked ones from Lock. notes.txt and LOCK_0003.mp4
		// lack the timestamp and must not appear.
		File old = video("DownLoad", "LOOP_20240501080000_0001.mp4"), mid = video("DownLoad", "LOOP_20240503090000_0002.mp4");
		video("DownLoad", "LOOP_20240503100000_0003.mp4");
		video("DownLoad", "notes.txt");// not the camera's: not listed
		File lock1 = video("Lock", "LOCK_20240502070000_0001.mp4"), lock2 = video("Lock", "LOCK_20240502073000_0002.mp4");
		video("Lock", "LOCK_0003.mp4");
		VideoManageActivity videos = Robolectric.buildActivity(VideoManageActivity.class).setup().get();
		GridView loop = videos.findViewById(R.id.play_local_video_listview), lock = videos.findViewById(R.id.play_local_gsensor_video_listview);
		TextView title = videos.findViewById(R.id.title), select = videos.findViewById(R.id.tv_select);
		TextView checkAll = videos.findViewById(R.id.tv_check_all), delete = videos.findViewById(R.id.tv_delete);
		assertEquals(str(R.string.loop_video), title.getText().toString());
		assertEquals(Arrays.asList(MAY3, "10:00:00", "09:00:00", MAY1, "08:00:00"), shown(loop));
		// The lock grid has no adapter until its tab is first opened.
		assertNull(lock.getAdapter());

		select.performClick();
		assertEquals(View.VISIBLE, videos.findViewById(R.id.ll_bottom_menu).getVisibility());
		delete.performClick();
		assertEquals(str(R.string.not_select), latestToast());
		checkAll.performClick();
		assertEquals(str(R.string.cancel_check_all), checkAll.getText().toString());
		checkAll.performClick();
		// Tapping check-all twice clears the selection, so these two taps select only the oldest
		// and middle loop videos.
		tap(loop, old.getName());
		tap(loop, mid.getName());
		delete.performClick();
		deleteConfirmedWithProgress(loop, old, mid);
		assertFalse(old.exists() || mid.exists());
		assertEquals(Arrays.asList(MAY3, "10:00:00"), shown(loop));
		assertEquals(View.GONE, videos.findViewById(R.id.ll_bottom_menu).getVisibility());

		tab(videos, 1);
		assertEquals(str(R.string.emergency_video), title.getText().toString());
		assertEquals(Arrays.asList(MAY2, "07:30:00", "07:00:00"), shown(lock));
		select.performClick();
		checkAll.performClick();
		assertEquals(str(R.string.cancel_check_all), checkAll.getText().toString());
		delete.performClick();
		deleteConfirmedWithProgress(lock, lock1, lock2);
		assertFalse(lock1.exists() || lock2.exists());
		assertTrue(shown(lock).isEmpty());
		// After both lock videos are deleted, DownLoad still holds the third loop video and
		// notes.txt.
		assertEquals(2, dir("DownLoad").list().length);
	}

	@Test
	public void tappedVideoPlaysAndBackReturnsToTheList() throws IOException {
		File old = video("DownLoad", "LOOP_20240501080000_0001.mp4");
		video("DownLoad", "LOOP_20240503090000_0002.mp4");
		VideoManageActivity videos = Robolectric.buildActivity(VideoManageActivity.class).setup().get();
		// old is second in newest-first order, hence position 1.
		tap(videos.findViewById(R.id.play_local_video_listview), old.getName());
		Intent open = started(VideoPlayActivity.class);
		assertEquals(1, open.getIntExtra("position", -1));
		assertTrue(videos.isFinishing());

		VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, open).setup().get();
		assertEquals(old.getName(), ((TextView) player.findViewById(R.id.tv_video_name)).getText().toString());
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.vv_video));
		assertEquals(old.getPath(), video.getVideoPath());
		// The player points at the tapped file's path and starts playing at once.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		player.findViewById(R.id.tv_video_back).performClick();
		// The player's back button reopens the video list and finishes the player.
		started(VideoManageActivity.class);
		assertTrue(player.isFinishing());
	}

	private File dir(String name) {
		// Folders are created on demand under samdv in the app's external documents directory.
		File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "samdv/" + name);
		dir.mkdirs();
		return dir;
	}

	/** A small real JPEG. */
	private File photo(String name) throws IOException {
		// A 64x48 blue bitmap is compressed to JPEG at quality 90, so the decoders get a real
		// image.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = new File(dir("PIC"), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The photo's thumbnail (a third of the screen wide, 4:3), not the 96x96 placeholder. Robolectric's
	 *  Bitmap.createBitmap with a scaling matrix gives blank pixels, so only the size is checked. */
	private boolean isThumbnail(Drawable drawable) {
		// For example, a 1080-pixel-wide display gives a 360 by 270 thumbnail. Any other size, or
		// a drawable that is not a BitmapDrawable, fails.
		int width = app.getResources().getDisplayMetrics().widthPixels / 3;
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		return bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == width * 3 / 4;
	}

	private File video(String folder, String name) throws IOException {
		File file = new File(dir(folder), name);
		// The file holds only these eight bytes; the tests list it, delete it and pass its path
		// but never decode it.
		Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		return file;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until read returns zero or less, with -1 marking the end of the stream.
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** The next started activity of this class; others (e.g. permission screens) are skipped. */
	private Intent started(Class<?> screen) {
		// Consumes recorded starts until one names the wanted class, so any skipped start is gone
		// for later calls. If none matches, the test fails.
		for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
			if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError(screen.getSimpleName() + " not started");
	}

	private static List<String> shown(GridView grid) {
		idle();
		return texts(grid);
	}

	private static View cell(GridView grid, String name) {
		idle();
		// Only attached children are searched, and child i maps to adapter position firstVisible +
		// i. Date headers are not FileEntity items and are skipped.
		for (int i = 0; i < grid.getChildCount(); i++) {
			Object item = grid.getItemAtPosition(grid.getFirstVisiblePosition() + i);
			if (item instanceof FileEntity && name.equals(((FileEntity) item).getName())) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not shown");
	}

	/** A tap on a cell, as the grid's own click handling delivers it. */
	private static void tap(GridView grid, String name) {
		View cell = cell(grid, name);
		// performItemClick receives the adapter position and id, as a real tap would deliver them
		// to the item-click listener.
		int position = grid.getPositionForView(cell);
		grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
	}

	/** Confirms the delete question, sees the progress dialog and waits until it closes. Until the UI thread takes
	 *  the result, the grid's list stays as the grid last saw it: every cell it shows can still be read. */
	private static void deleteConfirmedWithProgress(GridView grid, File... deleted) throws InterruptedException {
		idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The question must carry the delete message before it is confirmed.
		assertEquals(str(R.string.mine_isdelete), ((TextView) confirm.findViewById(R.id.tv_message)).getText().toString());
		confirm.findViewById(R.id.confirm).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must be a new dialog, not the question reused.
		assertNotSame(confirm, progress);
		assertNotNull(viewWithText(progress.getWindow().getDecorView(), str(R.string.deleting_files)));
		// Polls the file system for up to five seconds until every deleted file is gone, then
		// waits 100 ms more.
		for (long end = System.currentTimeMillis() + 5000; Arrays.stream(deleted).anyMatch(File::exists) && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		Thread.sleep(100);
		// Reads each position up to getCount while the background delete may still be running.
		for (int i = 0; i < grid.getCount(); i++) {
			grid.getItemAtPosition(i);
		}
		waitFor("the delete to finish", 5000, () -> !progress.isShowing());
	}

	private static ZoomImageView shownPage(ViewPager pager) {
		idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The shown page is the child whose left edge equals the pager's scroll offset.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (ZoomImageView) pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	private static void doubleTap(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			// Sends two taps 100 ms apart at the centre, each a down and then an up. i/2 gives 0,
			// 0, 1, 1, so both events of a tap share one down time, and event times step by 50 ms.
			view.dispatchTouchEvent(MotionEvent.obtain(t + (i / 2) * 100, t + i * 50, actions[i], x, y, 0));
		}
		idle();
	}

	/** Picks an entry of the preview's action sheet. */
	private static void sheet(PreviewImageActivity preview, int entry) {
		// The editor button opens the sheet, and the entry is found by its string text in the
		// latest dialog.
		preview.findViewById(R.id.tv_file_editor).performClick();
		viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str(entry)).performClick();
	}

	/** Robolectric's TabHost only calls the activity's listener; the tab contents are switched as TabHost does. */
	private static void tab(VideoManageActivity videos, int index) {
		videos.getTabHost().setCurrentTab(index);
		// Index 0 shows the loop list and index 1 the lock list.
		videos.findViewById(R.id.play_local_video_listview).setVisibility(index == 0 ? View.VISIBLE : View.GONE);
		videos.findViewById(R.id.play_local_gsensor_video_listview).setVisibility(index == 1 ? View.VISIBLE : View.GONE);
		idle();
	}
}
