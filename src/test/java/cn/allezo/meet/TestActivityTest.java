/*
 * Checks TestActivity's two buttons with and without the write-storage permission. The first
 * button reports the permission state and requests the permission only when it is missing. The
 * second opens SplashActivity and finishes only when the permission is held, and otherwise just
 * toasts.
 */
package cn.allezo.meet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.allezo.meet.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest extends AppTestSupport {

	@Override
	protected boolean startCamera() {
		return false;
	}

	@Test
	public void withoutStoragePermissionButtonOneAsksAndButtonTwoStays() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		activity.findViewById(R.id.btn_1).performClick();
		assertEquals("请开启读写权限", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// Discards one recorded start, so the later null check covers only what the second button
		// does.
		nextStarted();
		activity.findViewById(R.id.btn_2).performClick();
		// The second button toasts instead of starting anything, which brings the count to two.
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(nextStarted());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withStoragePermissionButtonOneSaysGrantedAndButtonTwoOpensSplash() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		activity.findViewById(R.id.btn_1).performClick();
		assertEquals("已经开启读写权限，请点击开启应用", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getLastRequestedPermission());
		activity.findViewById(R.id.btn_2).performClick();
		assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
