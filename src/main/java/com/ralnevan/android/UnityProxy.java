/*
 * Static entry points that forward calls to Ralnevan, the LoginController singleton and
 * BalanceButtonManager. The login dialog, balance button and vcName calls catch the exception
 * raised when the SDK is not set up and log it. The initialize, onSplashComplete and notification
 * calls pass straight through. The login dialog calls cast the current controller to
 * JPLoginController, so the registered instance must be of that type.
 */
package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.jp.BalanceButtonManager;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.Logger;

/**
 * Static bridge whose methods catch SDK failures and log them instead of throwing, so a call made
 * before Ralnevan is ready does nothing.
 */
public class UnityProxy {
    /**
     * Forwards every argument and fixes the final flag to false.
     */
    public static void initialize(final Ralnevan.Region region, final Ralnevan.ServerMode serverMode, final String consumerKey, final String consumerSecret, final String appId,
                                  final Activity activity) {
        Ralnevan.initialize(region, serverMode, consumerKey, consumerSecret, appId, activity, false);
    }

    public static void setupLoginDialog() {
        try {
            ((JPLoginController) JPLoginController.getInstance()).setupLoginDialog(Ralnevan.getCurrentActivity());
        } catch (SDKException e) {
            Logger.d("UnityProxy", "Could not setup login dialog", e);
        }
        // Runs whether or not the dialog was set up, because the catch only logs and then falls
        // through.
        Logger.log("UnityProxy", "setup login dialog called");
    }

    public static void dismissLoginDialog() {
        try {
            ((JPLoginController) LoginController.getInstance()).dismissLoginDialog();
        } catch (SDKException ex) {
            Logger.d("UnityProxy", "Could not dismiss login dialog", ex);
        }
        // As in setupLoginDialog, the call is logged even when getInstance threw.
        Logger.log("UnityProxy", "dismiss login dialog called");

    }

    public static void addBalanceButton(BalanceButton balanceButton) {
        try {
            BalanceButtonManager.getInstance().addBalanceButton(balanceButton);
        } catch (IllegalStateException e) {
            Logger.e("UnityProxy", "Ralnevan system is not ready.");
        }
    }

    public static void onSplashComplete() {
        RalnevanPlatform.getInstance().notifySplashComplete();
    }

    public static void registerForRemoteNotification() {
        // The no-argument form always asks for non-immediate registration.
        registerForRemoteNotification(false);
    }
    public static void registerForRemoteNotification(boolean immediate) {
        Ralnevan.registerForRemoteNotification(immediate);
    }

    public static String GetvcNameStr() {
        // Stays empty when no LoginController is set; otherwise it takes the stored name, which
        // setVcName keeps non-null.
        String vcName ="";
        try {
            vcName = LoginController.getInstance().getVcName();
        } catch (SDKException e) {
            Logger.e("UnityProxy", "Ralnevan is not initialized.");
        }

        return vcName;
    }

}
