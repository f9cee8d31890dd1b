/*
 * Passes scheduled push-sync jobs to the unified push service through its static fields, and stops
 * sync when the registered job is cancelled.
 */
package com.telsalor;

import android.app.job.JobParameters;
import android.app.job.JobService;

import unnamed.PushSyncControl;

public final class TelsalorUnifiedPushJobService extends JobService {
	public static final int COMPANION;

	static {
		COMPANION = 0;
	}

	@Override public final boolean onStartJob(JobParameters params) {
		params.getClass();
		// Returning false ends the job at once when push is inactive.
		if (!TelsalorUnifiedPushService.active) return false;
		TelsalorUnifiedPushService.pendingJobService = this;
		TelsalorUnifiedPushService.pendingJobParams = params;
		return true;
	}

	@Override public final boolean onStopJob(JobParameters params) {
		params.getClass();
		if (TelsalorUnifiedPushService.pendingJobService != this) return false;
		TelsalorUnifiedPushService.pendingJobService = null;
		TelsalorUnifiedPushService.pendingJobParams = null;
		PushSyncControl.stop();
		// Returning false asks the scheduler not to reschedule.
		return false;
	}
}
