package jp.belnevan.powdergameviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView filling the activity, loading extra "url". http and https pages stay here; a page
 * that goes to any other scheme (the app's pgview: links) ends the activity with RESULT_OK and
 * that URL as extra "url".
 */
public class WebActivity extends Activity {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load http and https pages itself.
				if (url.startsWith("http:") || url.startsWith("https:"))
					return false;
				Intent result = new Intent();
				result.putExtra("url", url);
				setResult(RESULT_OK, result);
				// Any other scheme is not loaded; the activity ends with that URL as its result.
				finish();
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// バックキーはページを戻る(最初のページなら閉じる)
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
