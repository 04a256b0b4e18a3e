package com.zenberix.scanditsdk.internal;

public interface ProcessFrameCallback {
	/** Called on the engine thread once a frame's codes are in the session. */
	void onFrameCompleted(ScanSession session);
}
