/*
 * Sends the current data to the server's upload address as a form POST and reports progress
 * through a state the native side polls. upload keeps the strings and mode, then either posts a
 * WebActivity login with request code 10 when no key is stored or sends at once. login_ok stores
 * the name and key from the returned link and sends; login_cancel marks failure. The POST runs on
 * its own thread and sets state to 1 on HTTP 200, -1 otherwise.
 */
package jp.belnevan.powdergameviewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Upload of the current data to the server, signing in first through WebActivity when no key is
 * kept. State: 0 none, 2 doing, 1 done, -1 failed.
 */
public class PowderGameUpload {
	private final MainActivity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * volatile because the send thread writes it while another thread polls it.
	 */
	private volatile int state = 0;
	// ログイン待ちのアップロード
	private String save, img, clut;
	private int mode;

	public PowderGameUpload(MainActivity activity_) {
		activity = activity_;
	}

	public int getState() {
		return state;
	}

	public void resetState() {
		state = 0;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	public String getName() {
		return prefs().getString("upload_name", "");
	}

	public void upload(String save_, String img_, String clut_, int mode_) {
		state = 2;
		save = save_;
		img = img_;
		clut = clut_;
		mode = mode_;
		// An empty stored key means no login has succeeded yet.
		if (prefs().getString("upload_key", "").isEmpty()) {
			// まずログイン
			handler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(activity, WebActivity.class);
					intent.putExtra("url", PowderGameSystem.SERVER_URL + "login");
					activity.startActivityForResult(intent, 10);
				}
			});
		} else {
			send();
		}
	}

	public void login_ok(String url) {
		Uri uri = Uri.parse(url);
		String key = uri.getQueryParameter("key");
		// A link with no key fails the upload and leaves any stored login unchanged.
		if (key == null) {
			state = -1;
			return;
		}
		prefs().edit().putString("upload_name", uri.getQueryParameter("name"))
				.putString("upload_key", key).commit();
		send();
	}

	public void login_cancel() {
		state = -1;
	}

	private void send() {
		// Field values are captured here on the calling thread; the title is the text box's last
		// entry.
		final String[][] fields = { { "name", getName() },
				{ "key", prefs().getString("upload_key", "") },
				{ "title", activity.pgtext.text }, { "mode", String.valueOf(mode) },
				{ "save", save }, { "img", img }, { "clut", clut } };
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection con = null;
				try {
					StringBuilder body = new StringBuilder();
					for (String[] field : fields) {
						if (body.length() > 0)
							body.append('&');
						// Each value is URL-encoded as UTF-8, e.g. a title "A B" goes as
						// title=A+B.
						body.append(field[0]).append('=').append(URLEncoder.encode(field[1], "UTF-8"));
					}
					con = (HttpURLConnection) new URL(PowderGameSystem.SERVER_URL + "upload").openConnection();
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream os = con.getOutputStream();
					os.write(body.toString().getBytes("UTF-8"));
					os.close();
					// Any status but 200 counts as failure, as does any exception below.
					state = con.getResponseCode() == HttpURLConnection.HTTP_OK ? 1 : -1;
				} catch (Exception e) {
					state = -1;
				} finally {
					if (con != null)
						con.disconnect();
				}
			}
		}).start();
	}
}
