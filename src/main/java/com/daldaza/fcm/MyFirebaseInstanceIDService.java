package com.daldaza.fcm;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.daldaza.common.ActivityBase;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called when the InstanceID token is refreshed; passes the new token on to Adjust.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        // Adjust only gets the token when both the token and the activity context exist; otherwise
        // this refresh never reaches Adjust.
        if(refreshedToken != null && ActivityBase.getContext() != null){
            Adjust.setPushToken(refreshedToken,ActivityBase.getContext());
        }

        // Runs even when the token is null, so the handler must accept null.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        // No-op: the token is not sent to any server.
    }
}
