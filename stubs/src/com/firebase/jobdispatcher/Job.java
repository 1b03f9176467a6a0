// Stand-in for firebase-jobdispatcher's Job (the library is not served here): the service to run, its tag
// and its extras.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {
    private final Class<? extends JobService> mService;
    private final String mTag;
    private final Bundle mExtras;

    private Job(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
        mExtras = builder.mExtras;
    }

    Class<? extends JobService> getService() {
        return mService;
    }

    String getTag() {
        return mTag;
    }

    Bundle getExtras() {
        return mExtras;
    }

    public static final class Builder {
        private Class<? extends JobService> mService;
        private String mTag;
        private Bundle mExtras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        /**
         * Builds without checks: a missing service or tag passes here, while the library's builder
         * validates and throws.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
