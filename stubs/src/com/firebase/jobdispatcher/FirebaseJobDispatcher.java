// Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (the library is not served here): builds jobs
// and hands them to its driver.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;

    private final Driver mDriver;

    public FirebaseJobDispatcher(Driver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        return mDriver.schedule(job);
    }
}
