/*
 * Shows two SeekbarPreference controls, stored as "freq" and "time", filled from the default
 * SharedPreferences with defaults of 4 and 5. Each change is saved straight back. It is also
 * copied into MainApplication, so running code sees the new value without rereading preferences.
 */
package com.torvatia.flashalert;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.torvatia.flashalert.ui.SeekbarPreference;
import com.flash.notifier.R;

public class FlashActivity extends BaseActivity implements
		SeekbarPreference.SeekPreferenceChanged, View.OnClickListener {
	private SeekbarPreference freqPref;
	private SeekbarPreference timePref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash);
		freqPref = (SeekbarPreference) findViewById(R.id.freq);
		timePref = (SeekbarPreference) findViewById(R.id.time);
		findViewById(R.id.back).setOnClickListener(this);

		loadPref();
	}

	private void loadPref() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		int freq = sp.getInt("freq", 4);
		int time = sp.getInt("time", 5);
		freqPref.initValue("\u95ea\u70c1\u95f4\u9694", freq, "s", 0.1f, this);
		timePref.initValue("\u95ea\u70c1\u6b21\u6570", time, "\u6b21", 1.0f, this);
	}

	@Override
	public void changed(int id, int progress) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		if (id == R.id.freq) {
			editor.putInt("freq", progress);
			MainApplication.getInstance().freq = progress;
		} else {
			// Any id other than freq is treated as the time control.
			editor.putInt("time", progress);
			MainApplication.getInstance().time = progress;
		}
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
}
