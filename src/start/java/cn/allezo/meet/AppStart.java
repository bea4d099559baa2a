/*
 * start starts CameraStandIn, UpdateServerStandIn and WebServiceStandIn on the ports from their
 * properties. It then builds the chosen activity through Robolectric, prints its visible texts and
 * draws the screen into a PNG. The three are stopped in finally whether or not the activity comes
 * up.
 */
package cn.allezo.meet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.CameraStandIn;
import standin.UpdateServerStandIn;
import standin.WebServiceStandIn;

/**
 * The start. Android is the host here and Robolectric plays it: this brings up the stand-ins from
 * stubs/ on 127.0.0.1, starts the launcher activity of the manifest (or the activity class named by
 * -Dactivity=...) and drives it to resumed as the system would, then prints the texts on the screen
 * and writes a PNG of it. Run: mvn -q test -Dtest=AppStart [-Dactivity=cn.allezo.meet.TestActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The output folder comes from start.dir and defaults to target/start.
		File out = new File(System.getProperty("start.dir", "target/start"));
		File apk = new File(out, "meet.apk");
		out.mkdirs();
		// This creates or truncates an empty meet.apk, which is passed to UpdateServerStandIn and
		// WebServiceStandIn.
		new FileOutputStream(apk).close();
		// The camera.card property must be set; with no value, new File(null) throws.
		CameraStandIn camera = CameraStandIn.start(new File(System.getProperty("camera.card")));
		UpdateServerStandIn update = UpdateServerStandIn.start(port("update.server"), BuildConfig.APPLICATION_ID,
				BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "", apk);
		WebServiceStandIn web = WebServiceStandIn.start(port("webservice.url"), BuildConfig.VERSION_NAME, "", apk, "", "", "");
		try {
			String name = System.getProperty("activity", "");
			// An empty activity property means the manifest's launcher intent; otherwise the named
			// class is started explicitly.
			Intent intent = name.isEmpty()
					? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)
					: new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
			// asSubclass throws if the named class is not an Activity.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup takes the activity through create, start, postCreate, resume and visible.
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// Running the posted main-looper tasks lets work queued during startup reach the
			// screen before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			View root = activity.getWindow().getDecorView();
			System.out.println("== " + type.getName());
			printTexts(root);
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			// Measuring and laying out at exactly 1080x1920 makes the view match the bitmap it is
			// drawn into.
			root.layout(0, 0, 1080, 1920);
			Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File(out, "screen.png");
			try (FileOutputStream stream = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			System.out.println("== " + png.getAbsolutePath());
		} finally {
			camera.stop();
			update.stop();
			web.stop();
		}
	}

	private static int port(String setting) {
		// The property must be a URI with an explicit port: a value ending in :8080/x gives 8080,
		// while one with no port gives -1.
		return java.net.URI.create(System.getProperty(setting)).getPort();
	}

	private static void printTexts(View view) {
		// Skips whole subtrees that are gone or invisible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews too, so their labels are printed; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
