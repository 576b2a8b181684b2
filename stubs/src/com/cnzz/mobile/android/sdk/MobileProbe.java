/*
 * Stand-in for the analytics probe (an analytics service, not served by any registry): logs each
 * page shown and left.
 */
package com.cnzz.mobile.android.sdk;

import android.content.Context;
import android.util.Log;

public class MobileProbe {

	private static final String TAG = "MobileProbe";

	public static void onResume(Context context, String page) {
		Log.i(TAG, "resume " + context.getClass().getSimpleName() + " " + page);
	}

	public static void onPause(Context context, String page) {
		Log.i(TAG, "pause " + context.getClass().getSimpleName() + " " + page);
	}
}
