/*
 * Settings row that pairs a title with a checkbox: initValue binds the row's child views by id,
 * fills them and stores a listener. After that, a tap anywhere on the row toggles the checkbox and
 * reports the row's view id with the new state. Before initValue runs, clicks, setEnabled and
 * isChecked leave the children alone.
 */
package com.torvatia.flashalert.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wfyrd.rsuhy.R;

public class CheckPreference extends RelativeLayout implements View.OnClickListener {

    private TextView titleView;
    private TextView summaryView;
    private CheckBox checkView;
    private CheckPreferenceChanged changed;

    public CheckPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckPreference(Context context) {
        super(context);
    }

    /**
     * The row's layout must already contain children with ids title and check, since they are
     * looked up here. Registering this as the row's own click listener makes the whole row the tap
     * target, not just the checkbox.
     */
    private void initWidget() {
        titleView = (TextView) findViewById(R.id.title);
        checkView = (CheckBox) findViewById(R.id.check);
        setOnClickListener(this);
    }

    public void initValue(String title, boolean isChecked, CheckPreferenceChanged changeListener) {
        initWidget();
        titleView.setText(title);
        checkView.setChecked(isChecked);
        changed = changeListener;
    }

    @Override
    public void onClick(View v) {
        // checkView is null until initValue has run, so taps before that do nothing.
        if(checkView != null) {
            checkView.toggle();
            if(changed != null) {
                changed.changed(getId(), checkView.isChecked());
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Children are only touched after initValue has bound them; before that only the layout
        // itself changes state.
        if(checkView != null) {
            checkView.setEnabled(enabled);
            titleView.setEnabled(enabled);
            if(summaryView != null) {
                summaryView.setEnabled(enabled);
            }
        }
    }

    public boolean isChecked(){
        return checkView == null ? false : checkView.isChecked();
    }

    public interface CheckPreferenceChanged {
        public void changed(int id, boolean isChecked);
    }
}
