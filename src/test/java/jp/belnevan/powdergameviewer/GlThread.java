package jp.belnevan.powdergameviewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Plays the GL thread, which GLSurfaceView never starts under Robolectric: each call runs on one
 * thread of its own, while the main looper is idled and its clock moved on, so that the frame
 * pacing's wait ends and posted UI work runs.
 */
class GlThread {
	/**
	 * A single thread for every call, as GL calls all come from one thread.
	 */
	private final ExecutorService thread = Executors.newSingleThreadExecutor();

	void run(Runnable call) throws Exception {
		Future<?> done = thread.submit(call);
		while (!done.isDone()) {
			// Moves the main looper's clock on by 4 ms per turn so posted and delayed UI work runs
			// while the call waits.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4));
			Thread.sleep(1);
		}
		// Rethrows any failure from the call in the test.
		done.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// サーフェイス生成から、ランチ画面が消えるまでフレームを回す
	void start(final MainActivity activity) throws Exception {
		run(() -> {
			activity.onSurfaceCreated(null, null);
			activity.onSurfaceChanged(null, MainActivity.width_px, MainActivity.height_px);
		});
		// Stops once only the GL view is left, or after 100 frames.
		for (int frame = 0; frame < 100 && activity.layout.getChildCount() > 1; frame++)
			run(() -> activity.onDrawFrame(null));
	}

	void stop() {
		thread.shutdown();
	}
}
