/*
 * Checks SetCommonActivity as opened from four rows of the camera settings list (1 resolution, 2
 * segment length, 7 frequency, 10 G-sensor). A pick must reach the camera's status, DVConfig and
 * the single select mark. A pick of the marked row gives no toast, and once the camera stops
 * answering, a pick fails and the mark stays where it was.
 */
package cn.allezo.meet.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.allezo.meet.R;

@RunWith(RobolectricTestRunner.class)
public class SetCommonTest extends SettingsSupport {

	/** The row showing the select mark. */
	private static int marked(ListView list) {
		// Drawables loaded from one resource share a ConstantState, so an identity check finds the
		// rows whose background is the select icon; a second such row fails the assert, and -1
		// means no row carries it.
		Object mark = list.getResources().getDrawable(R.drawable.icon_item_select, null).getConstantState();
		int found = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (row(list, i).findViewById(R.id.iv_select).getBackground().getConstantState() == mark) {
				assertEquals("one mark", -1, found);
				found = i;
			}
		}
		return found;
	}

	@Test
	public void resolutionPickSendsStoresMovesTheMarkAndBackReturns() {
		connect();
		SetCommonActivity common = open(SetCommonActivity.class, 1);
		assertEquals(str(R.string.video_resolution), ((TextView) common.findViewById(R.id.title)).getText().toString());
		ListView list = list(common);
		assertEquals(1, marked(list));
		pick(list, 0, R.string.set_success);
		assertEquals(0, config.getVideoResolution());
		assertEquals("0", status()[0]);
		assertEquals(0, marked(list));
		common.findViewById(R.id.back).performClick();
		assertEquals(CameraSetActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(common.isFinishing());
	}

	@Test
	public void segmentFrequencyAndGsensorRowsMapToCameraCodes() {
		connect();
		ListView list = list(open(SetCommonActivity.class, 2));
		assertEquals(0, marked(list));
		String[] minutes = {"3", "5", "1"};
		for (int i = 0; i < 3; i++) {
			// Picks rows 1, 2, 0 in turn, leaving the already marked row 0 for last, since picking
			// the marked row sends nothing; for example i = 0 picks row 1, which must set 3
			// minutes.
			int row = (i + 1) % 3;
			pick(list, row, R.string.set_success);
			assertEquals(minutes[i], status()[2]);
			assertEquals(row, config.getVideoTime());
			assertEquals(row, marked(list));
		}
		list = list(open(SetCommonActivity.class, 7));
		assertEquals(0, marked(list));
		pick(list, 1, R.string.set_success);
		// The frequency rows carry camera codes 5 and 6 rather than their row index.
		assertEquals("6", status()[11]);
		assertEquals(6, config.getDevFrequency());
		assertEquals(1, marked(list));
		pick(list, 0, R.string.set_success);
		assertEquals("5", status()[11]);
		assertEquals(5, config.getDevFrequency());
		assertEquals(0, marked(list));
		list = list(open(SetCommonActivity.class, 10));
		assertEquals(2, marked(list));
		pick(list, 3, R.string.set_success);
		assertEquals("3", status()[5]);
		assertEquals(3, config.getG_sensorState());
		assertEquals(3, marked(list));
	}

	@Test
	public void currentPickSendsNothingAndRefusalFails() {
		connect();
		ListView[] lists = {list(open(SetCommonActivity.class, 1)), list(open(SetCommonActivity.class, 2)),
				list(open(SetCommonActivity.class, 7)), list(open(SetCommonActivity.class, 10))};
		// These are the starting marks seen in the tests above; all four lists are built before
		// the camera stops, so only the clicks below meet a camera that does not answer.
		int[] current = {1, 0, 0, 2};
		camera.stop();
		for (int i = 0; i < lists.length; i++) {
			ListView list = lists[i];
			ShadowToast.reset();
			clickRow(list, current[i]);
			waitFor("progress closed", 3000, () -> !dialog().isShowing());
			assertNull(latestToast());
			pick(list, current[i] == 0 ? 1 : 0, R.string.set_failure);
			assertEquals(current[i], marked(list));
		}
	}
}
