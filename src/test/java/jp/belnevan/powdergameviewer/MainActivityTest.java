/*
 * Exercises MainActivity under Robolectric: the screen size limits and launch screen, queued touch
 * and key input in the frame loop, the accelerometer, link launches, data files, images from
 * assets and buffers, text drawing, HTTP requests, the web view states together with WebActivity,
 * window flags and BGM loading. Work the activity posts to the main thread runs only when a test
 * idles the main looper, so most checks of posted work follow an idle call. Frames run through
 * GlThread.
 */
package jp.belnevan.powdergameviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import server.DataServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Runs everything queued on the paused main looper, where posted UI work waits until then.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsFullscreenWithTheScreenClampedToTheRatioLimits() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The launch screen lies at index 1, over the view at index 0 that takes touches.
		assertTrue(activity.layout.getChildAt(1) instanceof LaunchScreen);
		// 320*470: the width is cut to half the height
		assertEquals(235, MainActivity.width_px);
		assertEquals(470, MainActivity.height_px);
		// Qualifiers apply to activities built after this call.
		RuntimeEnvironment.setQualifiers("w300dp-h900dp");
		Robolectric.buildActivity(MainActivity.class).setup();
		// 300*900: the height is cut to twice the width
		assertEquals(300, MainActivity.width_px);
		assertEquals(600, MainActivity.height_px);
	}

	@Test
	public void launchScreenThenEngineFramesTakeQueuedInputInDpOnlyWithFocus() throws Exception {
		// xhdpi gives 2 pixels per dp, which the touch check below relies on.
		RuntimeEnvironment.setQualifiers("xhdpi");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LaunchScreen launch = (LaunchScreen) activity.layout.getChildAt(1);
		GlThread gl = new GlThread();
		gl.run(() -> activity.onSurfaceCreated(null, null));
		// A frame before the launch screen has drawn leaves it in place.
		gl.run(() -> activity.onDrawFrame(null));
		// not drawn yet: the launch screen stays and no frame reaches the engine
		assertFalse(launch.canHide());
		Start.screenshot(activity.getWindow().getDecorView(), "target/launch-test.png");
		// After the screenshot the launch screen has drawn, so it may now be hidden.
		assertTrue(launch.canHide());
		// Frames run until the posted removal of the launch screen is done, leaving one child.
		gl.start(activity);
		assertTrue(launch.isFinished());
		assertEquals(1, activity.layout.getChildCount());

		// With focus lost, input is still queued but not handed to the engine.
		activity.onWindowFocusChanged(false);
		activity.layout.getChildAt(0).onTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 60, 0));
		// Back is reported as handled, so the system does not close the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, KeyEvent.KEYCODE_A));
		activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(1, KeyEvent.KEYCODE_A));
		MainActivity.TouchPool touch = activity.touch_pool.peek();
		assertEquals(50f, touch.x, 0.01f);
		assertEquals(30f, touch.y, 0.01f);
		assertEquals(2, activity.key_pool.size()); // back down and A up
		gl.run(() -> activity.onDrawFrame(null));
		assertEquals(1, activity.touch_pool.size()); // held while unfocused
		activity.onWindowFocusChanged(true);
		// With focus back, one frame drains both queues.
		gl.run(() -> activity.onDrawFrame(null));
		assertTrue(activity.touch_pool.isEmpty());
		assertTrue(activity.key_pool.isEmpty());
		// Shuts the executor so its thread ends with the test.
		gl.stop();
	}

	@Test
	public void accelerometerIsQueuedWhileStartedAndGivesRotation() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric has no sensors by default, so an accelerometer is added first.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(sensor);
		// accele_start registers exactly one listener.
		activity.accele_start(0.05f);
		assertEquals(1, shadowOf(sm).getListeners().size());
		// The reading x 1, y 2, z 9.8 is queued in accele_pool, whose head keeps it.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] { 1, 2, 9.8f }).build());
		assertEquals(9.8f, activity.accele_pool.peek().z, 0.001f);
		// Stopping removes the listener again.
		activity.accele_stop();
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		assertEquals(0, activity.getRotation());
	}

	@Test
	public void linkStartIsKeptAlsoFromNewIntentAndDroppedOnStop() {
		// A view intent with a pgview link counts as a launch by link, and its URL is kept.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("pgview://download?num=5"))).setup();
		MainActivity activity = controller.get();
		assertTrue(activity.scheme_isLaunch());
		assertEquals("pgview://download?num=5", activity.scheme_getUrl());
		// A new link arriving while running replaces the kept URL.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pgview://download?num=7")));
		assertEquals("pgview://download?num=7", activity.scheme_getUrl());
		// Stopping forgets the link launch, and a plain MAIN intent afterwards does not set it
		// again.
		controller.pause().stop();
		assertFalse(activity.scheme_isLaunch());
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		assertFalse(activity.scheme_isLaunch());
	}

	@Test
	public void dataFilesSaveLoadAndSizeWhileCacheFormsFail() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ByteBuffer data = ByteBuffer.wrap("stage data".getBytes());
		data.position(4);
		// These file calls return false on success and true on failure, as the asserts below show.
		assertFalse(activity.file_save("a.dat", data));
		// Position 4 does not shorten the file: the whole 10 bytes are written.
		assertEquals(10, activity.file_size("a.dat"));
		ByteBuffer in = ByteBuffer.allocate(16);
		// A load sets the buffer's limit to the file length, 10 of 16 bytes, with the data from
		// index 0.
		assertFalse(activity.file_load("a.dat", in));
		assertEquals(10, in.limit());
		assertEquals('s', in.get(0));
		// A 9-byte buffer cannot take the 10-byte file, so the load fails.
		assertTrue(activity.file_load("a.dat", ByteBuffer.allocate(9))); // too large
		// A missing file fails to load and has size 0.
		assertTrue(activity.file_load("none.dat", in));
		assertEquals(0, activity.file_size("none.dat"));
		// The cache forms report failure and size 0 even for a name the plain form just saved.
		assertTrue(activity.file_save_cache("a.dat", data));
		assertTrue(activity.file_load_cache("a.dat", in));
		assertEquals(0, activity.file_size_cache("a.dat"));
	}

	@Test
	public void imagesFromAssetsAndBuffers() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ByteBuffer buf = ByteBuffer.allocate(64 * 64 * 4);
		// Two sizes are packed into one int, one in the high 16 bits and one in the low, e.g.
		// 64<<16|64 = 4194368 for the 64*64 asset.
		assertEquals((64 << 16) | 64, activity.asset_loadImage("launch.png", buf));
		assertEquals((byte) 0xff, buf.get(3)); // opaque
		// Given 32 and 8, the second value ends up in the high bits.
		assertEquals((8 << 16) | 32, activity.asset_loadImage("launch.png", buf, 32, 8));
		// A missing asset gives 0 from both forms.
		assertEquals(0, activity.asset_loadImage("none.png", buf));
		assertEquals(0, activity.asset_loadImage("none.png", buf, 32, 8));
		// The scale multiplies the 64-pixel size: 0.5 gives 32 and 0.75 gives 48.
		Bitmap half = activity.asset_loadBitmap("launch.png", 0.5f);
		assertEquals(32, half.getWidth());
		assertEquals(48, activity.asset_loadBitmap("launch.png", 0.75f).getHeight());
		assertTrue(half.isRecycled()); // only the latest is kept
		assertNull(activity.asset_loadBitmap("none.png", 1f));
		// a red and a blue pixel, mirrored
		Bitmap pair = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		pair.setPixel(0, 0, 0xffff0000);
		pair.setPixel(1, 0, 0xff0000ff);
		ByteBuffer two = ByteBuffer.allocate(8);
		pair.copyPixelsToBuffer(two);
		two.position(0);
		// A horizontal scale of -1 mirrors the pair, so the blue pixel comes first.
		Bitmap mirrored = activity.asset_loadBitmapBuffer(two, 2, 1, -1f, 1f);
		assertEquals(0xff0000ff, mirrored.getPixel(0, 0));
		assertEquals(0xffff0000, mirrored.getPixel(1, 0));
		// Release recycles the bitmap handed out last.
		activity.asset_loadBitmapRelease();
		assertTrue(mirrored.isRecycled());
	}

	@Test
	public void drawStringLeavesPixels() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ByteBuffer buf = ByteBuffer.allocate(64 * 16 * 4);
		// Draws into a 64*16 buffer of 4-byte pixels; every fourth byte from index 3 is counted,
		// and more than 10 non-zero ones shows the text left marks.
		activity.drawString("Hi", buf, 64, 16, 1f, true);
		int lit = 0;
		for (int i = 3; i < buf.capacity(); i += 4)
			if (buf.get(i) != 0)
				lit++;
		assertTrue(lit > 10);
	}

	@Test
	public void httpRequestGivesTheBodyOrNull() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Port 0 lets the system pick a free port, read back below.
		HttpServer server = DataServer.start(0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		assertTrue(activity.http_request(base + "login").contains("<form"));
		// A non-success status gives null rather than the error page body.
		assertNull(activity.http_request(base + "download?num=1")); // 404
		server.stop(0);
		assertNull(activity.http_request(base + "login")); // refused
	}

	@Test
	public void webViewStatesAndWebActivityResults() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// States seen here: 0 idle, 1 open, 2 after the web activity has returned.
		assertEquals(0, activity.webview_getState());
		activity.webview_open("https://127.0.0.1/survey");
		assertEquals(1, activity.webview_getState());
		// The WebActivity start is posted, so it can be found only after idling.
		idle();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
		// Request code 400 belongs to the web view; even a cancelled result moves the state to 2.
		activity.onActivityResult(400, Activity.RESULT_CANCELED, null);
		assertEquals(2, activity.webview_getState());
		activity.webview_resetState();
		assertEquals(0, activity.webview_getState());

		// The same intent drives a real WebActivity to check what it loads and how it treats
		// links.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://127.0.0.1/survey", shadowOf(view).getLastLoadedUrl());
		WebViewClient client = shadowOf(view).getWebViewClient();
		// http and https stay inside the WebView: false lets it load them.
		assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/next"));
		assertFalse(web.isFinishing());
		// The pgview link is caught, and the activity finishes and passes it back.
		assertTrue(client.shouldOverrideUrlLoading(view, "pgview://login?name=a&key=b"));
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals("pgview://login?name=a&key=b", shadowOf(web).getResultIntent().getStringExtra("url"));

		WebActivity back = Robolectric.buildActivity(WebActivity.class, started).setup().get();
		// Back with no page history closes the activity as cancelled.
		back.onBackPressed();
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}

	@Test
	public void screenOnFlagVersionAndGoingHome() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The flag change is posted to the main thread, so it shows only after idling.
		activity.setSleepDisable(true);
		idle();
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertNotEquals(0, activity.getWindow().getAttributes().flags & keepOn);
		activity.setSleepDisable(false);
		idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
		assertEquals("1.0", activity.getAppVersion());
		// onFinish sends the user to the home screen.
		activity.onFinish(0, "");
		idle();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// open_url starts a view intent for the address, also posted to the main thread.
		activity.open_url("https://127.0.0.1/page");
		idle();
		assertEquals("https://127.0.0.1/page", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void bgmLoadFailsOnAMissingAsset() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// bgm_load is private, so it is reached through reflection.
		Method load = MainActivity.class.getDeclaredMethod("bgm_load", MediaPlayer.class, String.class);
		load.setAccessible(true);
		// true signals failure: the asset is missing, and a null player fails the same way.
		assertEquals(true, load.invoke(activity, new MediaPlayer(), "bgm.ogg"));
		assertEquals(true, load.invoke(activity, null, "bgm.ogg"));
	}
}
