package com.pridalio.android.analytics.common.utils;

import android.content.Context;

public class ManifestUtil {
	/** The application's own icon, as its manifest gives it. */
	public static int getApplicationIconId(Context context) {
		return context.getApplicationInfo().icon;
	}
}
