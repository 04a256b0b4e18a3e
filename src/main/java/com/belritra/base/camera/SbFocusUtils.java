/*
 * Focus mode helpers: one filters the camera's supported modes by what the device profile turns
 * off, the other packs a mode list into a bit mask indexed by position in MODES.
 */
package com.belritra.base.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class SbFocusUtils {
	/**
	 * Fixes the bit order for getFocusingModeBitMask; a mode missing from this array gets no bit.
	 */
	static final String[] MODES = { Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO,
			Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
			Camera.Parameters.FOCUS_MODE_INFINITY, Camera.Parameters.FOCUS_MODE_FIXED, Camera.Parameters.FOCUS_MODE_EDOF };

	/** The supported focus modes less those that the device profile disables. */
	public static List<String> curateSupportedFocusModes(List<String> supported, SbDeviceProfile profile) {
		List<String> modes = new ArrayList<String>();
		if (supported != null) {
			for (String mode : supported) {
				boolean continuous = mode.startsWith("continuous");
				// A continuous mode is dropped when the profile disables continuous focus, macro
				// when it disables macro; a null list gives an empty one.
				if (!(continuous && profile.isContinuousDisabled()) && !(mode.equals(Camera.Parameters.FOCUS_MODE_MACRO) && profile.isMacroDisabled())) {
					modes.add(mode);
				}
			}
		}
		return modes;
	}

	/** One bit per known mode, in the order of MODES. */
	public static int getFocusingModeBitMask(List<String> modes) {
		int mask = 0;
		for (int i = 0; i < MODES.length; i++) {
			if (modes.contains(MODES[i])) {
				// E.g. a list with auto and continuous-picture sets bits 0 and 2, giving mask 5.
				mask |= 1 << i;
			}
		}
		return mask;
	}
}
