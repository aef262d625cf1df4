/*
 * Checks which Adjust calls the slot activity's AdjustComponent makes by reading the messages
 * logged under the "Adjust" tag: SDK start-up and the GDPR forget request on launch, and the
 * token, revenue and callback parameters of each tracked event.
 */
package com.daldaza.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.daldaza.slot.Game;
import com.daldaza.slot.SlotActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
    /**
     * Messages logged under the Adjust tag since the last ShadowLog.clear, oldest first.
     */
    private static List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
            sent.add(item.msg);
        }
        return sent;
    }

    @Test
    public void startsInProductionAndForgetsTheUserOnlyWhenConsentWasRefused() {
        Game.launch();
        assertEquals(List.of("initSdk appToken=YOUR_ADJUST_APP_TOKEN environment=production"), sent());

        ShadowLog.clear();
        // A stored consent of 0 counts as refused, so the next launch also asks to forget the
        // user.
        RuntimeEnvironment.getApplication().getSharedPreferences("gdpr.key", Context.MODE_PRIVATE)
                .edit().putInt("gdpr_consent", 0).commit();
        Game.launch();
        assertEquals(List.of("initSdk appToken=YOUR_ADJUST_APP_TOKEN environment=production", "gdprForgetMe"), sent());
    }

    @Test
    public void eventsCarryTheirTokenRevenueAndParameters() {
        SlotActivity activity = Game.launch().get();
        AdjustComponent adjust = (AdjustComponent) activity.getComponentManager().findComponent(AdjustComponent.class).get(0);
        // Cleared after launch so only the calls made below are compared.
        ShadowLog.clear();

        adjust.trackEventName("firstPurchase");
        // An event name with no mapped token logs nothing, which is why the expected list has no
        // entry for it.
        adjust.trackEventName("unmapped");
        adjust.logPurchasedEvent("buy", 4.5f);
        adjust.logDownloadEvent("download", "fruit");
        adjust.logCreate_roleEvent("role", "fruit");
        adjust.logSpinEvent("spin", "auto");
        adjust.logLevel5Event("level5");
        adjust.trackEvent("direct");
        // Consent granted must not forget the user; refused must, exactly once at the end.
        adjust.gdprSDK(true);
        assertFalse(sent().contains("gdprForgetMe"));
        adjust.gdprSDK(false);
        assertEquals(List.of("trackEvent eventToken=YOUR_EVENT_TOKEN",
                "trackEvent eventToken=buy revenue=4.5 USD",
                "trackEvent eventToken=download callbackParameters={gameName=fruit}",
                "trackEvent eventToken=role callbackParameters={gameName=fruit}",
                "trackEvent eventToken=spin callbackParameters={spinType=auto}",
                "trackEvent eventToken=level5",
                "trackEvent eventToken=direct",
                "gdprForgetMe"), sent());
    }
}
