package jp.belnevan.powdergameviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part as Android would (run by `mvn -q test -Dtest=Start`). Launches
 * MainActivity, plays the GL thread on a thread of its own until the launch screen is gone, writes
 * the window to target/screen.png while the launch screen shows, prints the app's log, then
 * pauses, stops and destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Sends android.util.Log output to stdout, so the app's log is printed.
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		// Taken straight after setup, while the launch screen still shows.
		screenshot(activity.getWindow().getDecorView(), "target/screen.png");
		GlThread gl = new GlThread();
		gl.start(activity);
		// One child left in the layout is read as the launch screen having been removed.
		System.out.println(activity.layout.getChildCount() == 1 ? "launch screen gone, frames reach the engine"
				: "launch screen still shown");
		gl.stop();
		// The GL thread is stopped before the activity goes through pause, stop and destroy.
		controller.pause().stop().destroy();
	}

	static void screenshot(View root, String path) throws Exception {
		// The view must already be laid out, because createBitmap throws on a width or height of
		// 0.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		FileOutputStream os = new FileOutputStream(path);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
	}
}
