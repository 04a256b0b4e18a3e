package com.belritra.base.system;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

public class SbSystemUtils {
	/**
	 * The rotation in degrees from the camera's landscape image to the screen: 90 in portrait, 0 in
	 * landscape, 270 and 180 upside down.
	 */
	public static int getDisplayRotation(Context context) {
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
		return (450 - degrees) % 360;
	}

	public static int pxFromDp(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
