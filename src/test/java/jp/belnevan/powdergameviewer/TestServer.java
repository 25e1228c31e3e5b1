package jp.belnevan.powdergameviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import server.DataServer;

/** DataServer on a free port with the app pointed at it, and what a test does with it. */
class TestServer {
	static HttpServer start() throws Exception {
		// Port 0 lets the OS choose a free port, which is then read back from the address.
		HttpServer server = DataServer.start(0);
		// Every server URL the app builds starts from this static, so the app talks to this
		// server.
		PowderGameSystem.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return server;
	}

	// The pgview: link that the sign-in page leads to
	static String login(String name) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(PowderGameSystem.SERVER_URL
				+ "login?name=" + URLEncoder.encode(name, "UTF-8")).openConnection();
		// The 302 points to a pgview: link, which cannot be followed. getHeaderField sends the
		// request and reads the link as it stands.
		con.setInstanceFollowRedirects(false);
		return con.getHeaderField("Location");
	}

	// Stores an item as another user's upload
	static void store(String user, String title) throws Exception {
		// Signing in again replaces this user's key on the server, so any key issued earlier for
		// the same name is refused from then on.
		String form = "name=" + user + "&key=" + Uri.parse(login(user)).getQueryParameter("key")
				+ "&mode=0&title=" + URLEncoder.encode(title, "UTF-8") + "&save=" + title
				+ "-save&img=" + title + "-img&clut=" + title + "-clut";
		HttpURLConnection con = (HttpURLConnection) new URL(PowderGameSystem.SERVER_URL + "upload")
				.openConnection();
		con.setDoOutput(true);
		OutputStream os = con.getOutputStream();
		os.write(form.getBytes("UTF-8"));
		os.close();
		// A 403 for a bad key fails the test here.
		assertTrue(con.getResponseCode() == 200);
	}

	// The engine's call of the private pgsys_download, as JNI reaches it
	static void download(MainActivity activity) throws Exception {
		// Looked up as a declared method because pgsys_download is private.
		Method download = MainActivity.class.getDeclaredMethod("pgsys_download");
		download.setAccessible(true);
		download.invoke(activity);
	}

	// Waits for the app's background work, running what it posts to the main thread
	static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 500 tries 10 ms apart (about 5 s). Each try idles the main looper, so results
		// posted from the background are delivered.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
