package com.zenberix.scanditsdk.internal;

public class BelritraSDKGlobals {
	/** The framework the SDK is used through, null when used directly. */
	public static String usedFramework = null;
}
