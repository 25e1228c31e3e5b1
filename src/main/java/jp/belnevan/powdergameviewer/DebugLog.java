/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package jp.belnevan.powdergameviewer;

// デバッグ用ログ出力
public class DebugLog {
	private static final String TAG = "ndk_main";

	public static void Log(String msg) {
		android.util.Log.d(TAG, msg);
	}
}
