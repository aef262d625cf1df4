/*
 * Single process-wide holder, reached through getInstance, for push-related values shared by the
 * messaging service, FCMComponent and FCMJavaBridge. extData is set from incoming messages or
 * launch extras, and the bridge and component clear it after reading. linkExtData follows the same
 * read-and-clear pattern. Incoming and tapped messages are logged here as they arrive.
 */
package com.daldaza.fcm;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

public class FCMReportData {
    private FCMReportData(){

    }
    private static FCMReportData fcmReportData = null;
    /**
     * The instance is created on the first call and kept in a static field, so values set by the
     * messaging service stay visible to later readers in this process.
     */
    public static FCMReportData getInstance(){
        if (fcmReportData == null){
            fcmReportData = new FCMReportData();
        }
        return fcmReportData;
    }
    public void receiveMessage(RemoteMessage remoteMessage){
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Only messages with a notification part reach onReceiveMessage; data-only messages are
        // just logged.
        if (remoteMessage.getNotification() != null) {
            this.onReceiveMessage();
        }
    }
    private void onReceiveMessage(){
        Log.d(TAG, "onReceiveMessage.");
    }
    /**
     * The bundle must not be null; FCMComponent checks the extras before calling this.
     */
    public void receiveTapMessage(Bundle b){
        for (String key : b.keySet()) {
            Object value = b.get(key);
            Log.d(TAG, "Key: " + key + " Value: " + value);
        }
        this.onClickNotification();
    }
    private void onClickNotification(){
        Log.d(TAG, "onClickNotification.");
    }
    private static final String Url = "http://report.example/gate.php";
    private void report(){
        Log.d(TAG, "report.");
        httpService();
    }
    private void httpService(){
    }
    private static final String TAG = FCMReportData.class.getSimpleName();
    /**
     * Holds a single pending value: each set overwrites the previous one, so only the latest
     * survives until it is read and cleared.
     */
    public String extData = "";

    public void setExtData(String data){
        Log.d(TAG, "setExtData data:" + data);
        extData = data;
    }
    public String getExtData(){
        Log.d(TAG, "getExtData data:" + extData);
        return extData;
    }

    public String linkExtData = "";
    public void setLinkExtData(String data){
        Log.d(TAG, "setLinkExtData data:" + data);
        linkExtData = data;
    }
    public String getLinkExtData(){
        Log.d(TAG, "getLinkExtData data:" + linkExtData);
        return linkExtData;
    }
}
