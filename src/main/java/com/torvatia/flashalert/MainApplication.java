/*
 * Holds the alert settings from the default SharedPreferences in public fields, reachable from
 * services through the static instance set in onCreate. The fields are a copy, so after saving new
 * prefs a caller must run loadPref or readers keep the old values.
 */
package com.torvatia.flashalert;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MainApplication extends Application {

	private static MainApplication instance;

	/** 0: no app alerts, 1: every app, 2: the apps whose app_<package> is true. */
	public int appModel;
	public boolean isActivated;
	public boolean vibrate;
	/** The blink interval in tenths of a second, and the blink count. */
	public int freq, time;

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		loadPref();
	}

	public void loadPref() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		appModel = sp.getInt("app_model", 0);
		vibrate = sp.getBoolean("vibrate", false);
		// With the defaults, freq 4 gives a 400 ms blink and time 5 gives 5 blinks per alert.
		freq = sp.getInt("freq", 4);
		time = sp.getInt("time", 5);
	}
}
