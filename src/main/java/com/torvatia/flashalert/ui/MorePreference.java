/*
 * Settings row with a title: initValue binds the child with id title and sets its text. After
 * that, setEnabled greys the title and shows the child with id check only while the row is
 * enabled.
 */
package com.torvatia.flashalert.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wfyrd.rsuhy.R;

public class MorePreference extends RelativeLayout {

    private TextView titleView;

    public MorePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MorePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MorePreference(Context context) {
        super(context);
    }

    private void initWidget() {
        titleView = (TextView) findViewById(R.id.title);
    }

    public void initValue(String title) {
        initWidget();
        titleView.setText(title);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Before initValue the title is unbound and the check child is left as is. After it,
        // disabling sets the check view to GONE, so it also stops taking layout space.
        if(titleView != null) {
            titleView.setEnabled(enabled);
            View check = findViewById(R.id.check);
            check.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }
}
