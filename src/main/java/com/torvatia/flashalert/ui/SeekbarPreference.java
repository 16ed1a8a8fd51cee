/*
 * Settings row with a title and a 0–100 slider whose title shows the scaled value. initValue binds
 * the children, stores unit and ratio, and shows the starting value. Each later progress change,
 * from a drag or from updateProgress, rewrites the title and passes the row's id and raw progress
 * to the listener.
 */
package com.torvatia.flashalert.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wfyrd.rsuhy.R;

import java.text.DecimalFormat;

public class SeekbarPreference extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private TextView titleView;
    private SeekBar seekBar;
    private String unit = "";
    private float ratio = 1;
    private String baseTitle;
    private SeekPreferenceChanged changed;

    public SeekbarPreference(Context context) {
        super(context);
    }

    public SeekbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SeekbarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initWidget() {
        titleView = (TextView) findViewById(R.id.title);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void initValue(String title, int seekValue, String unitStr, float ratioValue, SeekPreferenceChanged changeListener) {
        initWidget();
        unit = unitStr;
        ratio = ratioValue;
        baseTitle = title;
        // The shown value is progress times ratio, with one decimal when ratio is below 1. For
        // example, seekValue 25, ratio 0.1, unit "s" and title "Speed" give "Speed: 2.5s", while
        // ratio 2 gives "Speed: 50s".
        String value = new DecimalFormat(ratio < 1 ? "#.#" : "#").format(seekValue * ratio);
        titleView.setText(title + ": " + value + unit);
        // The slider listener is already set, so this can fire onProgressChanged; because changed
        // is assigned only below, a first initValue does not notify the listener.
        seekBar.setProgress(seekValue);
        seekBar.setMax(100);
        changed = changeListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(titleView != null) {
            titleView.setEnabled(enabled);
            seekBar.setEnabled(enabled);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(titleView != null) {
            String value = new DecimalFormat(ratio < 1 ? "#.#" : "#").format(progress * ratio);
            titleView.setText(baseTitle + ": " + value + unit);
            if(changed != null) {
                // The listener receives the raw 0–100 progress, not the ratio-scaled value shown
                // in the title.
                changed.changed(getId(), progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void updateProgress(int progress) {
        if(titleView != null) {
            // Clamps to the slider's 0–100 range, so 150 becomes 100 and -5 becomes 0. setProgress
            // then fires onProgressChanged when the value differs, updating the title and
            // listener.
            if(progress < 0) {
                progress = 0;
            }

            if(progress > 100) {
                progress = 100;
            }

            seekBar.setProgress(progress);
        }
    }

    public interface SeekPreferenceChanged {
        public void changed(int id, int progress);
    }
}
