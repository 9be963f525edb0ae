/*
 * Reads the HAS_RUN flag from the private APP_UTIL preferences; it is false until something else
 * stores true there.
 */
package com.pellavo.mobile.util;

import android.content.Context;

public class PreferenceUtil {

	public static boolean hasRunBefore(Context context) {
		return context.getSharedPreferences("APP_UTIL", Context.MODE_PRIVATE).getBoolean("HAS_RUN", false);
	}

}
