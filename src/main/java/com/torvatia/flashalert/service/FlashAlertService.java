/*
 * Keeps running (START_STICKY) while it listens for call state changes and SMS broadcasts, both
 * registered in onCreate and removed in onDestroy. Each alert asks canAlert first, then drives the
 * shared torch in GalaxyTorchService. A ringing call blinks with no count limit, and an SMS blinks
 * with auto set. canAlert is public static, so AppAlertService applies the same rules.
 */
package com.torvatia.flashalert.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torvatia.flashalert.MainApplication;
import com.torvatia.flashalert.torch.GalaxyTorchService;

import java.util.Calendar;

/**
 * Blinks the torch while the phone rings, and `time` times on an incoming SMS.
 */
public class FlashAlertService extends Service {

	private TelephonyManager telephonyManager;

	private final PhoneStateListener callListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Any non-ringing state, off-hook or idle, stops the torch, whether or not an alert
			// was started.
			if (state != TelephonyManager.CALL_STATE_RINGING) {
				GalaxyTorchService.flashOff(FlashAlertService.this);
			} else if (canAlert(FlashAlertService.this, "main_model", true)) {
				// With auto false the torch blinks until the next state change calls flashOff.
				GalaxyTorchService.flashOn(FlashAlertService.this, false,
						MainApplication.getInstance().vibrate, null);
			}
		}
	};

	private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (canAlert(context, "sms_model", true)) {
				GalaxyTorchService.flashOn(context, true, MainApplication.getInstance().vibrate, null);
			}
		}
	};

	/**
	 * The rules of every alert: its own switch, the switch of the current ringer mode, and the
	 * period saved by PeriodActivity, read when the alert comes. wed1 is Monday and wed7 Sunday;
	 * 00:00 to 00:00 is the whole day.
	 */
	public static boolean canAlert(Context context, String key, boolean defValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String ringerKey;
		// Each ringer mode has its own switch, all defaulting to true; any mode other than silent
		// and vibrate counts as normal.
		switch (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			ringerKey = "silent_model";
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			ringerKey = "vibrate_model";
			break;
		default:
			ringerKey = "normal_model";
			break;
		}
		Calendar now = Calendar.getInstance();
		// Calendar runs from Sunday 1 to Saturday 7. This maps Monday (2) to (2+5)%7+1 = 1 and
		// Sunday (1) to (1+5)%7+1 = 7, matching wed1..wed7.
		int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		// Times compare as HHMM numbers, so 14:05 gives 1405.
		int time = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
		int start = sp.getInt("start_hour", 0) * 100 + sp.getInt("start_minute", 0);
		// The defaults 0 and 2359 cover the whole day, and both ends of the period are inclusive.
		int end = sp.getInt("end_hour", 23) * 100 + sp.getInt("end_minute", 59);
		// Both ends must be exactly 0 for the whole-day case; 00:00 to 00:59 gives start 0 and end
		// 59, which matches only the first hour.
		return sp.getBoolean(key, defValue) && sp.getBoolean(ringerKey, true)
				&& sp.getBoolean("wed" + day, true)
				&& ((start == 0 && end == 0) || (start <= time && time <= end));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
		registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(smsReceiver);
		// Leaves the torch off and the camera released when the service stops in the middle of an
		// alert.
		GalaxyTorchService.flashOff(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
}
