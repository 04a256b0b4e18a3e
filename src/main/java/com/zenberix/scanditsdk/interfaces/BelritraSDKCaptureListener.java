package com.zenberix.scanditsdk.interfaces;

public interface BelritraSDKCaptureListener {
	/** Called on the engine thread with each frame; the buffer is reused after the call. */
	void didCaptureImage(byte[] image, int width, int height);
}
