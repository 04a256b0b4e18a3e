package com.pridalio.android.analytics.common.network;

/** A request operation whose result is the server's answer as it came. */
public class RequestLoggingAnalyticsDataOperation extends RequestOperation<String> {
	@Override
	protected String parse(String response) {
		return response;
	}
}
