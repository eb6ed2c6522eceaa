package com.google.android;

import android.content.Context;

/**
 * Stand-in for the getGPS library that MainActivity.onCreate calls first; no registry serves it. It
 * does nothing with the context or the argument, so that onCreate goes on.
 */
public class getGPS {
	public static void checkGPS(Context context, String key) {
	}
}
