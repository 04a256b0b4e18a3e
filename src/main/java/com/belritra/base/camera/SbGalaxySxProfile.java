package com.belritra.base.camera;

import android.content.Context;
import android.hardware.Camera;

/** Camera settings for the Galaxy S5: it cannot focus on an area during continuous focus. */
public class SbGalaxySxProfile extends SbDeviceProfile {
	public SbGalaxySxProfile(Context context) {
		super(context);
		mSupportsFocusOnAreaDuringContinuous = false;
	}

	@Override
	public void setupCameraParameters(boolean useBackCamera, Camera.Parameters parameters) {
	}
}
