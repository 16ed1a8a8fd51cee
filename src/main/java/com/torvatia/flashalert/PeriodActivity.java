/*
 * Edits when alerts may fire: seven day toggle buttons and a daily start and end time, read from
 * and written to the default SharedPreferences. The screen starts from the stored values. The save
 * button stays disabled until the user toggles a day or moves a time picker. Saving checks that
 * the window is valid, writes every value in one commit and closes the screen; an invalid window
 * only shows a toast.
 */
package com.torvatia.flashalert;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.wfyrd.rsuhy.R;

/**
 * 提醒时段 
 */
public class PeriodActivity extends BaseActivity implements View.OnClickListener, TimePicker.OnTimeChangedListener {
	private Button wed1, wed2, wed3, wed4, wed5, wed6, wed7, save;
	private TimePicker startPicker, endPicker;
	/**
	 * Each flag mirrors its button's look and is persisted under the key "wed1" to "wed7" with the
	 * same number.
	 */
	private boolean state1, state2, state3, state4, state5, state6, state7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_period);

		wed1 = (Button) findViewById(R.id.wed1);
		wed2 = (Button) findViewById(R.id.wed2);
		wed3 = (Button) findViewById(R.id.wed3);
		wed4 = (Button) findViewById(R.id.wed4);
		wed5 = (Button) findViewById(R.id.wed5);
		wed6 = (Button) findViewById(R.id.wed6);
		wed7 = (Button) findViewById(R.id.wed7);
		save = (Button) findViewById(R.id.save);
		save.setOnClickListener(this);
		save.setEnabled(false);

		findViewById(R.id.back).setOnClickListener(this);

		wed1.setOnClickListener(this);
		wed2.setOnClickListener(this);
		wed3.setOnClickListener(this);
		wed4.setOnClickListener(this);
		wed5.setOnClickListener(this);
		wed6.setOnClickListener(this);
		wed7.setOnClickListener(this);

		startPicker = (TimePicker) findViewById(R.id.start);
		endPicker = (TimePicker) findViewById(R.id.end);
		startPicker.setIs24HourView(true);
		endPicker.setIs24HourView(true);

		loadPref();
		// The time listeners are attached only after loadPref has set the stored times, so loading
		// them does not enable the save button.
		startPicker.setOnTimeChangedListener(this);
		endPicker.setOnTimeChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.save) {
			save();
		} else {
			// Any click other than back or save enables saving, even one that matches none of the
			// day buttons below.
			save.setEnabled(true);
			switch (v.getId()) {
			case R.id.wed2:
				state2 = !state2;
				setBtnState(wed2, state2, true);
				break;
			case R.id.wed3:
				state3 = !state3;
				setBtnState(wed3, state3, true);
				break;
			case R.id.wed4:
				state4 = !state4;
				setBtnState(wed4, state4, true);
				break;
			case R.id.wed5:
				state5 = !state5;
				setBtnState(wed5, state5, true);
				break;
			case R.id.wed6:
				state6 = !state6;
				setBtnState(wed6, state6, true);
				break;
			case R.id.wed7:
				state7 = !state7;
				setBtnState(wed7, state7, true);
				break;
			case R.id.wed1:
				state1 = !state1;
				setBtnState(wed1, state1, true);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Paints the button's checked or unchecked style; userClick false, as used during loading,
	 * suppresses the toast.
	 */
	private void setBtnState(Button btn, boolean state, boolean userClick) {
		btn.setBackgroundResource(state ? R.drawable.wed_bt_checked : R.drawable.wed_bt_unchecked);
		btn.setTextColor(state ? Color.WHITE : Color.BLACK);
		if (userClick) {
			showToast(state ? "已选择" : "已取消", false);
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		save.setEnabled(true);
	}

	private void loadPref() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		state1 = sp.getBoolean("wed1", true);
		state2 = sp.getBoolean("wed2", true);
		state3 = sp.getBoolean("wed3", true);
		state4 = sp.getBoolean("wed4", true);
		state5 = sp.getBoolean("wed5", true);
		state6 = sp.getBoolean("wed6", true);
		state7 = sp.getBoolean("wed7", true);
		setBtnState(wed1, state1, false);
		setBtnState(wed2, state2, false);
		setBtnState(wed3, state3, false);
		setBtnState(wed4, state4, false);
		setBtnState(wed5, state5, false);
		setBtnState(wed6, state6, false);
		setBtnState(wed7, state7, false);
		// Without stored values the window is 00:00 to 23:59, covering the whole day.
		startPicker.setCurrentHour(sp.getInt("start_hour", 0));
		startPicker.setCurrentMinute(sp.getInt("start_minute", 0));
		endPicker.setCurrentHour(sp.getInt("end_hour", 23));
		endPicker.setCurrentMinute(sp.getInt("end_minute", 59));
	}

	private void save() {
		int startHour = startPicker.getCurrentHour();
		int startMinute = startPicker.getCurrentMinute();
		int endHour = endPicker.getCurrentHour();
		int endMinute = endPicker.getCurrentMinute();
		// Times compare as hour*100+minute: 08:30 to 22:05 gives 830 < 2205 and is saved. Equal
		// times, or a window crossing midnight such as 22:00 to 06:00 (2200 vs 600), are rejected.
		// The one exception is all zeros, 00:00 to 00:00, which is accepted.
		if ((startHour == 0 && startMinute == 0 && endHour == 0 && endMinute == 0)
				|| ((startHour * 100 + startMinute) < (endHour * 100 + endMinute))) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("wed1", state1);
			editor.putBoolean("wed2", state2);
			editor.putBoolean("wed3", state3);
			editor.putBoolean("wed4", state4);
			editor.putBoolean("wed5", state5);
			editor.putBoolean("wed6", state6);
			editor.putBoolean("wed7", state7);
			editor.putInt("start_hour", startHour);
			editor.putInt("start_minute", startMinute);
			editor.putInt("end_hour", endHour);
			editor.putInt("end_minute", endMinute);
			// All eleven values are committed together before the toast and finish, so the screen
			// closes only after a successful write.
			editor.commit();

			showToast("已成功保存提醒时段！");
			finish();
		} else {
			showToast("起始提醒时间必须小于结束提醒时间！");
		}
	}
}
