/*
 * Profile that SbDeviceProfile.create selects when Build.MODEL starts with "Glass". It uses the
 * base constructor's camera and tablet detection, turns off focus on area during continuous focus,
 * picks the high-density resolution strategy and pins the preview frame rate.
 */
package com.belritra.base.camera;

import android.content.Context;
import android.hardware.Camera;

import com.belritra.base.camera.resolution.SbHighDensityResolutionStrategy;
import com.belritra.base.camera.resolution.SbResolutionStrategy;

/**
 * Provides camera settings for Glass
 */
public class SbGlassProfile extends SbDeviceProfile {
    /**
     * Creates a new instance
     *
     * @param context Context
     */
    public SbGlassProfile(Context context)
    {
        super(context);
        mSupportsFocusOnAreaDuringContinuous = false;
    }

    @Override
    public SbResolutionStrategy createDefaultResolutionStrategy() {
        return new SbHighDensityResolutionStrategy();
    }

    @Override
    public void setupCameraParameters(boolean useBackCamera, Camera.Parameters parameters) {
        // The range is in frames per second scaled by 1000, so equal bounds of 30000 fix the
        // preview at exactly 30 fps.
        parameters.setPreviewFpsRange(30000, 30000);
    }
}
