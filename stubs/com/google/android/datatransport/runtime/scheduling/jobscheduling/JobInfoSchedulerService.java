package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Stand-in for Google datatransport's JobInfoSchedulerService (transport-runtime, not on the class path); only the field the merged lambda reads. */
public class JobInfoSchedulerService extends JobService {
    public static int j;

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
