/*
 * Told by WorkerThread.close, with the job's name, when a run ends.
 */
package com.pridalio.android.analytics.common.interfaces;

public interface IScheduledJobListener {
	void completeScheduledJob(String jobId);
}
