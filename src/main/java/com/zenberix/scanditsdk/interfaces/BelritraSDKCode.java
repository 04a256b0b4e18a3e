/*
 * Exposes one decoded barcode's data and its symbology name as strings.
 */
package com.zenberix.scanditsdk.interfaces;

public interface BelritraSDKCode {
	String getData();

	String getSymbologyString();
}
