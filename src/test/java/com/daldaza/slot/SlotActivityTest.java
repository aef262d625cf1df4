/*
 * Robolectric tests of SlotActivity through Game.launch. They check that it registers one of each
 * of five components and that saved state and permission results reach the Facebook and FCM
 * components. They also check that the back key does not finish the activity and that touches
 * reach both SafeDK's log and the content view. The last test checks that the activity-stopped
 * event reaches the script only when SlotActivity resumes, carrying activeCount and curActivity.
 */
package com.daldaza.slot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.daldaza.adjust.AdjustComponent;
import com.daldaza.applovin.ApplovinComponent;
import com.daldaza.common.ActivityBase;
import com.daldaza.common.ComponentManager;
import com.daldaza.facebook.FacebookComponent;
import com.daldaza.fcm.FCMComponent;
import com.daldaza.googlebilling.GoogleBillingComponent;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SlotActivityTest {
    @Test
    public void registersTheFiveComponentsAndForwardsTheLifecycle() {
        ActivityController<SlotActivity> controller = Game.launch();
        SlotActivity activity = controller.get();

        assertEquals(activity, ActivityBase.getContext());
        ComponentManager manager = activity.getComponentManager();
        // Each of the five component types must be registered exactly once.
        for (Class<?> type : new Class<?>[]{FacebookComponent.class, FCMComponent.class,
                GoogleBillingComponent.class, ApplovinComponent.class, AdjustComponent.class}) {
            assertEquals(type.getSimpleName(), 1, manager.findComponent(type).size());
        }

        Bundle outState = new Bundle();
        controller.pause().saveInstanceState(outState);
        // The Facebook component writes its pending action into the saved state, and it is NONE
        // when nothing is pending.
        assertEquals("NONE", outState.getString("com.daldaza.facebook:PendingAction"));

        // Empty permission and result arrays; only the FCM component's log line is checked.
        activity.onRequestPermissionsResult(2023, new String[0], new int[0]);
        assertTrue(Game.logged("FCMComponent", "onRequestPermissionsResult requestCode:2023"));
    }

    @Test
    public void backDoesNothingAndTouchesReachSafeDkAndTheView() {
        SlotActivity activity = Game.launch().get();
        AtomicInteger touches = new AtomicInteger();
        View view = new View(activity);
        // The listener counts touches and returns true, so the dispatch reports the touch as
        // handled.
        view.setOnTouchListener((v, event) -> touches.incrementAndGet() > 0);
        activity.setContentView(view);
        Game.idle();

        // Both halves of a back press; the activity must not start finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        // Action 0 is ACTION_DOWN, which is the action:0 in the SafeDK log line.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0);
        assertTrue(activity.dispatchTouchEvent(down));
        assertEquals(1, touches.get());
        assertTrue(Game.logged("SafeDK", "activityOnTouch org.coco2dx action:0"));
    }

    @Test
    public void activityStoppedReachesTheScriptOnlyOnceSlotActivityIsResumed() throws Exception {
        ActivityController<SlotActivity> controller = Game.launch();

        controller.pause().stop();
        Game.idle();
        // Stopping alone emits nothing; the event arrives once SlotActivity resumes, with
        // activeCount 0.
        assertTrue(Game.events("activity-stopped").isEmpty());
        controller.restart().resume();
        Game.idle();
        assertEquals(0, Game.last("activity-stopped").getInt("activeCount"));

        // SlotActivity stopped behind another activity
        controller.pause();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        controller.stop();
        Game.idle();
        // Still one event after this stop: the second arrives only on resume, reporting
        // activeCount 1 and the other activity as curActivity.
        assertEquals(1, Game.events("activity-stopped").size());
        other.pause().stop();
        controller.restart().resume();
        Game.idle();
        JSONObject behind = Game.events("activity-stopped").get(1);
        assertEquals(1, behind.getInt("activeCount"));
        assertEquals(Activity.class.getName(), behind.getString("curActivity"));
    }
}
