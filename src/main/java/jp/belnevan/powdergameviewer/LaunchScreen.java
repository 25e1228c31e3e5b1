package jp.belnevan.powdergameviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * Launch screen shown over the GL view while the native library starts: a plain background with
 * assets/launch.png centred. hide() may be called on the GL thread; the removal is posted to the
 * UI thread.
 */
public class LaunchScreen extends View {
	private Bitmap image = null;
	/**
	 * These flags are written on one thread and read on another, so they are volatile.
	 */
	private volatile boolean drawn = false;
	private volatile boolean hiding = false;
	private volatile boolean finished = false;

	public LaunchScreen(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		try {
			InputStream is = context.getAssets().open("launch.png");
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
		}
	}

	// 一番上に表示
	public void show(FrameLayout layout) {
		layout.addView(this, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (image != null)
			canvas.drawBitmap(image, (getWidth() - image.getWidth()) / 2.0f,
					(getHeight() - image.getHeight()) / 2.0f, null);
		// Set only after a draw, so canHide stays false until the image has been shown once.
		drawn = true;
	}

	public boolean isDrawn() {
		return drawn;
	}

	public boolean canHide() {
		// True from the first draw until hide is called, so hide is asked for only once.
		return drawn && !hiding;
	}

	public void hide() {
		// Set before posting, so canHide turns false at once, before the removal runs.
		hiding = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				FrameLayout parent = (FrameLayout) getParent();
				if (parent != null)
					parent.removeView(LaunchScreen.this);
				// Set even when the view had no parent, so isFinished always follows a hide.
				finished = true;
			}
		});
	}

	public boolean isFinished() {
		return finished;
	}
}
