package com.selvotra.android.util;

import android.content.Context;

public class DisplayUtil {

	/**
	 * Converts density-independent pixels to pixels of this screen, rounded.
	 */
	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds positive values. Example: 48 dp at density 1.5 gives 72 px.
		return (int) (dp * density + 0.5f);
	}
}
