/*
 * Builds the activity that the package manager names in the launch intent, then drives the main
 * looper for about three seconds of simulated time. It then walks the visible view tree and prints
 * every non-empty text, the latest dialog if it is showing, and the latest toast. It asserts
 * nothing and serves as a console check.
 */
package com.torvatia.flashalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Starts the app as Android would: the manifest's LAUNCHER activity in the manifest's application,
 * past the 2-second splash and the update check, then prints what the screen shows.
 * Run: mvn -q test -Dtest=Launch [-Dupdate.url=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		System.out.println(app.getClass().getSimpleName() + " started " + activity.getClass().getSimpleName());
		// 30 rounds of 100 ms simulated time get past the 2-second splash, and the 20 ms real
		// sleeps let background threads finish.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		if (ShadowToast.getLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void print(View view, String indent) {
		// A hidden view hides its whole subtree, so its children are skipped too.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Buttons extend TextView, so their labels print as well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
