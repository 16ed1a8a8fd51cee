/*
 * Gives subclass activities a toast helper: showToast(text) shows the long toast, and the boolean
 * picks long or short.
 */
package com.torvatia.flashalert;

import android.app.Activity;
import android.widget.Toast;

public class BaseActivity extends Activity {

	public void showToast(String text) {
		showToast(text, true);
	}

	public void showToast(String text, boolean longTime) {
		Toast.makeText(this, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
