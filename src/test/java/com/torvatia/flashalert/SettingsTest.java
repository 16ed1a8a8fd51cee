/*
 * Drives the app's settings screens under Robolectric and checks what each user action leaves in
 * sp and in MainApplication's fields. The screens covered are the alert modes, the flash timing,
 * the reminder period and the app list. The app-list tests share install() and loadApps().
 * install() registers fake packages with the shadow package manager before AppActivity starts, so
 * the activity lists them. The last test takes over the AsyncTask executor so it can stop the list
 * part-way through loading.
 */
package com.torvatia.flashalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.wfyrd.rsuhy.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppCase {

	@Test
	public void alertModesAreSavedAndAppAlertAsksForAccessibility() {
		ModActivity mod = start(ModActivity.class);
		mod.findViewById(R.id.main_model).performClick();
		// The getter's default is true, so this passes only if the click stored false and not
		// merely because the key is missing.
		assertFalse(sp.getBoolean("main_model", true));
		assertEquals(View.GONE, mod.findViewById(R.id.main_model_small).getVisibility());
		mod.findViewById(R.id.vibrate).performClick();
		assertTrue(MainApplication.getInstance().vibrate);

		mod.findViewById(R.id.app_alert_model).performClick();
		// The default here is false, so true proves that the click wrote the key.
		assertTrue(sp.getBoolean("app_alert_model", false));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.check)).setChecked(true);
		// The check box inside the dialog is ticked before the positive button is pressed, and
		// that choice matters for the last assertion.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		// The next started activity is only inspected after idle(0) has run.
		assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(mod).getNextStartedActivity().getAction());
		// The mode is switched off and then on again. Because the box was ticked, no new dialog
		// may appear: the latest dialog must still be the earlier one.
		mod.findViewById(R.id.app_alert_model).performClick();
		mod.findViewById(R.id.app_alert_model).performClick();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void flashIntervalAndCountAreSaved() {
		FlashActivity flash = start(FlashActivity.class);
		((SeekBar) flash.findViewById(R.id.freq).findViewById(R.id.seekbar)).setProgress(12);
		((SeekBar) flash.findViewById(R.id.time).findViewById(R.id.seekbar)).setProgress(7);
		// The interval's progress is shown in tenths of a second: 12 becomes "1.2s".
		assertEquals("闪烁间隔: 1.2s", ((TextView) flash.findViewById(R.id.freq).findViewById(R.id.title)).getText().toString());
		// Both values are stored as the raw progress, unscaled, in sp and in MainApplication.
		assertEquals(12, sp.getInt("freq", 0));
		assertEquals(7, sp.getInt("time", 0));
		assertEquals(12, MainApplication.getInstance().freq);
		assertEquals(7, MainApplication.getInstance().time);
	}

	@Test
	public void periodIsSavedOnlyWhenStartIsBeforeEnd() {
		PeriodActivity period = start(PeriodActivity.class);
		period.findViewById(R.id.wed1).performClick();
		TimePicker start = period.findViewById(R.id.start), end = period.findViewById(R.id.end);
		// A start of 10 o'clock after an end of 9 is rejected. The screen stays open with a toast,
		// and wed1 keeps reading true.
		start.setCurrentHour(10);
		end.setCurrentHour(9);
		period.findViewById(R.id.save).performClick();
		assertEquals("起始提醒时间必须小于结束提醒时间！", ShadowToast.getTextOfLatestToast());
		assertFalse(period.isFinishing());
		assertTrue(sp.getBoolean("wed1", true));

		start.setCurrentHour(0);
		end.setCurrentHour(0);
		end.setCurrentMinute(0);
		period.findViewById(R.id.save).performClick();
		assertTrue(period.isFinishing());
		assertFalse(sp.getBoolean("wed1", true));
		// Both defaults are non-zero (23 and 59), and neither stored value can be negative. So the
		// sum is 0 only when the end was saved as 0:00.
		assertEquals(0, sp.getInt("end_hour", 23) + sp.getInt("end_minute", 59));
	}

	/**
	 * Builds a minimal package whose label comes from nonLocalizedLabel, so no resources are
	 * needed. FLAG_SYSTEM is set only when system is true.
	 */
	private void install(String packageName, String label, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * The apps are installed in an unsorted order (Zeta, system Alpha, Beta) so the tests can
	 * check how the list orders them. The method waits until the loading view is gone before
	 * handing back the list.
	 */
	private ListView loadApps() throws Exception {
		install("com.example.zeta", "Zeta", false);
		install("com.example.alpha", "Alpha", true);
		install("com.example.beta", "Beta", false);
		AppActivity apps = start(AppActivity.class);
		await(() -> apps.findViewById(R.id.loading).getVisibility() == View.GONE);
		return apps.findViewById(R.id.list);
	}

	/**
	 * getChildAt counts laid-out rows, so callers must call layout() on the list first.
	 */
	private static String title(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void appsListUserAppsFirstWithIconsLoadedAtRest() throws Exception {
		ListView list = loadApps();
		// The adapter doubles as the list's scroll listener and is called directly instead of
		// scrolling.
		AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) list.getAdapter();
		// The fling state is set before layout, so the rows bound at layout time must not get
		// their icons yet.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		list.layout(0, 0, 480, 800);
		// User apps come first in alphabetical order (Beta, Zeta), and the system app Alpha comes
		// last, whatever the install order.
		assertEquals("Beta Zeta Alpha", title(list, 0) + " " + title(list, 1) + " " + title(list, 2));
		ImageView icon = list.getChildAt(2).findViewById(R.id.icon);
		Drawable placeholder = icon.getDrawable();
		// Even after 100 ms and idle(0), the icon must still be the placeholder while flinging.
		Thread.sleep(100);
		idle(0);
		assertSame(placeholder, icon.getDrawable());
		// Returning to the idle state starts icon loading, which finishes asynchronously, hence
		// await.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		await(() -> icon.getDrawable() != placeholder);
	}

	@Test
	public void appsAreSelectedOneByOneOrAll() throws Exception {
		ListView list = loadApps();
		list.layout(0, 0, 480, 800);
		// Row 1 is Zeta, since Beta sorts first among user apps.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertTrue(sp.getBoolean("app_com.example.zeta", false));
		// After picking one app, app_model reads 2. The first allsel click then gives 1, and the
		// second gives 0.
		assertEquals(2, sp.getInt("app_model", 0));

		// allsel lies outside the list, so it is looked up from the root view.
		View selectAll = list.getRootView().findViewById(R.id.allsel);
		selectAll.performClick();
		assertEquals(1, sp.getInt("app_model", 0));
		assertEquals(1, MainApplication.getInstance().appModel);
		selectAll.performClick();
		// The default is 1, so reading 0 proves the second click wrote the key.
		assertEquals(0, sp.getInt("app_model", 1));
		// Laying out again rebinds the rows, so the check box shows the cleared state.
		list.layout(0, 0, 480, 800);
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.check)).isChecked());
	}

	@Test
	public void selectAllWhileLoadingAlsoSelectsTheAppsLoadedAfter() throws Exception {
		List<Runnable> loading = new ArrayList<>();
		// Queued AsyncTask work is collected instead of run, so the test decides when each loading
		// step happens.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		install("com.example.zeta", "Zeta", false);
		install("com.example.beta", "Beta", false);
		AppActivity apps = start(AppActivity.class);
		// Only the first loading task and one main-looper task run, so allsel is clicked while the
		// list is still part-loaded.
		loading.get(0).run();
		shadowOf(Looper.getMainLooper()).runOneTask();
		apps.findViewById(R.id.allsel).performClick();
		// Polls for at most 300 × 10 ms, about 3 s, and stops as soon as either key appears.
		for (int i = 0; i < 300 && !sp.contains("app_com.example.zeta") && !sp.contains("app_com.example.beta"); i++)
			Thread.sleep(10); // the saving thread is done; the rest of the list loads only now
		idle(0);
		// Both apps, including the ones loaded after the click, must end up selected.
		await(() -> sp.getBoolean("app_com.example.zeta", false) && sp.getBoolean("app_com.example.beta", false));
	}
}
