package cn.allezo.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.allezo.meet.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestSupport {

	@Override
	protected boolean startCamera() {
		return false;
	}

	@Test
	public void firstRunAgreeSavesConsentCreatesDeviceApiAndOpensMain() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(viewWithText(decor(splash), str(R.string.agree)));
		splash.findViewById(R.id.id_agree).performClick();
		assertTrue(app.getSharedPreferences("SAVE", Context.MODE_PRIVATE).getBoolean("isAgree", false));
		assertNotNull(BaseApplication.getInstance().getAvapIs());
		Intent main = nextStarted();
		while (main != null && !MainActivity.class.getName().equals(main.getComponent().getClassName())) {
			main = nextStarted();
		}
		assertNotNull(main);
		assertTrue(splash.isFinishing());
	}
}
