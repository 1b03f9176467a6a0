/*
 * Abstract login controller kept as a process-wide singleton: setInstance stores an implementation
 * and getInstance returns it, throwing SDKException until one has been set. Subclasses supply the
 * login, logout, dialog and lifecycle behaviour through the abstract methods, and can call
 * registerReceiver to listen for local broadcasts. The vcName and vcId values are plain
 * per-instance strings that start empty and can never be set to null.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

public abstract class LoginController
{
   /**
    * Read by every caller of getInstance; setInstance replaces it outright and also accepts null,
    * which makes getInstance throw again.
    */
   private static LoginController instance;
   /**
    * Static, so at most one receiver is registered through this class at a time, across all
    * LoginController instances.
    */
   private static BroadcastReceiver receiver;

   private String vcName = "";
   private String vcId = "";

   public LoginController()
   {
   }

   public static LoginController getInstance() throws SDKException
   {
      if (instance == null)
      {
         throw new SDKException("LoginController is not initialized yet.");
      }
      return instance;
   }

   public static void setInstance(LoginController loginController)
   {
      instance = loginController;
   }

   // Replaces any previously registered receiver with the new one
   protected void registerReceiver(BroadcastReceiver newReceiver, IntentFilter filter)
   {
      // Uses the application context of the activity held by ActivityStorage, so an activity must
      // already be stored before this is called.
      LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ActivityStorage.getInstance().getActivity().getApplicationContext());
      Logger.log("LoginController", "Set receiver: " + lbm);

      // Unregistering the old receiver first stops a second call from leaving both receivers
      // subscribed; on the first call receiver is null and this step is skipped.
      if (receiver != null)
      {
         lbm.unregisterReceiver(receiver);
      }
      receiver = newReceiver;
      lbm.registerReceiver(receiver, filter);
   }

   public abstract void setLoggedIn(boolean loggedIn) throws SDKException;

   public abstract void reportError(Error error);

   public abstract void logout(Ralnevan.OnLogoutComplete onComplete);

    public abstract void logoutWithCallback(Ralnevan.OnLogoutComplete onComplete, LogoutHandler handler);

   public abstract void logoutSilently(Ralnevan.OnLogoutComplete onComplete);

   public abstract void setOfflineMode(boolean offline);

   public abstract void authenticate(String first, String second);

   public abstract void loadUser(String user) throws SDKException;

   public abstract void reconnect() throws SDKException;

   public abstract void requestTokenRefresh(String token) throws SDKException;

   public abstract void showDialog();

   public abstract void openUrl(String url) throws SDKException;

   public abstract void dismissDialog();

   public abstract void showMessage(String message);

   public abstract void refresh();

   public abstract void sendEvent(String event);

   public abstract void pause();

   public abstract void trackEvent(String event);

   public abstract void resume();

   public abstract boolean isSupported(String feature);

   public abstract void clearCache();

   public abstract void setUnityCallback(String callback);

   public abstract void release();

   /**
    * A null argument is ignored, so vcName keeps its previous value and getVcName never returns
    * null.
    */
   public void setVcName(String vcName) {
       if(vcName != null)
          this.vcName = vcName;
   }

   public String getVcName() {
      return vcName;
   }

    /**
     * Same null rule as setVcName: a null id leaves the current value in place, starting from the
     * empty default.
     */
    public void setVcId(String vcId) {
        if(vcId != null)
            this.vcId = vcId;
    }

    public String getVcId() {
        return vcId;
    }

}
