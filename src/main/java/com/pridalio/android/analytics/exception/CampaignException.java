/*
 * A campaign failure that keeps a numeric code beside its message.
 */
package com.pridalio.android.analytics.exception;

public class CampaignException extends Exception {
	final int mCode;

	public CampaignException(int code, String message) {
		super(message);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
