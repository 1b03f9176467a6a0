// Stand-in for firebase-jobdispatcher's GooglePlayDriver (the library and Google Play's scheduler are not
// served here): runs a job at once by starting its JobService with the job's tag and extras.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {
    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context;
    }

    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE);
        intent.setClass(mContext, job.getService());
        intent.putExtra(JobService.EXTRA_TAG, job.getTag());
        intent.putExtra(JobService.EXTRA_EXTRAS, job.getExtras());
        mContext.startService(intent);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }
}
