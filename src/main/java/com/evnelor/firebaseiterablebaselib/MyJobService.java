/*
 * Forwards the token string from a scheduled job's extras to the shared library listener, then
 * reports the job as finished with no retry.
 */
package com.evnelor.firebaseiterablebaselib;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class MyJobService extends JobService {
    private static String TAG= "MyJobService";
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "Starting MyJobService job");
        try {
            // Skips the call when no listener is set; a missing token extra is passed on as null,
            // and any exception is only logged.
            if( FirebaseIterableBaseLib.getInstance().getOnEventListener()!=null) {
                Log.d(TAG, "Event listener not null");
                FirebaseIterableBaseLib.getInstance().getOnEventListener().onTokenRefresh(params.getExtras().getString("token"));
            }
        }
        catch (Exception e){
            Log.d(TAG, "Cant call onTokenRefresh listener");
        }
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "MyJobService job finished");
        return false; // Answers the question: "Should this job be retried?"
    }
}
