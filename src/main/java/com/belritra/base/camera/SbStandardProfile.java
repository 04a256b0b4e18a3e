package com.belritra.base.camera;

import android.content.Context;
import android.hardware.Camera;

/** Camera settings for devices with no profile of their own. */
public class SbStandardProfile extends SbDeviceProfile {
	public SbStandardProfile(Context context, boolean disableTorch, boolean disableContinuous, boolean disableMacro) {
		super(context, disableTorch, disableContinuous, disableMacro);
	}

	@Override
	public void setupCameraParameters(boolean useBackCamera, Camera.Parameters parameters) {
	}
}
