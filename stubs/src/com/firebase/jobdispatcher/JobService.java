// Stand-in for firebase-jobdispatcher's JobService (the library is not served here): a started service that
// runs each job it is started with through onStartJob, and stops once every job it runs is finished. A job
// still running when the service is destroyed gets onStopJob.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public abstract class JobService extends Service {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";

    private final List<JobParameters> mRunningJobs = new ArrayList<JobParameters>();

    /** Returns true while the job goes on after this call; it then ends with jobFinished. */
    public abstract boolean onStartJob(JobParameters job);

    /** Returns true when the stopped job should run again. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobParameters job = new Parameters(intent.getStringExtra(EXTRA_TAG), intent.getBundleExtra(EXTRA_EXTRAS));
        mRunningJobs.add(job);
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    /** Nothing reschedules jobs in this stand-in, so needsReschedule changes nothing. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (mRunningJobs.remove(job) && mRunningJobs.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        for (JobParameters job : new ArrayList<JobParameters>(mRunningJobs)) {
            onStopJob(job);
        }
        mRunningJobs.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static final class Parameters implements JobParameters {
        private final String mTag;
        private final Bundle mExtras;

        Parameters(String tag, Bundle extras) {
            mTag = tag;
            mExtras = extras;
        }

        @Override
        public String getTag() {
            return mTag;
        }

        @Override
        public Bundle getExtras() {
            return mExtras;
        }
    }
}
