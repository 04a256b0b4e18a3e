/*
 * Process-wide counter handing out request ids 1, 2, 3 and so on.
 */
package com.pridalio.android.analytics.common.utils;

import java.util.concurrent.atomic.AtomicLong;

/** Gives each request a new transaction id. */
public class TransactionIdCounter {
	static TransactionIdCounter _sInstance = new TransactionIdCounter();

	public static TransactionIdCounter getInstance() {
		return _sInstance;
	}

	final AtomicLong mLastId = new AtomicLong();

	public long getTransactionId() {
		// Atomic increment, so threads calling at once each get a distinct id.
		return mLastId.incrementAndGet();
	}
}
