package com.daldaza.slot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric, as a device does (see README): SlotApp from the
 * manifest, then SlotActivity as the launcher starts it; -Drobolectric.logging=stdout puts the
 * app's log on the console.
 * Not part of the test run: its name does not end in Test.
 */
@RunWith(RobolectricTestRunner.class)
public class SlotLauncher {
    @Test
    public void start() {
        ActivityController<SlotActivity> controller = Game.launch();
        // One second on the main looper lets delayed startup tasks run before the stage is
        // printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SlotActivity activity = controller.get();
        // Prints the lifecycle stage, such as RESUMED, and the application class in use.
        System.out.println("SlotActivity " + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity) + " in "
                + activity.getApplication().getClass().getName());
    }
}
