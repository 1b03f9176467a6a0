// Stand-in for firebase-jobdispatcher's Driver (the library is not served here): what carries a job out.
package com.firebase.jobdispatcher;

public interface Driver {
    /** Returns FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS when the job was handed on. */
    int schedule(Job job);
}
