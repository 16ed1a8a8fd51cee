/*
 * Drives the alert services through Robolectric and checks the torch with blinking(). It covers
 * calls, SMS, app notifications, the boot receiver and canAlert's rules. Prefs keep their defaults
 * unless a test saves others, so SMS timing follows freq 4 and time 5.
 */
package com.torvatia.flashalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.torvatia.flashalert.service.AppAlertService;
import com.torvatia.flashalert.service.FlashAlertService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

public class AlertsTest extends AppCase {

	@Test
	public void ringingCallBlinksUntilAnswered() {
		Robolectric.setupService(FlashAlertService.class);
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		// Only the ringing state matters to the listener.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		// A ringing call has no count limit, so it is still blinking a minute later.
		idle(60000);
		assertTrue(blinking());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "10086");
		// The off-hook state reaches the listener and stops the torch.
		idle(0);
		assertFalse(blinking());
	}

	@Test
	public void smsBlinksTimeTimes() {
		Robolectric.setupService(FlashAlertService.class);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		// idle(0) delivers the broadcast, and the first step lights the torch at once.
		idle(0);
		assertTrue(blinking());
		// There are ten steps of 400 ms. At 3900 ms the torch has not yet reached the end check at
		// 4000 ms; at 4100 ms it has passed it.
		idle(5 * 2 * 400 - 100);
		assertTrue(blinking());
		idle(200);
		assertFalse(blinking());
	}

	@Test
	public void chosenAppsNotificationBlinks() {
		AppAlertService service = Robolectric.setupService(AppAlertService.class);
		sp.edit().putBoolean("app_alert_model", true).putBoolean("app_com.example.chat", true)
				.putInt("app_model", 2).commit();
		// appModel is cached, so the saved app_model only takes effect after loadPref.
		MainApplication.getInstance().loadPref();
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		// There is no app_com.example.news pref, so mode 2 ignores this package.
		event.setPackageName("com.example.news");
		service.onAccessibilityEvent(event);
		assertFalse(blinking());
		event.setPackageName("com.example.chat");
		service.onAccessibilityEvent(event);
		assertTrue(blinking());
	}

	@Test
	public void bootStartsTheServiceWhenAutoStartIsOn() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		// getNextStartedService removes the intent it returns, so the later null shows that the
		// second boot started nothing.
		assertEquals(FlashAlertService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		sp.edit().putBoolean("auto_start", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void alertsObeyTheirSwitchAndTheRingerModesSwitch() {
		// With default prefs, sms_model defaults to true and app_alert_model to false.
		assertTrue(FlashAlertService.canAlert(app, "sms_model", true));
		assertFalse(FlashAlertService.canAlert(app, "app_alert_model", false));
		sp.edit().putBoolean("sms_model", false).commit();
		assertFalse(FlashAlertService.canAlert(app, "sms_model", true));

		AudioManager audio = app.getSystemService(AudioManager.class);
		sp.edit().putBoolean("silent_model", false).commit();
		// silent_model off has no effect in normal mode, only once the ringer is silent; vibrate
		// mode has its own switch, still on.
		assertTrue(FlashAlertService.canAlert(app, "main_model", true));
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertFalse(FlashAlertService.canAlert(app, "main_model", true));
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertTrue(FlashAlertService.canAlert(app, "main_model", true));
	}

	@Test
	public void alertsObeyThePeriodsDaysAndHours() {
		Calendar now = Calendar.getInstance();
		String[] days = { "wed7", "wed1", "wed2", "wed3", "wed4", "wed5", "wed6" };
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so index 0 holds wed7; this switches today
		// off.
		sp.edit().putBoolean(days[now.get(Calendar.DAY_OF_WEEK) - 1], false).commit();
		assertFalse(FlashAlertService.canAlert(app, "main_model", true));
		// Clears every pref so the hours check runs with today switched back on.
		sp.edit().clear().commit();

		// Picks a window away from now: 12:00 to 13:59 before noon, otherwise 01:00 to 02:59,
		// since end_minute stays 59.
		int otherHour = now.get(Calendar.HOUR_OF_DAY) < 12 ? 12 : 1;
		sp.edit().putInt("start_hour", otherHour).putInt("end_hour", otherHour + 1).commit();
		assertFalse(FlashAlertService.canAlert(app, "main_model", true));
		// end_minute must be 0 as well, or end is 59 and the period is 00:00 to 00:59 rather than
		// the whole day.
		sp.edit().putInt("start_hour", 0).putInt("end_hour", 0).putInt("end_minute", 0).commit();
		assertTrue(FlashAlertService.canAlert(app, "main_model", true));
	}
}
