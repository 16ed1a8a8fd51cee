/*
 * Keeps one camera, handler and blink task in static fields, so the whole app has a single torch
 * and each flashOn replaces any running blink. flashOn opens the camera and runs the first step at
 * once. Each step toggles the torch and reposts itself on the main looper until flashOff clears
 * the fields.
 */
package com.torvatia.flashalert.torch;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.torvatia.flashalert.MainApplication;

/**
 * Blinks the camera's torch with MainApplication's interval (freq tenths of a second) and count
 * (time), on the main looper.
 */
public class GalaxyTorchService {

	private static Camera camera;
	private static Handler blinkHandler;
	private static Runnable blink;

	/**
	 * With auto set, stops by itself after the count and then sends what = 200 to the handler,
	 * when one is given; else blinks until flashOff.
	 */
	public static void flashOn(Context context, final boolean auto, final boolean vibrate,
			final Handler handler) {
		// Stops any earlier blink and frees the camera before opening it again.
		flashOff(context);
		try {
			camera = Camera.open();
			camera.startPreview();
		} catch (RuntimeException e) {
			// no camera, or another app holds it
			camera = null;
			return;
		}
		final Context appContext = context.getApplicationContext();
		// freq 4 gives 400 ms, and a saved freq of 0 or less is raised to 100 ms.
		final long interval = Math.max(1, MainApplication.getInstance().freq) * 100L;
		final int count = MainApplication.getInstance().time;
		final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		blinkHandler = new Handler(Looper.getMainLooper());
		blink = new Runnable() {
			private int step = 0;

			@Override
			public void run() {
				// Each blink takes two steps, on then off. With freq 4 and time 5 there are ten
				// steps 400 ms apart, the last one off at 3600 ms, and the check at 4000 ms ends
				// the blink.
				if (auto && step >= count * 2) {
					flashOff(appContext);
					if (handler != null)
						handler.sendEmptyMessage(200);
					return;
				}
				boolean on = step++ % 2 == 0;
				setTorch(on);
				// The vibration lasts one interval, the length of the on step.
				if (on && vibrate)
					vibrator.vibrate(interval);
				blinkHandler.postDelayed(this, interval);
			}
		};
		blink.run();
	}

	public static void flashOff(Context context) {
		// A null blink means nothing is posted, so a second flashOff does nothing here.
		if (blink != null) {
			blinkHandler.removeCallbacks(blink);
			blink = null;
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
		}
		if (camera != null) {
			// The torch is turned off before the camera is released.
			setTorch(false);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private static void setTorch(boolean on) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH
				: Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}
}
