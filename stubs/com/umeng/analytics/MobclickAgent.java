/*
 * Stand-in for Umeng's analytics SDK: there is no analytics server here, so it reports nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
	}
}
