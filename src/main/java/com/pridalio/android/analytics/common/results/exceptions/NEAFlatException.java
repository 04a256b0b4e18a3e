/*
 * An exception carrying one of three kinds from NEExceptionType; its message is that kind's name,
 * so getMessage matches getType.
 */
package com.pridalio.android.analytics.common.results.exceptions;

public class NEAFlatException extends Exception {
	public enum NEExceptionType {
		UNSUPPORTEDENCODING_EXCEPTION,
		CLIENT_PROTOCOL_EXCEPTION,
		SOCKET_TIME_OUT_EXCEPTION
	}

	final NEExceptionType mType;

	public NEAFlatException(NEExceptionType type) {
		super(type.name());
		mType = type;
	}

	public NEExceptionType getType() {
		return mType;
	}
}
