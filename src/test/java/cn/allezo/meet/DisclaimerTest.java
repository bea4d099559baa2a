/*
 * Builds DisclaimerActivity under Robolectric and checks the three consent paths through the
 * isAgree flag in SAVE: agreeing needs the box ticked, earlier consent skips the screen, and
 * disagreeing clears consent and exits with code 0. System.exit is caught with a temporary
 * SecurityManager.
 */
package cn.allezo.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import cn.allezo.meet.activity.DisclaimerActivity;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest extends AppTestSupport {

	@Override
	protected boolean startCamera() {
		return false;
	}

	private SharedPreferences save() {
		return app.getSharedPreferences("SAVE", Context.MODE_PRIVATE);
	}

	/**
	 * Continuing means three effects: MainActivity is started, the device API exists, and the
	 * disclaimer is finishing.
	 */
	private void assertOpenedMain(DisclaimerActivity activity) {
		Intent main = nextStarted();
		assertNotNull(main);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertNotNull(BaseApplication.getInstance().getAvapIs());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void agreeNeedsTheBoxTickedThenSavesConsentAndOpensMain() {
		DisclaimerActivity activity = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		// The first click comes with the box unticked, so it must only toast and change nothing.
		activity.findViewById(R.id.agree).performClick();
		assertEquals(str(R.string.user_privacys), ShadowToast.getTextOfLatestToast());
		assertFalse(save().getBoolean("isAgree", false));
		assertNull(nextStarted());
		assertNull(BaseApplication.getInstance().getAvapIs());
		assertFalse(activity.isFinishing());

		((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
		activity.findViewById(R.id.agree).performClick();
		assertTrue(save().getBoolean("isAgree", false));
		assertOpenedMain(activity);
	}

	@Test
	public void consentAlreadyGivenGoesStraightOn() {
		// Consent is stored before the activity is built, so it moves on with no click.
		agree();
		assertOpenedMain(Robolectric.buildActivity(DisclaimerActivity.class).setup().get());
	}

	@Test
	public void disagreeClearsConsentAndExits() {
		DisclaimerActivity activity = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		// Consent is set after setup; set before, the activity would move straight on, as the
		// previous test shows.
		save().edit().putBoolean("isAgree", true).commit();
		SecurityManager previous = System.getSecurityManager();
		int[] status = {-1};
		// Every other permission is allowed; exit records the code and throws, so the JVM keeps
		// running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			activity.findViewById(R.id.disagree).performClick();
			// This is reached only if the click returned without trying to exit.
			fail("no System.exit");
		} catch (SecurityException expected) {
			// System.exit intercepted
		} finally {
			// The previous manager is put back even when the assertion fails.
			System.setSecurityManager(previous);
		}
		// The start value of -1 would mean exit was never asked for.
		assertEquals(0, status[0]);
		// With a default of true, this passes only if false was actually stored, not if the key
		// was removed.
		assertFalse(save().getBoolean("isAgree", true));
		assertNull(nextStarted());
		assertTrue(activity.isFinishing());
	}
}
