/*
 * Replaces CameraBK's two calls into the game's native side with recorders: each appends one line
 * to the shared static list and returns 0.
 */
package com.zallavo.barcodeknight;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Plays the game's native side: records what CameraBK hands to it. */
@Implements(CameraBK.class)
public class ShadowCameraBK extends ShadowActivity {
	static final List<String> calls = new ArrayList<>();

	@Implementation
	protected int CameraTakeState(int state) {
		calls.add("CameraTakeState " + state);
		return 0;
	}

	@Implementation
	protected double BarcodeSend(double barcode) {
		// The cast drops the fraction, so a barcode sent as 4006381333931.0 is recorded as
		// 4006381333931.
		calls.add("BarcodeSend " + (long) barcode);
		return 0;
	}
}
