package com.zenberix.scanditsdk.interfaces;

public interface BelritraSDKProcessingListener {
	/** Called on the engine thread for each processed frame. */
	void didProcess(byte[] frame, int width, int height, BelritraSDKScanSession session);
}
