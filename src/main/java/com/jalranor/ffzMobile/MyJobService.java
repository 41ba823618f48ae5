/*
 * Job scheduled for FCM data payloads. It only logs.
 */
package com.jalranor.ffzMobile;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class MyJobService extends JobService {

    private static final String TAG = "MyJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "Performing long running task in scheduled job");
        // Returning false tells the scheduler the work is already finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: no reschedule if stopped.
        return false;
    }

}
