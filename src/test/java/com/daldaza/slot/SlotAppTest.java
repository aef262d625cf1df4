/*
 * Robolectric tests that check the application object is SlotApp and that launching SlotActivity
 * keeps the screen on and logs SafeDK's application hook. They also check that
 * SlotApp.dispatchEvent passes text containing a plus sign to the script unchanged.
 */
package com.daldaza.slot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlotAppTest {
    @Test
    public void startsAsTheApplicationAndKeepsTheScreenOn() {
        SlotActivity activity = Game.launch().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof SlotApp);
        assertEquals(activity.getApplication(), RuntimeEnvironment.getApplication());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(Game.logged("SafeDK", "appClassOnCreateBefore com.daldaza.slot.SlotApp"));
    }

    @Test
    public void eventTextKeepsItsSpaces() throws Exception {
        Game.launch();
        ((SlotApp) RuntimeEnvironment.getApplication()).dispatchEvent("notice", Map.of("text", "Big win 1+1"));
        Game.idle();
        // Game decodes a plus sign literally, so a plus turned into a space on the way would fail
        // this check.
        assertEquals("Big win 1+1", Game.last("notice").getString("text"));
    }
}
