/*
 * Main game activity: it registers the ad, analytics, push and billing components with the manager
 * inherited from ActivityBase, reports every touch to a touch-detection utility before normal
 * dispatch, and ignores the Back button.
 */
package com.daldaza.slot;

import android.os.Bundle;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.daldaza.adjust.AdjustComponent;
import com.daldaza.applovin.ApplovinComponent;
import com.daldaza.common.ActivityBase;
import com.daldaza.common.ComponentName;
import com.daldaza.facebook.FacebookComponent;
import com.daldaza.fcm.FCMComponent;
import com.daldaza.googlebilling.GoogleBillingComponent;

public class SlotActivity extends ActivityBase {
    private static final String TAG = SlotActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setComponents() {
        // Each component is registered under its own ComponentName key.
        this.componManager.addComponent(ComponentName.FACEBOOK, new FacebookComponent());
        this.componManager.addComponent(ComponentName.FCM, new FCMComponent());
        this.componManager.addComponent(ComponentName.GOOGLE_PAY, new GoogleBillingComponent("", false));
        this.componManager.addComponent(ComponentName.APPLOVIN, new ApplovinComponent());
        this.componManager.addComponent(ComponentName.ADJUST, new AdjustComponent());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // The touch is reported before the superclass handles it, so the utility sees it even if a
        // view consumes it. The return value comes only from the superclass.
        DetectTouchUtils.activityOnTouch("org.coco2dx", me);
        return super.dispatchTouchEvent(me);
    }

    /**
     * The empty body stops Back from finishing the activity, because the default handling is never
     * reached.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }
}
