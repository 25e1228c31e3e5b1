/*
 * Lists local saves from the app's files directory, newest first, one row per save, and hands the
 * chosen save back to the caller. onCreate keeps the file names that start with PREFIX and end in
 * .txt and builds a row for each through item. A row's click handler reads that save file whole
 * and finishes the activity with it as the result.
 */
package jp.belnevan.powdergameviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The list of local saves, newest first, each with its thumbnail and save time; a tap returns
 * that save's file as byte[] extra "data".
 */
public class LocalSaveActivity extends Activity {
	// セーブファイル名は PREFIX + 保存時刻(msec) + ".txt"、サムネイルは ".png"
	static final String PREFIX = "localsave_";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		String[] names = getFilesDir().list();
		// Reverse string order of the names, so with time digits of equal length a later save time
		// sorts first.
		Arrays.sort(names, Collections.<String>reverseOrder());
		for (String name : names) {
			if (name.startsWith(PREFIX) && name.endsWith(".txt"))
				list.addView(item(name.substring(0, name.length() - 4)));
		}
		// Nothing matched, so a Japanese or English notice is shown in place of rows.
		if (list.getChildCount() == 0) {
			TextView text = new TextView(this);
			text.setText(Locale.JAPAN.equals(Locale.getDefault()) ? "セーブデータがありません"
					: "No saved data.");
			list.addView(text);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	// サムネイルと保存時刻の1行
	private View item(final String name) {
		LinearLayout row = new LinearLayout(this);
		ImageView thumb = new ImageView(this);
		thumb.setImageBitmap(BitmapFactory.decodeFile(new File(getFilesDir(), name + ".png").getPath()));
		row.addView(thumb);
		TextView time = new TextView(this);
		time.setText(DateFormat.getDateTimeInstance().format(
				new Date(Long.parseLong(name.substring(PREFIX.length())))));
		row.addView(time);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = new File(getFilesDir(), name + ".txt");
				// The buffer is sized to the whole file; a failed read returns with no result set,
				// so the list stays open.
				byte[] data = new byte[(int) file.length()];
				try {
					FileInputStream is = new FileInputStream(file);
					is.read(data);
					is.close();
				} catch (IOException e) {
					return;
				}
				// The save's bytes go back under extra "data"; LocalSaveLoaded splits them into
				// its three lines.
				setResult(RESULT_OK, new Intent().putExtra("data", data));
				finish();
			}
		});
		return row;
	}
}
