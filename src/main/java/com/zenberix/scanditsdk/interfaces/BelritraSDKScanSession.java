package com.zenberix.scanditsdk.interfaces;

import java.util.List;

/** What a scan listener sees of the session, and how it pauses or stops scanning. */
public interface BelritraSDKScanSession {
	List<BelritraSDKCode> getAllCodes();

	List<BelritraSDKCode> getNewlyDecodedCodes();

	void pauseScanning();

	void stopScanning();

	void clear();
}
