/*
 * Tests the upload flow against DataServer running on a free local port. In the first test, a
 * title is typed into the text box and the user signs in through WebActivity. The data is then
 * uploaded and downloaded again to check the stored title, user and vote. The second test covers
 * failure for a cancelled sign-in, a pgview link without a key, and a forged key. Each test starts
 * its own server, so item numbers begin at 1.
 */
package jp.belnevan.powdergameviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private HttpServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// SERVER_URL must point at the test server before the activity is built and initialised.
		server = TestServer.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		activity.pgsys_init();
		activity.pgup_init();
		activity.pgsys_set_save_str("save");
		activity.pgsys_set_img_str("img");
		activity.pgsys_set_clut_str("clut");
	}

	@After
	public void tearDown() {
		// Stopping the server frees the port, and the next test's server starts with an empty
		// store.
		server.stop(0);
	}

	/**
	 * pgup_upload(1) sets state 2 at once; after the idle, the sign-in request is the next
	 * activity started for a result, or null if none was started.
	 */
	private ShadowActivity.IntentForResult upload() {
		activity.pgup_upload(1);
		assertEquals(2, activity.pgup_getState());
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void typedTitleIsUploadedAfterSignInAsTheUsersOwnData() throws Exception {
		ByteBuffer texbuf = ByteBuffer.allocate(128 * 16 * 4);
		activity.pgtext_show(texbuf, 128, 16, 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.pgtext_isHidden());
		// The text box is the view added last to activity.layout.
		EditText box = (EditText) activity.layout.getChildAt(activity.layout.getChildCount() - 1);
		assertEquals(73, ((FrameLayout.LayoutParams) box.getLayoutParams()).topMargin);
		box.setText("Lava lamp");
		// Enter ends input: the box is marked done and hidden, and the text is drawn into texbuf.
		// The loop below counts the fourth byte of each four-byte group that is no longer zero.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(activity.pgtext_isDone());
		assertTrue(activity.pgtext_isHidden());
		int lit = 0;
		for (int i = 3; i < texbuf.capacity(); i += 4)
			lit += texbuf.get(i) != 0 ? 1 : 0;
		assertTrue(lit > 10);

		ShadowActivity.IntentForResult login = upload();
		assertEquals(10, login.requestCode);
		assertEquals(PowderGameSystem.SERVER_URL + "login", login.intent.getStringExtra("url"));
		Activity web = Robolectric.buildActivity(WebActivity.class, login.intent).setup().get();
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		// The WebView client is given the pgview: link from the server's login redirect, as if the
		// page had navigated there. WebActivity then finishes with that link as its result.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, TestServer.login("carol"));
		activity.onActivityResult(10, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		// The key check and upload run off the main thread; waitFor idles the looper while polling
		// until the state reaches 1.
		TestServer.waitFor(() -> activity.pgup_getState() == 1);

		// pgsys_download reads num from this intent; num=1 is the only item in this test's server.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pgview://download?num=1")));
		TestServer.download(activity);
		TestServer.waitFor(activity::pgsys_isLoaded);
		assertEquals("Lava lamp", activity.pgsys_getTitle());
		assertEquals("carol", activity.pgsys_getUser());
		assertEquals(3, activity.pgsys_getVote());
	}

	@Test
	public void cancelledSignInAndRefusedKeysFail() throws Exception {
		upload();
		// A cancelled sign-in sets state -1 at once, and pgup_resetState must bring it back to 0
		// before the next upload.
		activity.onActivityResult(10, Activity.RESULT_CANCELED, null);
		assertEquals(-1, activity.pgup_getState());
		activity.pgup_resetState();
		assertEquals(0, activity.pgup_getState());

		upload();
		activity.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("url", "pgview://login?name=carol"));
		// A link without a key fails at once; the -1 is checked straight away, with no waiting.
		assertEquals(-1, activity.pgup_getState()); // no key

		upload();
		activity.onActivityResult(10, Activity.RESULT_OK,
				new Intent().putExtra("url", "pgview://login?name=carol&key=forged"));
		// The forged key fails only after the server answers 403. waitFor gives up after 500
		// rounds of 10 ms, about five seconds, and then fails the test.
		TestServer.waitFor(() -> activity.pgup_getState() == -1);
		// the kept key is still refused when the upload goes straight out
		upload();
		TestServer.waitFor(() -> activity.pgup_getState() == -1);
	}
}
