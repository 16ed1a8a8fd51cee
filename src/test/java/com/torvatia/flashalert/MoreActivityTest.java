/*
 * Checks MoreActivity's buttons: the start-at-boot switch, feedback, share, rate, about and the
 * manual update check. Each test reads its result from the prefs, the next started activity or
 * service, the latest toast or the latest dialog.
 */
package com.torvatia.flashalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.EditText;

import com.wfyrd.rsuhy.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreActivityTest extends AppCase {

	@Test
	public void startAtBootSwitchIsSaved() {
		start(MoreActivity.class).findViewById(R.id.start).performClick();
		// auto_start defaults to true, so one click saves false.
		assertFalse(sp.getBoolean("auto_start", true));
	}

	@Test
	public void feedbackHandsTheTextToAMailApp() {
		MoreActivity more = start(MoreActivity.class);
		more.findViewById(R.id.feedback).performClick();
		// Confirming with an empty form must show the empty-text toast and start nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("反馈内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(more).getNextStartedActivity());

		more.findViewById(R.id.feedback).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(form).getView()).setText("夜里很好用");
		// With text entered, the form starts a chooser whose wrapped ACTION_SEND carries that
		// text.
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent send = shadowOf(more).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("夜里很好用", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareOffersAChooserWithTheShareText() {
		MoreActivity more = start(MoreActivity.class);
		more.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text begins with the app name followed by a full-width comma.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(more.getString(R.string.app_name) + "，"));
	}

	@Test
	public void rateOpensTheMarketPage() {
		MoreActivity more = start(MoreActivity.class);
		more.findViewById(R.id.rate).performClick();
		assertEquals(Uri.parse("market://details?id=com.flash.notifier"),
				shadowOf(more).getNextStartedActivity().getData());
	}

	@Test
	public void aboutShowsTheDialog() {
		start(MoreActivity.class).findViewById(R.id.about).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("闪光提醒", shadowOf(about).getTitle().toString());
		assertTrue(shadowOf(about).getMessage().toString().startsWith("一款来电"));
	}

	@Test
	public void userCheckTellsNoNetworkLatestOrNewer() throws Exception {
		MoreActivity more = start(MoreActivity.class);
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the check stops with the same toast that APNUtil.isConnect
		// shows.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		more.findViewById(R.id.update).performClick();
		assertEquals("网络不可用，请检查您的网络设置！", ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// 0.9 is not newer than the installed version, so the check reports that it is up to date.
		serve("version=0.9\n");
		more.findViewById(R.id.update).performClick();
		await(() -> "您安装的闪光提醒已是最新版本！".equals(ShadowToast.getTextOfLatestToast()));

		// 1.0.1 counts as newer, so the dialog appears.
		serve("version=1.0.1\nmemo=m\nurl=http://127.0.0.1/flash.apk\n");
		more.findViewById(R.id.update).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// External storage is left unmounted here, so the download is refused with a toast and no
		// service starts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("更新包需要保存至SD卡"));
		assertNull(shadowOf(more).getNextStartedService());
	}
}
