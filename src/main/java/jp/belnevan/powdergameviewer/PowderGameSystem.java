/*
 * Holds the data the native game reads and writes through MainActivity: the three data strings,
 * the details of a downloaded item, and two settings kept in shared preferences. A local save
 * writes the strings as three lines of a .txt file plus a half-size PNG thumbnail;
 * LocalSaveActivity lists those, and LocalSaveLoaded takes one back. download and vote make HTTP
 * requests to SERVER_URL on new threads. loaded is cleared when a load starts and set only once
 * the new strings are in place, so callers poll isLoaded. UI work is posted to the main looper
 * through handler.
 */
package jp.belnevan.powdergameviewer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Settings, data strings, local save and load, sharing, the site's pages, download and vote for
 * the native side, which reaches it through MainActivity's pgsys_ methods.
 */
public class PowderGameSystem {
	// サーバーのURL(テストや実行時はここを書き換える)
	public static String SERVER_URL = "http://publisher-two.example/";

	// ゲームフィールドの大きさ(texbuf)
	static final int FIELD_W = 400;
	/**
	 * texbuf must hold FIELD_W*FIELD_H pixels of 4 bytes each, 400*300*4 = 480000 bytes, for the
	 * copy in fieldBitmap.
	 */
	static final int FIELD_H = 300;

	// ダウンロードしたデータの情報
	public int d_num = 0;
	public int d_vote = 0;
	public int d_like = 0;
	public String d_title = "";
	public String d_user = "";

	// データ文字列
	public String save_str = "";
	public String img_str = "";
	public String clut_str = "";

	// 設定
	public int skin = 0;
	public int lang = 0;

	private final MainActivity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by LocalSaveLoaded or a finished download, cleared when localload or download starts;
	 * volatile because the download thread writes it while another thread polls it.
	 */
	private volatile boolean loaded = false;
	/**
	 * Set from the link's num query parameter by download_set and used by the next download.
	 */
	private String download_num = "";

	public PowderGameSystem(MainActivity activity_) {
		activity = activity_;
	}

	//__________________________________________SETTINGS
	public void systemSave() {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		e.putInt("skin", skin);
		e.putInt("lang", lang);
		// commit writes synchronously, so the values are stored when systemSave returns.
		e.commit();
	}

	public void systemLoad() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// The current field values serve as defaults, so a missing key leaves that setting
		// unchanged.
		skin = sp.getInt("skin", skin);
		lang = sp.getInt("lang", lang);
	}

	//__________________________________________LOCAL SAVE
	// 3つの文字列(1行ずつ)とサムネイルPNGをfilesに保存する
	public void localsave(ByteBuffer texbuf) {
		long time = System.currentTimeMillis();
		// Adds 1 ms until no save of that name exists, so two saves in the same millisecond get
		// distinct files.
		while (new File(activity.getFilesDir(), LocalSaveActivity.PREFIX + time + ".txt").exists())
			time++;
		String name = LocalSaveActivity.PREFIX + time;
		Bitmap bmp = fieldBitmap(texbuf);
		// Thumbnail at half size, 200*150, with filtering.
		Bitmap thumb = Bitmap.createScaledBitmap(bmp, FIELD_W / 2, FIELD_H / 2, true);
		try {
			FileOutputStream os = activity.openFileOutput(name + ".png", Context.MODE_PRIVATE);
			thumb.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			os = activity.openFileOutput(name + ".txt", Context.MODE_PRIVATE);
			// Three lines in one UTF-8 file, in the order LocalSaveLoaded reads them back.
			os.write((save_str + "\n" + img_str + "\n" + clut_str).getBytes(StandardCharsets.UTF_8));
			os.close();
		} catch (IOException e) {
			DebugLog.Log("localsave failed");
		}
		// Both bitmaps are recycled even when writing failed.
		thumb.recycle();
		bmp.recycle();
	}

	public void localload() {
		loaded = false;
		// Posted so the activity starts on the main thread whatever thread called localload; it is
		// started with request code 2.
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.startActivityForResult(new Intent(activity, LocalSaveActivity.class), 2);
			}
		});
	}

	public void LocalSaveLoaded(byte[] data) {
		// Limit -1 keeps empty entries, so an empty string still takes its own index, e.g.
		// "s\n\nc" gives three entries.
		String[] lines = new String(data, StandardCharsets.UTF_8).split("\n", -1);
		save_str = lines[0];
		img_str = lines[1];
		clut_str = lines[2];
		// Download details are cleared, since a local save has no number, likes, vote, title or
		// user.
		d_num = 0;
		d_vote = 0;
		d_like = 0;
		d_title = "";
		d_user = "";
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	private Bitmap fieldBitmap(ByteBuffer texbuf) {
		Bitmap bmp = Bitmap.createBitmap(FIELD_W, FIELD_H, Bitmap.Config.ARGB_8888);
		// The copy starts from position 0 wherever the buffer's position was left.
		texbuf.position(0);
		bmp.copyPixelsFromBuffer(texbuf);
		return bmp;
	}

	//__________________________________________SOCIAL
	public void social(final String url, ByteBuffer texbuf) {
		Bitmap bmp = fieldBitmap(texbuf);
		Uri uri = null;
		ContentResolver resolver = activity.getContentResolver();
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
			// The PNG goes into the shared image store, so the share target can read it through a
			// content URI.
			uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream os = resolver.openOutputStream(uri);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (Exception e) {
			// On any failure a half-made entry is deleted and the share goes out as text only.
			if (uri != null)
				resolver.delete(uri, null, null);
			uri = null;
		}
		bmp.recycle();
		final Uri image = uri;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent send = new Intent(Intent.ACTION_SEND);
				// With an image the intent is image/png and carries it as EXTRA_STREAM; either way
				// the url goes as text.
				send.setType(image != null ? "image/png" : "text/plain");
				send.putExtra(Intent.EXTRA_TEXT, url);
				if (image != null)
					send.putExtra(Intent.EXTRA_STREAM, image);
				activity.startActivity(Intent.createChooser(send, null));
			}
		});
	}

	//__________________________________________WEB
	public void web() {
		// Compares only the language, so any Japanese locale gets the m/ page and every other
		// locale en/m/.
		boolean lang_ja = Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
		activity.open_url(SERVER_URL + (lang_ja ? "m/" : "en/m/"));
	}

	public void showHelp() {
		activity.open_url(SERVER_URL + "help");
	}

	public void showDownload() {
		activity.open_url(SERVER_URL + "list");
	}

	//__________________________________________DOWNLOAD
	public void download_set(Uri uri) {
		download_num = uri.getQueryParameter("num");
	}

	// num, title, user, like, save, img, clut の7行を受け取る
	public void download() {
		loaded = false;
		final String url = SERVER_URL + "download?num=" + download_num;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = activity.http_request(url);
				// A null body from a failed request becomes an empty array and so takes the
				// failure branch below.
				String[] lines = body == null ? new String[0] : body.split("\n", -1);
				// Fewer than seven lines is a failure: a toast, in Japanese for the Japan locale,
				// and loaded stays false.
				if (lines.length < 7) {
					final boolean ja = Locale.JAPAN.equals(Locale.getDefault());
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, ja ? "ダウンロードできませんでした" : "Download failed.",
									Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				d_num = Integer.parseInt(lines[0]);
				d_title = lines[1];
				d_user = lines[2];
				d_like = Integer.parseInt(lines[3]);
				save_str = lines[4];
				img_str = lines[5];
				clut_str = lines[6];
				// d_vote restarts at 0 for the new item; loaded is set last, after every field is
				// in place.
				d_vote = 0;
				loaded = true;
			}
		}).start();
	}

	//__________________________________________VOTE
	public void vote(final int point) {
		// d_num is read now on the calling thread, so the vote goes to the item shown when it was
		// cast.
		final String url = SERVER_URL + "vote?num=" + d_num + "&point=" + point;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = activity.http_request(url);
				if (body == null)
					return;
				// The server answers with the new like count; d_vote is set after it, the order
				// DownloadTest waits on.
				d_like = Integer.parseInt(body.trim());
				d_vote = point;
			}
		}).start();
	}
}
