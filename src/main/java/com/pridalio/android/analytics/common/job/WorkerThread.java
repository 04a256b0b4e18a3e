package com.pridalio.android.analytics.common.job;

import com.pridalio.android.analytics.common.interfaces.IScheduledJobListener;

/**
 * A job that runs execute on a thread of its own. close ends the run and tells the listener.
 */
public abstract class WorkerThread implements Runnable {
	protected String mName;
	protected final Object mLock = new Object();
	protected volatile boolean mRunning = false;
	protected volatile boolean mTerminationReserved = false;
	protected Thread mThread;
	IScheduledJobListener mScheduledJobListener;

	public void setScheduledJobListener(IScheduledJobListener listener) {
		mScheduledJobListener = listener;
	}

	public void start() {
		mRunning = true;
		mThread = new Thread(this, mName);
		mThread.start();
	}

	public boolean isRunning() {
		return mRunning;
	}

	/** Reserves termination; execute ends at its next check. */
	public void stop() {
		mTerminationReserved = true;
	}

	protected void close() {
		mRunning = false;
		IScheduledJobListener listener = mScheduledJobListener;
		if (listener != null) {
			listener.completeScheduledJob(mName);
		}
	}

	@Override
	public void run() {
		execute();
	}

	public abstract void execute();
}
