/*
 * Starts MainActivity under Robolectric and checks the splash, the menu, the torch preview, the
 * update offer and the bind prompt. Update tests first call serve so the activity reads a prepared
 * answer, then await the dialog or view that background work produces.
 */
package com.torvatia.flashalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.flash.notifier.R;
import com.sun.net.httpserver.HttpServer;
import com.torvatia.flashalert.service.CheckUpdateService;
import com.torvatia.flashalert.service.FlashAlertService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MainActivityTest extends AppCase {

	@Test
	public void startShowsMenuAfterSplashAndStartsAlertService() {
		MainActivity main = start(MainActivity.class);
		// Creating the activity starts FlashAlertService at once, before the splash ends.
		assertEquals(FlashAlertService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The menu appears at exactly 2000 ms: it is gone at 1900 ms and visible after another 100
		// ms.
		idle(1900);
		assertEquals(View.GONE, main.findViewById(R.id.main).getVisibility());
		idle(100);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
	}

	@Test
	public void menuOpensEachScreenAndBackClosesIt() {
		MainActivity main = start(MainActivity.class);
		idle(2000);
		int[] buttons = { R.id.mod, R.id.flash, R.id.period, R.id.app, R.id.more };
		Class<?>[] screens = { ModActivity.class, FlashActivity.class, PeriodActivity.class,
				AppActivity.class, MoreActivity.class };
		// Each button must start its own screen, and each screen's back button must finish it.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent)
					.setup().get();
			screen.findViewById(R.id.back).performClick();
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void previewBlinksSavedCountThenTurnsBack() {
		// freq 2 and time 3 give six steps of 200 ms, so the preview ends at 1200 ms.
		sp.edit().putInt("freq", 2).putInt("time", 3).putBoolean("vibrate", true).commit();
		// loadPref is needed because MainApplication caches these values.
		MainApplication.getInstance().loadPref();
		ImageView save = start(MainActivity.class).findViewById(R.id.save);
		save.performClick();
		assertEquals(R.drawable.preview_cancel, shadowOf(save.getDrawable()).getCreatedFromResId());
		// With vibrate on, each on step vibrates for one interval, 200 ms.
		assertEquals(200, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
		idle(1100);
		// 1100 ms is before the end check at 1200 ms; 1300 ms is after it, and by then the icon is
		// back to preview.
		assertTrue(blinking());
		idle(200);
		assertFalse(blinking());
		assertEquals(R.drawable.preview, shadowOf(save.getDrawable()).getCreatedFromResId());

		save.performClick();
		// The second click cancels the running preview.
		save.performClick();
		assertFalse(blinking());
		assertEquals(R.drawable.preview, shadowOf(save.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void startOffersNewerVersionOnceAWeek() throws Exception {
		// (br/) in memo becomes a line break in the dialog, and a url that is not a web address
		// hides the download button.
		serve("version=9.0\nmemo=更亮(br/)更省电\nurl=见官网\n");
		start(MainActivity.class);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本:9.0", shadowOf(dialog).getTitle().toString());
		assertEquals("更亮\n更省电", ((TextView) dialog.findViewById(R.id.ud_desc)).getText().toString());
		assertEquals("见官网", ((TextView) dialog.findViewById(R.id.ud_link)).getText().toString());
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		((CheckBox) dialog.findViewById(R.id.ud_noauto)).setChecked(true);
		// Declining with ud_noauto checked saves lastATime.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(sp.getLong("lastATime", 0) > 0);

		start(MainActivity.class);
		// Gives any background check time to post. The latest dialog must still be the old one,
		// which shows no new offer appeared.
		Thread.sleep(300);
		idle(0);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void updateNowDownloadsAndOpensInstaller() throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/flash.apk", exchange -> {
			// Answers every request with the three bytes APK.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write("APK".getBytes());
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/flash.apk";
		serve("version=9.0\nmemo=m\nurl=" + url + "\n");
		// A mounted card lets the download start; MoreActivityTest shows the refusal when this
		// state is not set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = start(MainActivity.class);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Drops the FlashAlertService start from creating the activity, so the next started
		// service is the download.
		shadowOf(app).clearStartedServices();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent download = shadowOf(main).getNextStartedService();
		assertEquals(url, download.getStringExtra("url"));
		assertTrue(download.getBooleanExtra("auto", false));

		// The service runs directly here; with auto true it starts the installer on the downloaded
		// file.
		Robolectric.buildIntentService(CheckUpdateService.class, download).create().handleIntent();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("APK", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));

		// The same download with auto false ends in a toast with the path instead.
		download.putExtra("auto", false);
		Robolectric.buildIntentService(CheckUpdateService.class, download).create().handleIntent();
		idle(0);
		assertEquals("更新包已下载至: " + install.getData().getPath(), ShadowToast.getTextOfLatestToast());
		server.stop(0);
	}

	@Test
	public void bindPromptRecordsItAndDownloadsTheBoundApp() throws Exception {
		serve("version=1.0\nbind.title=手电筒\nbind.url=http://127.0.0.1/torch.apk\n");
		MainActivity main = start(MainActivity.class);
		// A served bind.title and bind.url make the bind prompt show.
		await(() -> main.findViewById(R.id.bindlayout).getVisibility() == View.VISIBLE);
		assertEquals("手电筒", ((TextView) main.findViewById(R.id.bingMsg)).getText().toString());
		// While the prompt shows, the menu stays hidden past the 2-second splash.
		idle(2000);
		assertEquals(View.GONE, main.findViewById(R.id.main).getVisibility());
		main.findViewById(R.id.bindBtn).performClick();
		idle(0);
		// Clicking records bindShowed, opens bind.url and reveals the menu.
		assertTrue(sp.getBoolean("bindShowed", false));
		assertEquals(Uri.parse("http://127.0.0.1/torch.apk"), shadowOf(main).getNextStartedActivity().getData());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
	}
}
