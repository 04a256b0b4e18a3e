package com.belritra.base.camera.resolution;

/** Preview sizes up to full HD width, for high density codes. */
public class SbHighDensityResolutionStrategy extends SbResolutionStrategy {
	@Override
	protected int getMaxWidth() {
		return 1920;
	}
}
