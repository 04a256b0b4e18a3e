/*
 * Receives a scanned barcode with its symbology, or the text typed for a manual search.
 */
package com.zenberix.scanditsdk.interfaces;

public interface BelritraSDKListener {
	void didScanBarcode(String barcode, String symbology);

	void didManualSearch(String entry);
}
