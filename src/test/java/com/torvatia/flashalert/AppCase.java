/*
 * Gives each test the application and its default prefs, starts it with no served update answer,
 * and ends it with the torch off. The helpers start activities, advance the paused main looper by
 * simulated time, and poll for work done on other threads. serve points the update.url property at
 * a temp file that holds an answer.
 */
package com.torvatia.flashalert;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.torvatia.flashalert.torch.GalaxyTorchService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** What the tests share: the app, its settings, the torch and the update server's answer. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected Application app;
	protected SharedPreferences sp;

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		// Otherwise a property set by serve in an earlier test would carry over.
		System.clearProperty("update.url");
	}

	@After
	public void torchOff() {
		// GalaxyTorchService keeps its camera and blink task in static fields, which would outlive
		// the test.
		GalaxyTorchService.flashOff(app);
	}

	static <T extends Activity> T start(Class<T> activity) {
		return Robolectric.buildActivity(activity).setup().get();
	}

	static boolean blinking() {
		// camera is non-null from a successful flashOn until flashOff, so a non-null value means
		// the torch is blinking.
		return ReflectionHelpers.getStaticField(GalaxyTorchService.class, "camera") != null;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until what other threads do shows. */
	static void await(Callable<Boolean> done) throws Exception {
		// Runs up to 300 rounds of 10 ms, about 3 s of real time, each one running what other
		// threads posted; the test fails if the condition is still false after that.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertTrue(done.call());
	}

	/** The update server's answer, served from a file: address. */
	static void serve(String answer) throws Exception {
		File file = File.createTempFile("update", ".properties");
		Files.write(file.toPath(), answer.getBytes(StandardCharsets.UTF_8));
		// A file: URI lets the answer be read without a server.
		System.setProperty("update.url", file.toURI().toString());
	}
}
