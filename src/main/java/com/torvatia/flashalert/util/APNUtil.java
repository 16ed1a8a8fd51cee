/*
 * Checks the active network through ConnectivityManager and can toast a no-network message.
 */
package com.torvatia.flashalert.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class APNUtil {

	/** Whether a network is connected; with notify set, tells the user when none is. */
	public static boolean isConnect(Context context, boolean notify) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null, which counts as not connected; so does a network that
		// exists but is still connecting.
		boolean connected = info != null && info.isConnected();
		if (!connected && notify) {
			Toast.makeText(context, "网络不可用，请检查您的网络设置！", Toast.LENGTH_SHORT).show();
		}
		return connected;
	}
}
