/*
 * Hosts a full-screen OpenGL view whose renderer is this activity itself, and drives a native
 * library (loaded in the static block) through the `ndk*` native methods. Lifecycle steps reach
 * the native side on the GL thread through `queueEvent`, except the two `onCreate` calls, which
 * run directly on the UI thread. Touch, key and accelerometer input arrive on the UI thread and
 * wait in concurrent queues. `onDrawFrame` empties those queues and then renders, but only once
 * the launch screen has finished and `gl_pause` is clear. Public helpers for game data, uploads,
 * assets, files, HTTP, sensors and web views share the static `activity` reference and the
 * UI-thread `handler`.
 */
package jp.belnevan.powdergameviewer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.MobileAds;
import com.unity.ak.x;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jpm.nno.d.e;

public class MainActivity extends FragmentActivity implements
		GLSurfaceView.Renderer {

	/**
	 * Root view that holds the GL view and the launch screen; `pgtext_show` also attaches its text
	 * box here. It is set to null in `onDestroy`.
	 */
	public FrameLayout layout;
	private GLSurfaceView mGLView;
	/**
	 * Set in the constructor and cleared in `onDestroy`. `getLayout`, the `*_init` methods,
	 * `open_url` and `getAppVersion` dereference it, so they need a live activity.
	 */
	private static MainActivity activity;
	/**
	 * Chooses the requested screen orientation in `onCreate` and decides which physical axis
	 * becomes `width_px`.
	 */
	public static boolean LANDSCAPE = false; // true:横向き(landscape)
												// false:縦向き(portrate)
	// true:センサーによる上下反転を許可
	public static boolean ORIENTATION_SENSOR = true;
	// スマホ・タブレットを自動識別するモード
	public static boolean TABLET = false; // true:landscapeスマホ/タブレット自動判別
	/**
	 * Passed to `setEGLConfigChooser(boolean)`, which asks for a depth buffer when true.
	 */
	public static boolean GL_DEPTH = false; // 深度バッファ有効(3Dで必要)
	/**
	 * In `onCreate` the long side is capped at this many times the short side.
	 */
	public static float GL_RATIO_MAX = 2.0f; // 最大引き伸ばし
	/**
	 * In `onCreate` the short side is capped at the long side divided by this value. With both
	 * ratios at 2, portrait output is always 1:2 up to int truncation. For example, 1080x1920
	 * becomes 960x1920 and 1080x2400 becomes 1080x2160.
	 */
	public static float GL_RATIO_MIN = 2.0f; // 最大引き縮め
	/**
	 * The clamped pixel size. It becomes both the fixed GL surface size and the size of the
	 * centred content view.
	 */
	public static int width_px = 320; // 幅
	public static int height_px = 480; // 高さ
	/**
	 * Pixel size divided by display density; recomputed in `onCreate`.
	 */
	public static float width_dp = 320; // 幅
	public static float height_dp = 480; // 高さ

	/**
	 * Created by `pgsys_init` and set to null by `pgsys_finish`. Every `pgsys_*` wrapper
	 * dereferences it, so `pgsys_init` must come first.
	 */
	private PowderGameSystem pgsys;
	private PowderGameUpload pgup;
	TextInputView pgtext;

	/**
	 * Written on the UI thread (focus, resume, `onFinish`) and read on the GL thread. While true,
	 * no queued input is delivered and no native frame is drawn, but the queues keep filling.
	 */
	private AtomicBoolean gl_pause = new AtomicBoolean(false);

	private LaunchScreen launchView = null; // Libraryの初期化中はこれを一番上に表示
	/**
	 * Holds the data Uri of an ACTION_VIEW launch intent. It is cleared in `onStop`, so it only
	 * describes the current visible session.
	 */
	private Uri scheme_url = null;

	/**
	 * Also replaces the text input view with a fresh one, so each system init starts with a new
	 * text box.
	 */
	public void pgsys_init() {
		pgsys = new PowderGameSystem(activity);
		pgtext_init();
	}

	public int pgsys_getNum() {
		return pgsys.d_num;
	}

	/**
	 * Uploader name and own account name are NFC-normalized so that composed and decomposed forms
	 * of the same text compare equal. A match returns 3, otherwise the stored vote. Needs both
	 * `pgsys` and `pgup` to exist.
	 */
	public int pgsys_getVote() {
		if (Normalizer.normalize(pgsys.d_user, Normalizer.Form.NFC).equals(
				Normalizer.normalize(pgup.getName(), Normalizer.Form.NFC)))
			return 3; // 自分なら投票済み
		return pgsys.d_vote;
	}

	public int pgsys_getLike() {
		return pgsys.d_like;
	}

	public String pgsys_getTitle() {
		return pgsys.d_title;
	}

	public String pgsys_getUser() {
		return pgsys.d_user;
	}

	public String pgsys_getUserBy() {
		return "by ".concat(pgsys.d_user);
	}

	public void pgsys_finish() {
		pgsys = null;
	}

	public void pgsys_systemSave() {
		pgsys.systemSave();
	}

	public void pgsys_systemLoad() {
		pgsys.systemLoad();
	}

	public void pgsys_social(String url, ByteBuffer texbuf) {
		pgsys.social(url, texbuf);
	}

	public void pgsys_save(ByteBuffer texbuf) {
		pgsys.localsave(texbuf);
	}

	public void pgsys_load() {
		pgsys.localload();
	}

	public boolean pgsys_isLoaded() {
		return pgsys.isLoaded();
	}

	public void pgsys_set_save_str(String text) {
		pgsys.save_str = text;
	}

	public void pgsys_set_img_str(String text) {
		pgsys.img_str = text;
	}

	public void pgsys_set_clut_str(String text) {
		pgsys.clut_str = text;
	}

	public String pgsys_get_save_str() {
		return pgsys.save_str;
	}

	public String pgsys_get_img_str() {
		return pgsys.img_str;
	}

	public String pgsys_get_clut_str() {
		return pgsys.clut_str;
	}

	/**
	 * Dereferences the stored string, so the matching setter must have given it a non-null value
	 * first.
	 */
	public int pgsys_get_save_str_length() {
		return pgsys.save_str.length();
	}

	public int pgsys_get_img_str_length() {
		return pgsys.img_str.length();
	}

	public int pgsys_get_clut_str_length() {
		return pgsys.clut_str.length();
	}

	public void pgsys_showHelp() {
		pgsys.showHelp();
	}

	public void pgsys_showDownload() {
		pgsys.showDownload();
	}

	public void pgsys_vote(int point) {
		pgsys.vote(point);
	}

	public void pgsys_web() {
		pgsys.web();
	}

	public int pgsys_getSkin() {
		return pgsys.skin;
	}

	public void pgsys_setSkin(int num) {
		pgsys.skin = num;
	}

	public int pgsys_getLang() {
		return pgsys.lang;
	}

	public void pgsys_setLang(int num) {
		pgsys.lang = num;
	}

	/**
	 * Order matters: the launch Uri is handed over before waiting for the download begins.
	 */
	private void pgsys_download() {
		// ダウンロードコードを渡す
		pgsys.download_set(scheme_url);
		// 実際のDL待受をはじめる
		pgsys.download();
	}

	public void pgup_init() {
		pgup = new PowderGameUpload(activity);
	}

	public void pgup_finish() {
		pgup = null;
	}

	public int pgup_getState() {
		return pgup.getState();
	}

	public void pgup_resetState() {
		pgup.resetState();
	}

	/**
	 * Uploads the three strings set earlier through the `pgsys_set_*_str` methods.
	 */
	public void pgup_upload(int mode) {
		pgup.upload(pgsys.save_str, pgsys.img_str, pgsys.clut_str, mode);
	}

	public void pgtext_init() {
		pgtext = new TextInputView();
		pgtext.init(activity);
	}

	// 特殊テキストボックスをひらく
	public void pgtext_show(final ByteBuffer texbuf, final int width,
			final int height, final int y) {
		// Views may only be touched on the UI thread, so the show call is posted to `handler`. The
		// text box is created lazily if none exists yet.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (pgtext == null)
					pgtext_init();
				// `y` is given in a 320-unit-wide coordinate space and scaled to pixels. For
				// example, with `width_px` 960, y=100 becomes 300 px.
				pgtext.show(layout, texbuf, width, height, width_px / 320.0f
						* y);
			}
		});
	}

	/**
	 * No text box counts as hidden.
	 */
	public boolean pgtext_isHidden() {
		if (pgtext == null)
			return true;
		return pgtext.isHidden();
	}

	/**
	 * No text box counts as not done.
	 */
	public boolean pgtext_isDone() {
		if (pgtext == null)
			return false;
		return pgtext.done;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		DebugLog.Log("onActivityResult");
		// Request code 2 carries local save data and 10 carries a login result. Other codes fall
		// through to `webview_close`, which reacts only to 400.
		if (requestCode == 2) {
			// ローカルセーブの読み込み
			if (resultCode == RESULT_OK) {
				pgsys.LocalSaveLoaded(intent.getByteArrayExtra("data"));
			}
		} else if (requestCode == 10) {
			// ログイン
			if (resultCode == RESULT_CANCELED) {
				pgup.login_cancel();
			} else if (resultCode == RESULT_OK) {
				pgup.login_ok(intent.getStringExtra("url"));
			}
		}
		// Called for every result; `webview_close` ignores codes other than 400.
		webview_close(requestCode, resultCode, intent);
	}

	public static FrameLayout getLayout() {
		return activity.layout;
	}

	/**
	 * Publishes the instance to the static field before `onCreate`, so static helpers can reach
	 * it.
	 */
	public MainActivity() {
		activity = this;
	}

	public boolean scheme_isLaunch() {
		return scheme_url != null;
	}

	/**
	 * Throws if no URL is stored; check `scheme_isLaunch` first.
	 */
	public String scheme_getUrl() {
		return scheme_url.toString();
	}

	/**
	 * Only an ACTION_VIEW intent keeps its data Uri; a null intent or any other action clears the
	 * stored URL.
	 */
	private void scheme_setUrl(Intent intent) {
		if (intent == null) {
			scheme_url = null;
			return;
		}
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			scheme_url = intent.getData();
		} else {
			scheme_url = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		x.r(this);
		super.onCreate(savedInstanceState);
		DebugLog.Log("onCreate");
		// 特定のURLからアプリが起動されたら、URLをチェックする
		scheme_setUrl(getIntent());
		// 音量ボタンでメディアボリューム調整を優先的にする為
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// タイトルなし
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全画面
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// AdMob
		MobileAds.initialize(this);
		// Screens at least 600dp on their smallest side switch on tablet mode.
		if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
			TABLET = true; // landscapeスマホ/タブレット自動判別
			DebugLog.Log("Tablet mode");
		}
		// C++側のライブラリーを初期化(初期化中はLaunchImageを表示
		ndkActivity(NdkCallOnCreate, 0);
		// 画面の向きを固定する
		this.setRequestedOrientation(ORIENTATION_SENSOR ? (LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
				: (LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));

		// Handler
		handler = new Handler();

		// サイズ取得
		DisplayMetrics metrics = new DisplayMetrics();
		// `getRealMetrics` (API 19+) reports the whole display including system bar areas; older
		// devices fall back to `getMetrics`.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		} else {
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		// 物理縦・横を求める
		if ((LANDSCAPE && metrics.widthPixels < metrics.heightPixels)
				|| (!LANDSCAPE && metrics.widthPixels > metrics.heightPixels)) {
			// width/heightが逆な場合
			width_px = metrics.heightPixels;
			height_px = metrics.widthPixels;
		} else {
			// Metrics follow the current rotation. When they disagree with `LANDSCAPE` they are
			// swapped: a portrait app given 2400x1080 uses width 1080, height 2400.
			width_px = metrics.widthPixels;
			height_px = metrics.heightPixels;
		}
		// 倍率チェック
		if (LANDSCAPE) {
			// 幅をあわせると縦幅が限界 -> 縦幅あわせ
			if (width_px > height_px * GL_RATIO_MAX)
				width_px = (int) (height_px * GL_RATIO_MAX);
			// 縦幅をあわせると横幅が限界 -> 横幅合わせ
			if (height_px > width_px / GL_RATIO_MIN)
				height_px = (int) (width_px / GL_RATIO_MIN);
		} else {
			// 縦幅をあわせると横幅が限界 -> 横幅合わせ
			if (height_px > width_px * GL_RATIO_MAX)
				height_px = (int) (width_px * GL_RATIO_MAX);
			// 幅をあわせると縦幅が限界 -> 縦幅あわせ
			if (width_px > height_px / GL_RATIO_MIN)
				width_px = (int) (height_px / GL_RATIO_MIN);
		}
		// Density scales touch coordinates to dp and converts the clamped pixel size to dp.
		density = metrics.density; // x1 / x1.5 / x2
		width_dp = width_px / density;
		height_dp = height_px / density;

		DebugLog.Log(String
				.format("%d*%dpx (%d*%ddp)", width_px, height_px, (int) width_dp, (int) height_dp));

		layout = new FrameLayout(this);

		// GLサーフェイスの生成
		mGLView = new GLSurfaceView(this) {
			// イベント処理
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP compare
				// as plain action codes.
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				int pointercnt;
				int pointeridx;
				// MOVE reports every pointer. Any other action reports only the pointer at the
				// action index. For example, action index 2 gives a loop from 2 to below 3, so one
				// event.
				if (action == MotionEvent.ACTION_MOVE) {
					pointercnt = event.getPointerCount();
					pointeridx = 0;
				} else {
					pointercnt = event.getActionIndex() + 1;
					pointeridx = pointercnt - 1;
				}
				for (int i = pointeridx; i < pointercnt; i++) {
					// Coordinates are queued in dp, not pixels.
					float x = event.getX(i) / density;
					float y = event.getY(i) / density;
					// Events are queued from the UI thread and delivered to native code later on
					// the GL thread in `onDrawFrame`.
					touch_pool.add(new TouchPool(action, event.getPointerId(i),
							x, y));
				}
				// Consumes every touch so no other view handles it.
				return true;
			}
		};
		mGLView.setEGLConfigChooser(GL_DEPTH);
		// Fixes the surface buffer at the clamped size, independent of the view's on-screen size.
		mGLView.getHolder().setFixedSize(width_px, height_px);
		// Setting the renderer starts the GL thread, which calls back into `onSurfaceCreated`,
		// `onSurfaceChanged` and `onDrawFrame` below.
		mGLView.setRenderer(this);
		layout.addView(mGLView);

		// LaunchImageの初期化
		launchView = new LaunchScreen(this);

		// レイアウトセット
		launchView.show(layout);

		// 雑用終了
		ndkActivity(NdkCallOnCreate, 1);

		// The content is the clamped size, centred in the window, so any extra screen area is left
		// outside the GL view.
		setContentView(layout, new FrameLayout.LayoutParams(width_px, height_px,
				Gravity.CENTER));

		e.a(this);
	}

	// Activityが既に表示されている状態で、もう一回起動された場合に呼ばれる
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// `setIntent` makes later `getIntent` calls return this intent instead of the original
		// launch intent.
		setIntent(intent);
		DebugLog.Log("onNewIntent");
		// 特定のURLからアプリが起動されたら、URLをチェックする
		scheme_setUrl(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugLog.Log("onRestart");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Queued onto the GL thread so the native start runs in order with rendering calls.
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				ndkActivity(NdkCallOnStart, 0);
			}
		});
		DebugLog.Log("onStart");
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		DebugLog.Log("onWindowFocusChanged(focus:" + (focus ? "true)" : "false)"));
		// Losing focus pauses native drawing and input delivery; regaining it resumes them.
		gl_pause.set(!focus);
		// Android 4.4以上 IMMERSIVEモード維持
		if (focus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	@Override
	protected void onResume() {
		DebugLog.Log("onResume");
		super.onResume();
		// The GL view resumes before the native resume is queued. `gl_pause` is then cleared here
		// as well as on focus gain.
		mGLView.onResume();
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				ndkActivity(NdkCallOnResume, 0);
			}
		});
		gl_pause.set(false);
	}

	@Override
	protected void onPause() {
		DebugLog.Log("onPause");
		// The GL view pauses before the native pause is queued; `super.onPause` runs last.
		mGLView.onPause();
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				ndkActivity(NdkCallOnPause, 0);
			}
		});
		super.onPause();
	}

	@Override
	protected void onStop() {
		DebugLog.Log("onStop");
		// 起動時のURLを破棄
		scheme_setUrl(null);
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				ndkActivity(NdkCallOnStop, 0);
			}
		});
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		DebugLog.Log("onDestroy");
		// The native destroy is queued before the fields are cleared. After this,
		// `setSleepDisable` returns early because `handler` is null.
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				ndkActivity(NdkCallOnDestroy, 0);
			}
		});
		mGLView = null;
		activity = null;
		handler = null;
		layout = null;
		super.onDestroy();
	}

	/**
	 * Stops native drawing at once, then posts a HOME intent. The activity is not finished; it
	 * only moves behind the home screen.
	 */
	public void onFinish(int code, String type) {
		// ※このメソッドはC++側から呼び出す

		// 描画処理を止める
		gl_pause.set(true);

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Homeボタンを押した扱いにする
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// バックキー
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is queued for the native side as device 0. Returning true stops the
			// default back handling from finishing the activity.
			key_pool.add(new KeyPool(0, KeyEvent.ACTION_DOWN, keyCode));
			return true; // override
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key-up is queued, including keys whose key-down was not, and is still passed on to
		// the default handling.
		key_pool.add(new KeyPool(0, KeyEvent.ACTION_UP, keyCode));
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Created in `onCreate` on the UI thread, so everything posted to it runs there.
	 */
	private Handler handler;

	// onSurfaceCreatedでLooper.prepareする為のフラグ
	private boolean looper_init = false;

	// GLSurfaceViewでqueueEvent呼び出し用
	private final int NdkCallOnCreate = 0;
	private final int NdkCallOnDestroy = 1;
	private final int NdkCallOnPause = 2;
	private final int NdkCallOnResume = 3;
	private final int NdkCallOnStop = 4;
	private final int NdkCallOnStart = 5;
	/**
	 * Takes one of the `NdkCallOn*` lifecycle ids and an argument; `onCreate` passes 0 before
	 * setup and 1 after it.
	 */
	private native void ndkActivity(int callId, int arg);

	// GLSurfaceViewでqueueEvent呼び出し用(内容は timer本体)
	private final int NdkCallOnSurfaceCreated = 0;
	private final int NdkCallOnSurfaceChanged = 1;
	private final int NdkCallOnDrawFrame = 2;
	/**
	 * Uses its own id space; its value 0 means surface creation, unrelated to `NdkCallOnCreate`.
	 */
	private native void ndkGLRenderer(int callId, int arg);

	// 同期待ち
	private long oldTime = SystemClock.uptimeMillis();
	/**
	 * 60 fps target: span is 1000/60 = 16 ms, so frames pace at about 62 fps.
	 */
	private FPSManager fps = new FPSManager(60);

	// マルチタッチ (座標はdpで渡す)
	// MotionEvent.ACTION_MOVE; MotionEvent.ACTION_HOVER_MOVE;
	// MotionEvent.ACTION_DOWN; MotionEvent.ACTION_UP;
	// MotionEvent.ACTION_POINTER_DOWN; MotionEvent.ACTION_POINTER_UP;
	// MotionEvent.ACTION_CANCEL;
	private native void ndkTouchEvent(int event, int id, float x, // dp
			float y); // dp
	/**
	 * Set from display metrics in `onCreate`; 1.0 only until then.
	 */
	private float density = 1.0f;

	// マルチキー (GL threadで発生させる)
	private native void ndkKeyEvent(int devid, int event, int code);

	// 加速度センサ (UI threadで発生、値保持)
	private native void ndkAcceleEvent(long time, float ax, float ay, float az);
	// 加速度センサ管理
	private SensorManager sensorManager = null;
	/**
	 * Registered without a Handler, so callbacks arrive on the main thread and are only queued
	 * here. Only accelerometer events are kept: x, y, z plus the event timestamp in nanoseconds.
	 */
	private final SensorEventListener acceleEventListener = new SensorEventListener() {
		// センサーの精度が変更された時に呼び出されます
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// センサーの値が変化した時に呼び出されます
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER: {
				accele_pool.add(new AccelePool(event.timestamp, event.values[0],
						event.values[1], event.values[2]));
			}
			}
		}
	};

	@Override
	public void onSurfaceCreated(GL10 g, EGLConfig config) {
		// `Looper.prepare` throws if called twice on one thread. The flag limits it to the first
		// surface creation on the GL thread, even when the surface is recreated.
		if (!looper_init) {
			Looper.prepare();
			looper_init = true;
		}
		DebugLog.Log("onSurfaceCreated");
		DebugLog.Log("onSurfaceCreated end");
		// Defers native surface creation to `onDrawFrame`, where it waits for the launch screen to
		// be drawn.
		on_surface_created = true;
	}

	@Override
	public void onSurfaceChanged(GL10 g, int width, int height) {
		DebugLog.Log(String.format("onSurfaceChanged (w*h:%d*%d)", width, height));
		// The native side is told about every size change; the GL width and height are not passed
		// on.
		ndkGLRenderer(NdkCallOnSurfaceChanged, 0);
	}

	private boolean on_surface_created = false;
	@Override
	public void onDrawFrame(GL10 g) {
		// Time at the start of this frame. The difference from the previous start, including the
		// frame-rate sleep, is passed to the native draw as elapsed milliseconds, about 16 at 60
		// fps.
		long current = SystemClock.uptimeMillis();
		// Frames move through three phases. First they wait for the launch image, then create the
		// native surface. Next they hide the launch screen when it allows. Finally they deliver
		// input and draw.
		if (on_surface_created) {
			// LaunchImageが描画されてからC++側のサーフェイス生成を行う
			if (launchView.isDrawn()) {
				ndkGLRenderer(NdkCallOnSurfaceCreated, 0);
				on_surface_created = false;
			}
		} else {
			if (launchView.isFinished()) {
				if (!gl_pause.get()) {
					// 残りのイベントを処理する
					while (!touch_pool.isEmpty()) {
						TouchPool info = touch_pool.poll();
						ndkTouchEvent(info.event, info.tid, info.x, info.y);
					}
					while (!key_pool.isEmpty()) {
						KeyPool info = key_pool.poll();
						ndkKeyEvent(info.devid, info.event, info.code);
					}
					// 加速度センサの値をC++側に渡す
					while (!accele_pool.isEmpty()) {
						AccelePool info = accele_pool.poll();
						ndkAcceleEvent(info.time, info.x, info.y, info.z);
					}
					accele_pool.clear();
					// 本体
					ndkGLRenderer(NdkCallOnDrawFrame, (int) (current - oldTime));
				}
			} else {
				// Until the launch screen reports finished, no input is delivered and nothing
				// native is drawn.
				if (launchView.canHide())
					launchView.hide();
			}
		}
		// Every frame, in every phase, is paced by the frame limiter before the time is recorded.
		fps.sleep();
		oldTime = current;
	}

	/**
	 * Snapshot of a key event waiting for the GL thread; `devid` is always 0 in the shown code.
	 */
	class KeyPool {
		public int devid;
		public int event;
		public int code;

		public KeyPool(int aDevid, int aEvent, int aCode) {
			devid = aDevid;
			event = aEvent;
			code = aCode;
		}
	}

	/**
	 * Snapshot of one pointer: masked action, pointer id, and position in dp.
	 */
	class TouchPool {
		public int event;
		public int tid;
		public float x;
		public float y;

		public TouchPool(int aEvent, int aId, float aX, float aY) {
			event = aEvent;
			tid = aId;
			x = aX;
			y = aY;
		}
	}

	/**
	 * Snapshot of one accelerometer reading: sensor timestamp and the three axis values.
	 */
	class AccelePool {
		public long time;
		public float x;
		public float y;
		public float z;

		public AccelePool(long aTime, float aX, float aY, float aZ) {
			time = aTime;
			x = aX;
			y = aY;
			z = aZ;
		}
	}

	/**
	 * Concurrent queues because they are filled on the UI thread and drained on the GL thread.
	 */
	Queue<TouchPool> touch_pool = new ConcurrentLinkedQueue<TouchPool>();
	Queue<KeyPool> key_pool = new ConcurrentLinkedQueue<KeyPool>();
	Queue<AccelePool> accele_pool = new ConcurrentLinkedQueue<AccelePool>();

	public void accele_start(float delaySec) { // 0.0-1.0
		// The SensorManager is looked up once. It stays null on devices without an accelerometer,
		// which makes this method and `accele_stop` do nothing.
		if (sensorManager == null) {
			sensorManager = (SensorManager) this
					.getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> accelerometerList = sensorManager
					.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (accelerometerList.size() <= 0) {
				sensorManager = null;
			}
		}
		if (sensorManager == null)
			return;

		// 遅れ時間に応じて4段階に分ける
		// SENSOR_DELAY_FASTEST dt=0
		// SENSOR_DELAY_GAME dt=1
		// SENSOR_DELAY_UI dt=2
		// SENSOR_DELAY_NORMAL dt=3
		int delay;
		// Maps the requested delay onto the nearest sensor rate class; for example, 0.02 s gives
		// SENSOR_DELAY_GAME and 0.5 s gives SENSOR_DELAY_NORMAL.
		if (delaySec < 0.01f)
			// 0-0.01秒遅れ
			delay = SensorManager.SENSOR_DELAY_FASTEST;
		else if (delaySec < 0.04f)
			// 0.01-0.04秒遅れ
			delay = SensorManager.SENSOR_DELAY_GAME;
		else if (delaySec < 0.13f)
			// 0.04-0.13秒遅れ
			delay = SensorManager.SENSOR_DELAY_UI;
		else
			// 0.13秒以上遅れ
			delay = SensorManager.SENSOR_DELAY_NORMAL; // 0.2秒毎
		// Sensorを登録。
		sensorManager.registerListener(acceleEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				delay);
	}

	public void accele_stop() {
		if (sensorManager == null)
			return;
		sensorManager.unregisterListener(acceleEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	public int getRotation() {
		// Returns the display's Surface.ROTATION_* value, 0 to 3, for quarter turns from natural
		// orientation.
		return this.getWindowManager().getDefaultDisplay().getRotation();
	}

	///////////////////////////////////////////////////
	// pngとかjpgとかをassetから読み込んで返す
	// 戻り値はwidhtとheightをまとめた値(width、height16bit毎)
	public int asset_loadImage(String filename, ByteBuffer texbuf) {
		Bitmap bmp = null;
		int UV = 0;
		try {
			InputStream is = getResources().getAssets().open(filename);
			// たまにあるAndroid板 8ビット/チャンネルフォーマット
			// (RGB_565)の画像は避ける
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmp = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			// Pixels are always written from the start of the buffer, whatever its position was.
			texbuf.position(0);
			bmp.copyPixelsToBuffer(texbuf);
			int U = bmp.getWidth();
			int V = bmp.getHeight();
			UV = (V << 16) | U;
			bmp.recycle();
		} catch (IOException e) {
		}
		return UV;
	}

	// pngとかjpgとかをassetから読み込んで返す(scaleX,scaleYは変換後のサイズ)
	// 戻り値はwidhtとheightをまとめた値(width、height16bit毎)
	public int asset_loadImage(String filename, ByteBuffer texbuf,
			int scaleX, int scaleY) {
		Bitmap bmp = null;
		int UV = 0;
		try {
			InputStream is = getResources().getAssets().open(filename);
			// たまにあるAndroid板 8ビット/チャンネルフォーマット
			// (RGB_565)の画像は避ける
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap source_bmp = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			source_bmp.setHasAlpha(true);
			// ▼ 読み込んだ画像をリサイズ
			bmp = Bitmap.createScaledBitmap(source_bmp, scaleX, scaleY, true);
			// ▲ 読み込んだ画像をリサイズ
			texbuf.position(0);
			bmp.copyPixelsToBuffer(texbuf);
			int U = bmp.getWidth();
			int V = bmp.getHeight();
			UV = (V << 16) | U;
			bmp.recycle();
			source_bmp.recycle();
		} catch (IOException e) {
		}
		return UV;
	}

	// assetから画像を読み込み、scale倍したBitmapを返す
	public Bitmap asset_loadBitmap(String filename, float scale) {
		asset_loadBitmapRelease();
		InputStream is = null;
		try {
			is = getResources().getAssets().open(filename);
		} catch (IOException e) {
			return null;
		}
		// For scales whose reciprocal is a power of two from 1 to 512, the decoder subsamples
		// directly. For example, scale 0.25 gives inSampleSize 4, and a 1024px image decodes to
		// 256px. Any other scale decodes at full size and resizes; scale 0.3 on a 200px side gives
		// 60px.
		if (1.0f / scale == 1.0f || 1.0f / scale == 2.0f || 1.0f / scale == 4.0f
				|| 1.0f / scale == 8.0f || 1.0f / scale == 16.0f
				|| 1.0f / scale == 32.0f || 1.0f / scale == 64.0f
				|| 1.0f / scale == 128.0f || 1.0f / scale == 256.0f
				|| 1.0f / scale == 512.0f) { // 縮小の場合、2の累乗だけはfromファイルで直で読み込むほうが高速
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inSampleSize = (int) (1.0f / scale);
			bmp_tmp = BitmapFactory.decodeStream(is, null, opts);
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap source_bmp = BitmapFactory.decodeStream(is, null, opts);
			source_bmp.setHasAlpha(true);
			// ▼ 読み込んだ画像をリサイズ
			bmp_tmp = Bitmap.createScaledBitmap(source_bmp,
					(int) (source_bmp.getWidth() * scale),
					(int) (source_bmp.getHeight() * scale), true);
			// ▲ 読み込んだ画像をリサイズ
			source_bmp.recycle();
		}
		try {
			is.close();
		} catch (IOException e) {
		}
		return bmp_tmp;
	}

	// 上記loadBitmap用release
	public void asset_loadBitmapRelease() {
		// Safe to call repeatedly; it only recycles when a bitmap is held.
		if (bmp_tmp == null)
			return;
		bmp_tmp.recycle();
		bmp_tmp = null;
	}

	// ByteBufferからBitmapを作成し、rx,ry倍に拡大縮小する(負の値なら反転)
	public Bitmap asset_loadBitmapBuffer(ByteBuffer texbuf, int w, int h,
			float rx, float ry) {
		asset_loadBitmapRelease();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap source_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		source_bmp.copyPixelsFromBuffer(texbuf);
		source_bmp.setHasAlpha(true);
		Matrix matrix = new Matrix();
		matrix.preScale(rx, ry);
		matrix.postTranslate(rx >= 0.0f ? 0.0f : w * -rx, ry >= 0.0f ? 0.0f
				: h * -ry);
		// Like asset_loadBitmap, only the latest result is kept; the previous one was recycled above.
		bmp_tmp = Bitmap.createBitmap(source_bmp, 0, 0, source_bmp.getWidth(),
				source_bmp.getHeight(), matrix, true);
		source_bmp.recycle();
		return bmp_tmp;
	}

	/**
	 * The only bitmap kept by the asset helpers; each new load or release recycles it.
	 */
	private Bitmap bmp_tmp = null;

	private static class FPSManager {
		private long oldTime = 0;
		private long span;

		public FPSManager(int fps) {
			// Integer division, so fps must be non-zero; 60 gives a 16 ms span.
			span = 1000 / fps;
		}

		public void setFPS(int fps) {
			span = 1000 / fps;
		}

		// 前回呼び出しから1フレーム分の時間が経過するまで待つ
		public void sleep() {
			long current = SystemClock.uptimeMillis();
			long oldspan = oldTime + span;
			oldTime = current;
			do {
				current = SystemClock.uptimeMillis();
				if (current < oldspan) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
			} while (current < oldspan);
			oldTime = current;
		}
	}

	/**
	 * Blocking GET that returns the body as UTF-8. Android forbids network calls on the main
	 * thread, so callers must be on another thread. `getInputStream` throws for HTTP error
	 * statuses, so those also return null.
	 */
	public String http_request(String urlString) {
		String returnString = new String();
		HttpURLConnection con = null;
		InputStream in = null;
		try {
			URL url = new URL(urlString);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.connect();
			in = con.getInputStream();
			byte[] line = new byte[1024];
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int size;
			while (true) {
				size = in.read(line);
				// `read` returns -1 at end of stream, which ends the loop.
				if (size <= 0)
					break;
				body.write(line, 0, size);
			}
			// The whole body is decoded at once, so a multibyte character split across a
			// 1024-byte chunk stays whole. Any failure returns null, not an empty string.
			returnString = body.toString("UTF-8");
		} catch (Exception e) {
			returnString = null;
		} finally {
			try {
				if (con != null) {
					con.disconnect();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e2) {
			}
		}
		return returnString;
	}

	// 文字描画
	public void drawString(String str, ByteBuffer texbuf, int w, int h, float dp,
			boolean bold) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		float textsize = 12.0f * dp;
		paint.setTextSize(textsize);
		bmp.eraseColor(Color.TRANSPARENT);
		paint.setColor(0xff222222);
		canvas.drawText(str, 2, textsize + 2, paint);
		paint.setColor(0xffdddddd);
		canvas.drawText(str, 0, textsize, paint);
		bmp.copyPixelsToBuffer(texbuf);
	}

	// BGM音声用処理
	private boolean bgm_load(MediaPlayer bgm, String fname) {
		if (bgm == null || fname == null)
			return true;
		// Assetsステータスロード
		try {
			AssetFileDescriptor afd = getAssets().openFd(fname);
			bgm.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			bgm.setAudioStreamType(AudioManager.STREAM_MUSIC);
			bgm.prepare();
			afd.close();
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	/**
	 * Playback starts on the UI thread. The pitch is applied before `start`, so playback begins at
	 * the new pitch.
	 */
	private void bgm_pitch(final MediaPlayer bgm, final float pitch) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// PlaybackParams needs API 23; on older devices the pitch change is skipped and
				// the music starts at its own pitch.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					bgm.start();
					return;
				}

				PlaybackParams p = new PlaybackParams();
				p.setPitch(pitch); // ピッチを設定
				bgm.setPlaybackParams(p);
				bgm.start();
			}
		});
	}

	// スクリーンスリープ禁止を有効にする
	public void setSleepDisable(final boolean b) {
		// Returns without effect after `onDestroy` has cleared `handler`. The window flag is
		// changed on the UI thread.
		if (handler == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (b)
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	// ファイルサイズ取得(無しなら0)
	public long file_size(String name) {
		File file = new File(getFilesDir(), name);
		return file.length();
	}

	// ファイルサイズ取得(無しなら0)
	public long file_size_cache(String name) {
		File file = new File(getCacheDir(), name);
		return file.length();
	}

	// ファイル読み込み(ByteBufffer)
	public boolean file_load(String fname, ByteBuffer buf) {
		try {
			FileChannel fc = openFileInput(fname).getChannel();
			if (fc.size() <= buf.capacity()) {
				buf.position(0);
				fc.read(buf);
				buf.flip();
				fc.close();
			} else {
				fc.close();
				return true;
			}
		} catch (IOException e) {
			return true;
		}
		return false;
	}

	// キャッシュからのファイル読み込み(未対応のため常に失敗を返す)
	public boolean file_load_cache(String fname, ByteBuffer buf) {
		return true;
	}

	// ファイルに書き込み(ByteBufffer)
	public boolean file_save(String name, ByteBuffer buf) {
		try {
			FileOutputStream os = openFileOutput(name, MODE_PRIVATE);
			FileChannel fos = os.getChannel();
			buf.position(0);
			fos.write(buf);
			fos.close();
			os.close();
		} catch (IOException e) {
			return true;
		}
		return false;
	}

	// キャッシュへのファイル書き込み(未対応のため常に失敗を返す)
	public boolean file_save_cache(String name, ByteBuffer buf) {
		return true;
	}

	//
	// WebView
	//
	private AtomicInteger webview_state = new AtomicInteger(0);

	public int webview_getState() {
		return webview_state.get();
	}

	public void webview_resetState() {
		webview_state.set(0); // OFF
	}

	/**
	 * The state becomes 1 before the web activity is even started. Its result under request code
	 * 400 moves it to 2 whatever the result code, and `webview_resetState` returns it to 0.
	 */
	public void webview_open(final String survey_code) {
		webview_state.set(1); // ON
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MainActivity.this, WebActivity.class);
				intent.putExtra("url", survey_code);
				startActivityForResult(intent, 400);
			}
		});
	}

	private void webview_close(int requestCode, int resultCode, Intent intent) {
		if (requestCode != 400)
			return;
		webview_state.set(2); // END
	}

	// URLを外部アプリで開く
	public void open_url(final String url) {
		// Posted to the UI thread; the URL is handed to whichever app handles ACTION_VIEW for it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
			}
		});
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage(); // ("ja") ("en")
	}

	public String getCountry() {
		return Locale.getDefault().getCountry(); // ("JP","US")
	}

	public long getTime_msec() {
		return System.currentTimeMillis(); // msec(時刻)
	}

	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public String getAppVersion() {
		PackageManager pm = activity.getPackageManager();
		// 版情報を保存した変数を定義
		String version = "";
		try {
			// アプリ版情報を取得
			PackageInfo appVersion = pm.getPackageInfo(
					activity.getPackageName(), 0);
			version = appVersion.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	// ロードライブラリ
	static {
		System.loadLibrary("ndk_main");
	}
}
