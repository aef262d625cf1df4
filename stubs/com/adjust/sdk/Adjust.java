// Stand-in for the Adjust attribution SDK: there is no Adjust server here, so each call logs what
// it would send.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";

    public static void initSdk(AdjustConfig config) {
        Log.i(TAG, "initSdk " + config);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event);
    }

    public static void setPushToken(String token, Context context) {
        Log.i(TAG, "setPushToken " + token);
    }

    public static void gdprForgetMe(Context context) {
        Log.i(TAG, "gdprForgetMe");
    }
}
