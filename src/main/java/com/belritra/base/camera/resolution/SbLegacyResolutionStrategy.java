package com.belritra.base.camera.resolution;

/** Preview sizes up to VGA width. */
public class SbLegacyResolutionStrategy extends SbResolutionStrategy {
	@Override
	protected int getMaxWidth() {
		return 640;
	}
}
