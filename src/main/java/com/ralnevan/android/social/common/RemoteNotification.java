package com.ralnevan.android.social.common;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.social.notification.RemoteNotificationImpl;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.SdkLog;

/**
 * The RemoteNotification class is used to receive/send remote notifications.
 * 
 */
public class RemoteNotification {

	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private RemoteNotification() {};
	
	/**
	 * The RemoteNotificationClient class interface to mark Ralnevan client.
	 */
    public static class RemoteNotificationClient
    {
    	/**
    	 * Event to signal registration response.
    	 * 
    	 * @param context the context of broadcast.
		 * @param registration the registration value received.
		 * @return boolean Returns true if registration was handled, false otherwise.
    	 */
        public boolean handleRegistration(Context context, String registration)
        {
        	// Returning false reports that the registration was not handled.
        	return false; 
        }
        
        /**
         * This client's chance to modify the Notification object.
         * 
         * @param notification android notification object.
		 * @param context context of the message.
		 * @param intent intent that holds the payload.
         */
        public void tweakNotification(Notification notification, Context context, Intent intent)
        {
        	// do nothing
        }
        
        /**
         * Event to signal client that a notification has been received.
         * If notification was handled, return true from this method and Ralnevan will not attempt to handle the message.
         * 
         * @param context context of broadcast.
		 * @param intent intent to handle.
		 * @return boolean Returns true if intent was handled, false otherwise.
         */
        public boolean handleMessage(Context context, Intent intent)
        {
        	// Override and return true to stop Ralnevan from handling this message.
        	return false;
        }
    } 
    
    /**
     * The RemoteNotification class interface to listen for remote notifications.
     */
    public static interface RemoteNotificationListener
    {
        /**
         * Called with valid intent data when a remote notification is received.
         * 
         * @param context the context of broadcast.
         * @param intent the intent of broadcast.
         */
        void handleReceive(Context context, Intent intent);
    }
    
    /**
     * The interface that receives onSuccess when the remote notification
     * registration pending event completes successfully and onError if it fails.
     */
    public interface OnGetRemoteNotificationsEnabledComplete {
        void onSuccess(boolean result);
        /**
         * Called synchronously with RALNEVAN_NOT_INITIALIZED when getRemoteNotificationsEnabled runs
         * before Ralnevan is initialized.
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * The interface that receives onSuccess when the set remote notification
     * event completes successfully and onError if it fails.
     */
    public interface OnSetRemoteNotificationsEnabledComplete {
        void onSuccess();
        /**
         * Called synchronously with RALNEVAN_NOT_INITIALIZED when setRemoteNotificationsEnabled runs
         * before Ralnevan is initialized.
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * The interface that receives onSuccess when the notification
     * send event completes successfully and onError if it fails.
     */
    public interface OnSendComplete {
        void onSuccess(RemoteNotificationResponse result);
        /**
         * Called synchronously with RALNEVAN_NOT_INITIALIZED when send runs before Ralnevan is
         * initialized.
         */
        void onError(com.ralnevan.android.Error error);
    }

	/**
	 * The listener is passed on whether or not Ralnevan is initialized, so it can be set before
	 * Ralnevan.initialize().
	 */
	public static void setListener(RemoteNotificationListener listener)
    {
        if (Ralnevan.isInitialized())
        	RemoteNotificationImpl.setListener(listener);
        else
        	RemoteNotificationImpl.setListener(listener);
    }

    /**
     * The client is passed on in either state, so it can be installed before initialization.
     */
    public static void setRemoteNotificationClient(RemoteNotificationClient client)
    {
        if (Ralnevan.isInitialized())
        	RemoteNotificationImpl.setRemoteNotificationClient(client);
        else
        	RemoteNotificationImpl.setRemoteNotificationClient(client);
    }
    
    /**
     * Extraction does not depend on initialization state.
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent)
    {
        return Ralnevan.isInitialized() ? RemoteNotificationImpl.extractPayloadFromIntent(intent) : RemoteNotificationImpl.extractPayloadFromIntent(intent);
    }

    /**
     * The notification is displayed in either initialization state.
     */
    public static void displayStatusBarNotification(Context context, Intent intent)
    {
        if (Ralnevan.isInitialized())
        	RemoteNotificationImpl.displayStatusBarNotification(context, intent);
        else
        	RemoteNotificationImpl.displayStatusBarNotification(context, intent);
    }

    /**
     * Send remote push notification to user with one or more devices.
     * @param userId the Id of the user.
     * @param payload the payload to be sent.
     * @param pendingEvent interface to receive async response.
     */
    public static void send(final String userId, 
                            final RemoteNotificationPayload payload,
                            final OnSendComplete pendingEvent) {
        // Unlike the setters above, sending requires initialization.
        if (Ralnevan.isInitialized()) {
        	RemoteNotificationImpl.send(userId, payload, pendingEvent);
        }
        else
        {
            SdkLog.error("RemoteNotification", "Ralnevan system is not initialized.  Please call Ralnevan.initialize() before RemoteNotification.send().");

            // A null pendingEvent is allowed; the failure is then only logged. Otherwise onError
            // runs on the caller's thread before this method returns.
            if (pendingEvent != null)
            {
            	 pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }
    }
    
    public static void getRemoteNotificationsEnabled(final OnGetRemoteNotificationsEnabledComplete pendingEvent) {
        // Requires initialization; otherwise the same error path as send is taken.
        if (Ralnevan.isInitialized()) {
        	RemoteNotificationImpl.getRemoteNotificationsEnabled(pendingEvent);
        }
        else
        {
            SdkLog.error("RemoteNotification", "Ralnevan system is not initialized.  Please call Ralnevan.initialize() before RemoteNotification.getRemoteNotificationsEnabled().");

            if (pendingEvent != null)
            {
            	 pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }
    }
    
    public static void setRemoteNotificationsEnabled(boolean value, final OnSetRemoteNotificationsEnabledComplete pendingEvent) {
        // Requires initialization; otherwise the same error path as send is taken.
        if (Ralnevan.isInitialized()) {
        	RemoteNotificationImpl.setRemoteNotificationsEnabled(value, pendingEvent);
        }
        else
        {
            SdkLog.error("RemoteNotification", "Ralnevan system is not initialized.  Please call Ralnevan.initialize() before RemoteNotification.setRemoteNotificationsEnabled().");

            if (pendingEvent != null)
            {
            	 pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }
    }

}
