/*
 * Reacts only to notification events. appModel decides whether every app or just the chosen apps
 * count, and canAlert then adds the switch, ringer and period rules.
 */
package com.torvatia.flashalert.service;

import android.accessibilityservice.AccessibilityService;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.torvatia.flashalert.MainApplication;
import com.torvatia.flashalert.torch.GalaxyTorchService;

/**
 * Blinks the torch `time` times on a notification of an app chosen in AppActivity.
 */
public class AppAlertService extends AccessibilityService {

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
			return;
		int appModel = MainApplication.getInstance().appModel;
		// For package com.x the key is app_com.x; appModel 0, or any value other than 1 and 2,
		// selects nothing.
		boolean selected = appModel == 1 || (appModel == 2 && PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean("app_" + event.getPackageName(), false));
		// app_alert_model defaults to false, so these alerts stay off until the switch is turned
		// on.
		if (selected && FlashAlertService.canAlert(this, "app_alert_model", false)) {
			GalaxyTorchService.flashOn(this, true, MainApplication.getInstance().vibrate, null);
		}
	}

	@Override
	public void onInterrupt() {
	}
}
