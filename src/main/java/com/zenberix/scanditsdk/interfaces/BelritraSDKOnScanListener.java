package com.zenberix.scanditsdk.interfaces;

public interface BelritraSDKOnScanListener {
	/** Called on the engine thread for each frame with newly decoded codes. */
	void didScan(BelritraSDKScanSession session);
}
