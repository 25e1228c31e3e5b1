/*
 * Robolectric tests that call MainActivity's pgsys_ methods directly and check what they leave
 * behind. They cover settings that outlive a new init, local saves listed by LocalSaveActivity and
 * handed back through onActivityResult, and the share and browser intents. Each test starts from a
 * freshly set-up activity on which pgsys_init has already run. started() idles the main looper
 * before taking the next started activity, so any start the activity posts to the main thread has
 * happened by then.
 */
package jp.belnevan.powdergameviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PowderGameSystemTest {
	private MainActivity activity;
	/**
	 * FIELD_W × FIELD_H groups of four bytes, all zero; it is passed as the picture data for both
	 * saves and sharing.
	 */
	private final ByteBuffer field = ByteBuffer.allocate(PowderGameSystem.FIELD_W * PowderGameSystem.FIELD_H * 4);

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.pgsys_init();
	}

	/**
	 * Without the idle, a start posted to the main looper would not be recorded yet and
	 * getNextStartedActivity would give null.
	 */
	private Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	// The list in LocalSaveActivity: a ScrollView holding one row a save
	private static ViewGroup list(Activity saves) {
		// The casts follow the layout exactly: content root, then the ScrollView, then its one
		// child whose children are the rows; a change in LocalSaveActivity's view nesting makes
		// them throw ClassCastException.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) saves.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void skinAndLangSurviveANewInit() {
		activity.pgsys_setSkin(2);
		activity.pgsys_setLang(1);
		activity.pgsys_systemSave();
		// A new init puts the skin back to 0, as the next assert shows, so the 2 read afterwards
		// can only come from what systemSave stored.
		activity.pgsys_init();
		assertEquals(0, activity.pgsys_getSkin());
		activity.pgsys_systemLoad();
		assertEquals(2, activity.pgsys_getSkin());
		assertEquals(1, activity.pgsys_getLang());
	}

	@Test
	public void localSavesListNewestFirstAndTheTappedOneComesBack() {
		// The saves go in in this order, so "second" is the newest and fills row 0, and "first"
		// fills row 1.
		for (String data : new String[] { "first", "second" }) {
			activity.pgsys_set_save_str(data + "-save");
			activity.pgsys_set_img_str(data + "-img");
			activity.pgsys_set_clut_str(data + "-clut");
			activity.pgsys_save(field);
		}
		activity.pgsys_load();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 2 is passed back unchanged to onActivityResult below, so both must match.
		assertEquals(2, request.requestCode);
		// Robolectric records the start but does not run LocalSaveActivity, so it is built here
		// from the captured intent.
		Activity saves = Robolectric.buildActivity(LocalSaveActivity.class, request.intent).setup().get();
		ViewGroup rows = list(saves);
		assertEquals(2, rows.getChildCount());
		ViewGroup newest = (ViewGroup) rows.getChildAt(0);
		assertNotNull(((ImageView) newest.getChildAt(0)).getDrawable());
		assertFalse(((TextView) newest.getChildAt(1)).getText().toString().isEmpty());
		// Tapping row 1, the older "first" save, finishes the list; its result code and intent are
		// then delivered by hand, as the system would.
		rows.getChildAt(1).performClick();
		assertTrue(saves.isFinishing());
		activity.onActivityResult(2, shadowOf(saves).getResultCode(), shadowOf(saves).getResultIntent());
		assertTrue(activity.pgsys_isLoaded());
		assertEquals("first-save", activity.pgsys_get_save_str());
		assertEquals("first-img", activity.pgsys_get_img_str());
		// "first-clut" has 10 characters, so a length of 10 shows that the clut of the tapped save
		// came back too.
		assertEquals(10, activity.pgsys_get_clut_str_length());
		assertEquals(0, activity.pgsys_getNum());
	}

	@Test
	public void noSavesSaysSo() {
		// Each Robolectric test starts with empty app storage, so no saves exist and the list
		// holds one message TextView instead of rows.
		Activity saves = Robolectric.buildActivity(LocalSaveActivity.class).setup().get();
		assertEquals("No saved data.", ((TextView) list(saves).getChildAt(0)).getText().toString());
	}

	@Test
	public void shareSendsTheUrlAndThePicture() {
		activity.pgsys_social("https://127.0.0.1/d?num=3", field);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("https://127.0.0.1/d?num=3", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The picture is sent as a content: URI, not a file path.
		assertEquals("content", picture.getScheme());
	}

	@Test
	public void pagesOpenInTheBrowser() {
		activity.pgsys_web();
		// Each call starts its own VIEW intent, and started() takes them one at a time, so each
		// read must follow its call.
		assertEquals(PowderGameSystem.SERVER_URL + "en/m/", started().getDataString());
		activity.pgsys_showHelp();
		assertEquals(PowderGameSystem.SERVER_URL + "help", started().getDataString());
		activity.pgsys_showDownload();
		Intent list = started();
		assertEquals(Intent.ACTION_VIEW, list.getAction());
		assertEquals(PowderGameSystem.SERVER_URL + "list", list.getDataString());
	}
}
