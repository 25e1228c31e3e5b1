/*
 * Builds a quit-confirmation dialog with a message, Quit and Cancel buttons, and the ad_rect
 * banner above them if it was set before onCreateDialog. Quit sets req_stop on the rect and
 * finishes the host activity. Cancel clears MainActivity.gl_pause. When the fragment detaches, the
 * rect is hidden.
 */
package jp.belnevan.powdergameviewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// 終了確認ダイアログ
//
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public final class ExitDialog extends DialogFragment {
	public  AdBanner ad_rect = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		// Only a default locale exactly equal to Locale.JAPAN selects Japanese text. Every other
		// locale gets English.
		Boolean ja = Locale.JAPAN.equals(Locale.getDefault());
		// メッセージとボタンを横に並べる
		LinearLayout layoutH = new LinearLayout(activity);
		layoutH.setOrientation(LinearLayout.HORIZONTAL);
		TextView text = new TextView(activity);
		text.setText(ja ? "終了しますか？" : "Quit?");
		text.setTextColor(Color.LTGRAY);
		text.setGravity( Gravity.CENTER );
		LinearLayout.LayoutParams param_text = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param_text.weight = 1.0f;
		layoutH.addView(text, param_text);

		Button buttonP = new Button(activity);
		buttonP.setText(ja ? "終了" : "Quit");
		buttonP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(ad_rect != null) {
					ad_rect.req_stop = true;	// 新しい広告読み込みを抑止
				}
				// finishAffinity exists from API 16. It also closes the activities below this one
				// in the task that share its affinity. Older versions only finish this activity.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					getActivity().finishAffinity();
				} else {
					getActivity().finish();
				}
				dismiss();
			}
		});
		LinearLayout.LayoutParams param_button = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param_button.weight = 1.02f;
		layoutH.addView(buttonP, param_button);
		Button buttonN = new Button(activity);
		buttonN.setText(ja ? "キャンセル" : "Cancel");
		buttonN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity)(getActivity())).gl_pause = false;
				dismiss();
			}
		});
		// Both buttons share param_button, so they get equal width and weight.
		layoutH.addView(buttonN, param_button);
		// 広告表示
		LinearLayout layoutV = new LinearLayout(activity);
		layoutV.setOrientation(LinearLayout.VERTICAL);
		if( ad_rect != null ) {
			LinearLayout.LayoutParams param_rect = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The rect is added before layoutH, so it sits above the message and buttons. It is
			// added with no animation.
			ad_rect.show(layoutV, param_rect, null, false);
		}
		layoutV.addView(layoutH, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		Dialog dialog = new Dialog(getActivity());
		// requestFeature has to be called before setContentView, or Android throws an
		// AndroidRuntimeException.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		dialog.setContentView(layoutV);

		// 戻るキーと検索キーはダイアログ側で消費する
		dialog.setOnKeyListener( new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consuming the back and search keys means the dialog can only be closed with its
				// two buttons.
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_SEARCH:
					return true;
				}
				return false;
			}
		});
		return dialog;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// The rect is hidden whichever button closed the dialog.
		if(ad_rect != null) {
			ad_rect.hide();
		}
	}
}
