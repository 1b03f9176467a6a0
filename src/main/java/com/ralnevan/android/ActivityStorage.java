package com.ralnevan.android;

import android.app.Activity;

/**
 * Holds the SDK's host activity (the one given to Ralnevan.initialize) and the current activity
 * (the one last started or resumed, null once it has stopped). Ralnevan keeps both up to date.
 */
public class ActivityStorage {

	private static ActivityStorage instance = null;

	private Activity activity;
	private Activity currentActivity;

	private ActivityStorage() {
	}

	public static synchronized ActivityStorage getInstance() {
		if (instance == null) {
			instance = new ActivityStorage();
		}
		return instance;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
}
