/*
 * Connects Firebase Cloud Messaging to the app's component system. On activity creation it copies
 * a launch intent's "extData" extra into the shared FCMReportData holder and passes the extras on
 * as a tapped message. getToken, called through FCMJavaBridge on the UI thread, asks for the
 * notification permission on Android 13 and later and then fetches the registration token. It
 * hands the token to the Adjust SDK and reports it, with any pending extData, through
 * FCMJavaBridge.onToken. Permission results are only logged.
 */
package com.daldaza.fcm;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.adjust.sdk.Adjust;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.daldaza.common.ActivityBase;
import com.daldaza.common.Component;
import com.daldaza.common.LoggerUtil;

import java.util.List;

public class FCMComponent extends Component {
    private static final String TAG = FCMComponent.class.getSimpleName();

    @Override
    public void init() {
        // The activity returned by ActivityBase.getContext() must already exist when init runs, or
        // this line throws a NullPointerException.
        ActivityBase.getContext().attach(this);
    }

    @Override
    public void onCreate(Activity act, Bundle savedInstanceState) {
        super.onCreate(act, savedInstanceState);
        if (act.getIntent().getExtras() != null) {
            for (String key : act.getIntent().getExtras().keySet()) {
                Object value = act.getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
                if (key.equals("extData")) {
                    // A value under this key that is not a String makes the cast throw
                    // ClassCastException.
                    FCMReportData.getInstance().setExtData((String) value);
                }
            }
            // Every launch that carries extras is reported as a tap, whether or not extData was
            // among them.
            FCMReportData.getInstance().receiveTapMessage(act.getIntent().getExtras());
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        LoggerUtil.d(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        // Only the request made in askNotificationPermission is handled; results for any other
        // request code are ignored.
        if (requestCode != POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE) {
            return;
        }

        // Receive POST_NOTIFICATIONS results.
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // POST_NOTIFICATIONS permission granted.
            LoggerUtil.d(TAG, "onRequestPermissionsResult POST_NOTIFICATIONS PERMISSION_GRANTED.");
        } else {
            // POST_NOTIFICATIONS permission denied.
            LoggerUtil.d(TAG, "onRequestPermissionsResult POST_NOTIFICATIONS not xx PERMISSION_GRANTED.");
        }
    }

    private static final int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 2023;
    private void askNotificationPermission(Activity activity) {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older versions
        // have nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
            LoggerUtil.d(TAG, "askNotificationPermission POST_NOTIFICATIONS PERMISSION_GRANTED Already.");
        } else {
            LoggerUtil.d(TAG, "askNotificationPermission POST_NOTIFICATIONS START PERMISSION.");
            // The request is asynchronous, and its answer arrives later in
            // onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE);
        }
    }

    private String extData = "";

    void getToken() {
        Log.d(TAG, "get token before");
        // getToken does not wait for the user's answer, so the token is fetched whether or not the
        // permission is granted.
        askNotificationPermission(ActivityBase.getContext());
        try {
            List<FirebaseApp> firebaseApps = FirebaseApp.getApps(ActivityBase.getContext());
            // With no initialized FirebaseApp it returns here, before
            // FirebaseMessaging.getInstance is reached.
            if (firebaseApps.size() <= 0) {
                Log.d(TAG, "firebaseApps.size() <= 0.");
                return;
            }
            FirebaseApp firebaseApp = firebaseApps.get(0);
            if (firebaseApps.size() == 1 && firebaseApp == null) {
                Log.d(TAG, "firebaseApps.size() = 1, firebaseApp == null.");
                return;
            }

            // The fetch is asynchronous, and the listener below runs once the task completes,
            // successfully or not.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }
                            String token = task.getResult();
                            // Adjust receives any non-null token, even an empty one, while the
                            // bridge below only receives non-empty tokens.
                            if (token != null && ActivityBase.getContext() != null) {
                                Adjust.setPushToken(token, ActivityBase.getContext());
                            }
                            if(!TextUtils.isEmpty(token)) {
                                // The pending value is read and then cleared, so each extData goes
                                // out with one token only. A later fetch sends "" unless a new
                                // value has been set in the meantime.
                                extData = FCMReportData.getInstance().getExtData();
                                FCMJavaBridge.onToken(token, extData);
                                FCMReportData.getInstance().setExtData("");
                            }else{
                                Log.d(TAG, "getToken token is null.");
                            }

                            Log.d(TAG, "get token end");
                        }
                    });
        } catch (IllegalStateException e) {
            // The IllegalStateException is only printed; no token is fetched and no push-token
            // event follows.
            e.printStackTrace();
        }
    }
    void refreshData() {

    }
}
