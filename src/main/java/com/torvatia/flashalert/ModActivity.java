/*
 * Shows the alert-mode screen, where seven CheckPreference toggles are filled from the default
 * SharedPreferences and each change is written back under its own key. After each write,
 * MainApplication reloads its settings, so the new value applies straight away. The "main_model"
 * toggle also shows or hides the secondary panel R.id.main_model_small. Turning "app_alert_model"
 * on opens a dialog that points the user to the system accessibility settings, unless the user has
 * already asked not to be warned again.
 */
package com.torvatia.flashalert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.torvatia.flashalert.ui.CheckPreference;
import com.wfyrd.rsuhy.R;

/**
 * 提醒模式
 */
public class ModActivity extends BaseActivity implements CheckPreference.CheckPreferenceChanged, View.OnClickListener {

	private CheckPreference mainModelPref, normalModelPref, vibrateModelPref, appAlertModelPref,
			silentModelPref, smsModelPref, vibratePref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mod);

		mainModelPref = (CheckPreference) findViewById(R.id.main_model);
		normalModelPref = (CheckPreference) findViewById(R.id.normal_model);
		vibrateModelPref = (CheckPreference) findViewById(R.id.vibrate_model);
		appAlertModelPref = (CheckPreference) findViewById(R.id.app_alert_model);
		silentModelPref = (CheckPreference) findViewById(R.id.silent_model);
		smsModelPref = (CheckPreference) findViewById(R.id.sms_model);
		vibratePref = (CheckPreference) findViewById(R.id.vibrate);

		findViewById(R.id.back).setOnClickListener(this);

		loadPref();

		// This runs after loadPref has given mainModelPref its stored value, so the panel's first
		// visibility matches the saved "main_model" flag; changed() keeps it in step afterwards.
		findViewById(
				R.id.main_model_small).setVisibility(mainModelPref.isChecked() ? View.VISIBLE : View.GONE);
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

	private void loadPref() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// When a key has never been stored, every mode defaults to on except "app_alert_model" and
		// "vibrate", which default to off. These key strings must stay identical to the ones
		// written in changed().
		mainModelPref.initValue("来电闪光提醒", sp.getBoolean("main_model", true), this);

		normalModelPref.initValue("一般模式时启用提醒", sp.getBoolean("normal_model", true), this);
		vibrateModelPref.initValue("震动模式时启用提醒", sp.getBoolean("vibrate_model", true), this);
		silentModelPref.initValue("静音模式时启用提醒", sp.getBoolean("silent_model", true), this);
		appAlertModelPref.initValue("应用通知提醒", sp.getBoolean("app_alert_model", false), this);
		smsModelPref.initValue("短信闪光提醒", sp.getBoolean("sms_model", true), this);
		vibratePref.initValue("提醒时振动", sp.getBoolean("vibrate", false), this);
	}

	@Override
	public void changed(int id, boolean checked) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		switch (id) {
		case R.id.main_model: {
			editor.putBoolean("main_model", checked);
			findViewById(R.id.main_model_small).setVisibility(
					checked ? View.VISIBLE : View.GONE);
		}
			break;
		case R.id.normal_model: {
			editor.putBoolean("normal_model", checked);
		}
			break;
		case R.id.vibrate_model: {
			editor.putBoolean("vibrate_model", checked);
		}
			break;
		case R.id.silent_model: {
			editor.putBoolean("silent_model", checked);
		}
			break;
		case R.id.sms_model: {
			editor.putBoolean("sms_model", checked);
		}
			break;
		case R.id.app_alert_model: {
			editor.putBoolean("app_alert_model", checked);
		}
			break;
		case R.id.vibrate: {
			editor.putBoolean("vibrate", checked);
		}
			break;
		default:
			break;
		}
		// commit writes synchronously, so the new value is stored before MainApplication reloads
		// on the next line.
		editor.commit();

		MainApplication.getInstance().loadPref();
		
		// The dialog appears only when the app-notification toggle is switched on, never when it
		// is switched off, and only while "app_alert_nomore_warn" is unset or false.
		if (checked && id == R.id.app_alert_model && !sp.getBoolean("app_alert_nomore_warn", false)) {
			gotoAccessibility();
		}
	}

	private void gotoAccessibility() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("温馨提醒");
		View view = getLayoutInflater().inflate(R.layout.accessibility_alert, null);
		// Final so both button listeners can read it. Each button stores the "don't warn again"
		// flag only if this box is ticked; closing the dialog with back calls neither listener, so
		// no flag is stored.
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
		builder.setView(view);
		builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A failure to open the settings screen is ignored, and the ticked-box flag below
				// is still saved.
				try {
					Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
					startActivity(intent);
				} catch (Exception e) {
				}

				if (checkBox.isChecked()) {
					PreferenceManager.getDefaultSharedPreferences(ModActivity.this).edit()
							.putBoolean("app_alert_nomore_warn", true).commit();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (checkBox.isChecked()) {
					PreferenceManager.getDefaultSharedPreferences(ModActivity.this).edit()
							.putBoolean("app_alert_nomore_warn", true).commit();
				}
			}
		});
		builder.show();
	}
}
