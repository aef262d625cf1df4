// Stand-in for the SafeDK ad SDK's touch detector: it logs each touch it is handed.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

import com.safedk.android.utils.Logger;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
        Logger.d("activityOnTouch " + sdkPackage + " action:" + event.getActionMasked());
    }
}
