/*
 * Callbacks for a camera opening, with facing and size, and closing.
 */
package com.belritra.base.camera;

public interface SbCameraListener {
	void didInitializeCamera(SbCamera.CameraFacing facing, int cameraWidth, int cameraHeight);

	void didCloseCamera();
}
