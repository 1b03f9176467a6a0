package com.ralnevan.android.jp;

import android.app.Activity;

import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;

/**
 * The JP region's lifecycle controller. The JP services keep no per-activity state, so the
 * lifecycle calls need no work here. The JP region shows its platform UI through the services
 * (social.common.Service, social.jp.Service), not through dialogs of this controller, so the
 * dialog requests are refused.
 */
public class JPLifecycleController implements RalnevanPlatform.LifecycleController {

	public JPLifecycleController(Activity activity) {
	}

	@Override
	public void onStart(Activity current) {
	}

	@Override
	public void onStop(Activity current) {
	}

	@Override
	public void onResume(Activity current) {
	}

	@Override
	public void onPause(Activity current) {
	}

	@Override
	public void onDestroy(Activity current) {
	}

	@Override
	public void onRestart(Activity current) {
	}

	@Override
	public void onCreate(Activity current) {
	}

	@Override
	public void showDialog(Service.OnDialogComplete handler) throws SDKException {
		throw new SDKException("showDialog is not supported in the JP region.");
	}

	@Override
	public void showNamedDialog(String dialogName, Service.OnDialogComplete handler) throws SDKException {
		throw new SDKException("showNamedDialog(" + dialogName + ") is not supported in the JP region.");
	}

	@Override
	public void dismissDialog(Service.OnDialogComplete handler) throws SDKException {
		throw new SDKException("dismissDialog is not supported in the JP region.");
	}
}
