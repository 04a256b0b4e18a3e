/*
 * Receives the text entered into the overlay's search bar.
 */
package com.zenberix.scanditsdk.interfaces;

public interface BelritraSDKSearchBarListener {
	void didEnter(String entry);
}
