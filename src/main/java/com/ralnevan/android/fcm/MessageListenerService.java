/*
 * Receives FCM data messages and token refreshes and hands both to RemoteNotificationController. A
 * message's data map is narrowed to six known keys in a Bundle, which dispatchMessage then routes.
 * A new token starts a fresh fetch instead of using the value passed in.
 */
package com.ralnevan.android.fcm;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnevan.android.utils.Logger;

import java.util.Map;

public class MessageListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.verbose("MessageListenerService","Message\u3000: " + remoteMessage.getMessageId());
        Map<String,String> payload = remoteMessage.getData();

        // Keys absent from the data map are stored as null, and parsePayload later replaces them
        // with its defaults. Any other data keys are dropped here.
        Bundle bundle = new Bundle();
        bundle.putString("message",payload.get("message"));
        bundle.putString("style",payload.get("style"));
        bundle.putString("sound",payload.get("sound"));
        bundle.putString("collapseKey",payload.get("collapseKey"));
        bundle.putString("iconUrl",payload.get("iconUrl"));
        bundle.putString("extras",payload.get("extras"));

        RemoteNotificationController.dispatchMessage(getApplicationContext(), bundle);
    }

    @Override
    public void onNewToken(String token) {
        Logger.verbose("MessageListenerService", "started refresh token. ");
        RemoteNotificationController.refreshToken(getApplicationContext());
    }
}
