package com.pridalio.android.analytics.common.interfaces;

public interface IRequest {
	/** Sends the request and returns the server's answer. */
	String request() throws Exception;

	void close();
}
