/*
 * Receives Firebase Cloud Messaging callbacks. onMessageReceived logs the data and notification
 * parts, forwards the message to FCMReportData and stores its "extData" data value as the pending
 * value. onNewToken passes each new registration token to the Adjust SDK. Tokens arriving here are
 * not sent through FCMJavaBridge; only FCMComponent.getToken does that.
 */
package com.daldaza.fcm;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.daldaza.common.ActivityBase;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Overwritten on each message and only read inside onMessageReceived.
     */
    private String extData = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // These keys are read only for logging; a missing key logs "null".
            Log.d(TAG, "Message data payload text: " + remoteMessage.getData().get("text"));
            Log.d(TAG, "Message data payload title: " + remoteMessage.getData().get("title"));
            Log.d(TAG, "Message data payload extData: " + remoteMessage.getData().get("extData"));
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "Message Notification clickAction: " + remoteMessage.getNotification().getClickAction());
        }
        FCMReportData.getInstance().receiveMessage(remoteMessage);
        // Handed on to the shared holder, as a tapped notification's is; get returns null when the
        // key is missing, and then the pending value stays.
        extData = remoteMessage.getData().get("extData");
        if (extData != null) {
            FCMReportData.getInstance().setExtData(extData);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Without an activity the token is not passed to Adjust here; FCMComponent.getToken passes
        // it on its next successful fetch.
        if (token != null && ActivityBase.getContext() != null) {
            Adjust.setPushToken(token, ActivityBase.getContext());
        }
        Log.d(TAG, "onNewToken: " + token);
    }
}
