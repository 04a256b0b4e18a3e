package com.belritra.base.camera.resolution;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

/** Chooses the preview size among those the camera supports. */
public abstract class SbResolutionStrategy {
	/** The largest preview width that this strategy takes. */
	protected abstract int getMaxWidth();

	/** { width, height } of the widest supported size up to the maximum width. */
	public int[] getResolution(Context context, Camera camera) {
		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		Camera.Size best = null;
		for (Camera.Size size : sizes) {
			if (size.width <= getMaxWidth() && (best == null || size.width * size.height > best.width * best.height)) {
				best = size;
			}
		}
		if (best == null) {
			best = camera.getParameters().getPreviewSize();
		}
		return new int[] { best.width, best.height };
	}
}
