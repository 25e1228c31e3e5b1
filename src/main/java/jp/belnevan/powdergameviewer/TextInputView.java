/*
 * Puts a single-line EditText at a given height over the game and shows the soft keyboard. When
 * the user confirms, the entry is kept in text and drawn into texbuf through
 * MainActivity.drawString, done is set, and the box and keyboard go away. The native side polls
 * done or isHidden to learn that input ended.
 */
package jp.belnevan.powdergameviewer;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;

/**
 * One-line text box over the game; on Done or Enter its text is kept, drawn into the native
 * side's texbuf, and the box is removed.
 */
public class TextInputView {
	public String text = "";
	public volatile boolean done = false;
	private MainActivity activity;
	private EditText edit = null;

	public void init(MainActivity activity_) {
		activity = activity_;
	}

	public void show(final FrameLayout layout, final ByteBuffer texbuf, final int w,
			final int h, float y) {
		done = false;
		edit = new EditText(activity);
		edit.setSingleLine(true);
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done arrives with no event, while a hardware Enter arrives as key
				// events and only its key-down is taken, so one press acts once.
				if (event == null ? actionId != EditorInfo.IME_ACTION_DONE
						: event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				text = edit.getText().toString();
				// The size is h / 16, e.g. 2.0 for a buffer 32 pixels high.
				activity.drawString(text, texbuf, w, h, h / 16.0f, false);
				done = true;
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				layout.removeView(edit);
				return true;
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP);
		params.topMargin = (int) y;
		layout.addView(edit, params);
		edit.requestFocus();
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	}

	public boolean isHidden() {
		// True before any show and once the box has been removed.
		return edit == null || edit.getParent() == null;
	}
}
