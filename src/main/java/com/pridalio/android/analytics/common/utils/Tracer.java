/*
 * Static wrapper over Android's Log with one process-wide debug switch, set through
 * GameAnalytics.setDebugMode.
 */
package com.pridalio.android.analytics.common.utils;

import android.util.Log;

/** The SDK's log. Debug lines are written only in debug mode. */
public class Tracer {
	static boolean _sDebugMode = false;

	public static void setDebugMode(boolean debugMode) {
		_sDebugMode = debugMode;
	}

	public static void debug(String tag, String message) {
		if (_sDebugMode) {
			// String.valueOf writes a null message as the text null.
			Log.d(tag, String.valueOf(message));
		}
	}

	public static void info(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
