/*
 * Checks downloading through a pgview link against a local test server holding two stored items.
 * download starts MainActivity with the link, prepares the system and upload objects, and starts
 * the download as the engine would. One test reads every downloaded field and then votes; the
 * other asks for a number the server lacks and expects the failure toast with nothing loaded.
 */
package jp.belnevan.powdergameviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// The second item stored is the one that number 2 fetches below.
		TestServer.store("alice", "Volcano");
		TestServer.store("bob", "Snow globe");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	// Launched by a link, as the engine does: pgsys_init, pgup_init, then the private pgsys_download
	private MainActivity download(String link) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		activity.pgsys_init();
		activity.pgup_init();
		TestServer.download(activity);
		return activity;
	}

	@Test
	public void linkDownloadsThatItemAndAVoteRaisesItsLikes() throws Exception {
		MainActivity activity = download("pgview://download?num=2");
		// The download runs on its own thread, so the test polls until loaded.
		TestServer.waitFor(activity::pgsys_isLoaded);
		assertEquals(2, activity.pgsys_getNum());
		assertEquals("Snow globe", activity.pgsys_getTitle());
		assertEquals("by bob", activity.pgsys_getUserBy());
		assertEquals(0, activity.pgsys_getLike());
		assertEquals(0, activity.pgsys_getVote());
		assertEquals("Snow globe-save", activity.pgsys_get_save_str());
		assertEquals("Snow globe-img", activity.pgsys_get_img_str());
		assertEquals("Snow globe-clut", activity.pgsys_get_clut_str());
		// A vote of 2 on an item with 0 likes brings back a like count of 2 from the server.
		activity.pgsys_vote(2);
		TestServer.waitFor(() -> activity.pgsys_getVote() == 2);
		assertEquals(2, activity.pgsys_getLike());
	}

	@Test
	public void unknownNumberSaysSoAndStaysNotLoaded() throws Exception {
		MainActivity activity = download("pgview://download?num=9");
		TestServer.waitFor(() -> "Download failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.pgsys_isLoaded());
	}
}
