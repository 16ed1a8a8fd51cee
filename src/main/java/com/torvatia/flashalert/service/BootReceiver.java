/*
 * Starts FlashAlertService on every broadcast it receives, unless auto_start is saved as false;
 * the switch defaults to on.
 */
package com.torvatia.flashalert.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/** Starts FlashAlertService after the phone boots, when auto_start is on. */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_start", true)) {
			context.startService(new Intent(context, FlashAlertService.class));
		}
	}
}
