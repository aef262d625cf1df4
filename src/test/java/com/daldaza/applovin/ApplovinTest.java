/*
 * Drives ApplovinJavaBridge from a launched slot activity and checks the ads-onCallbackEventAds
 * events and log lines that come back. Several cases compare behaviour before and after
 * SDK_START_MILLIS has elapsed, since calls made while the SDK is not ready either fail or are
 * held back.
 */
package com.daldaza.applovin;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentDialogState;
import com.daldaza.slot.Game;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApplovinTest {
    /** How long the SDK stand-in takes to report itself ready. */
    private static final long SDK_START_MILLIS = 500;

    @Before
    public void launch() {
        Game.launch();
    }

    /** "type:result:adPositionId" of each ad event, oldest first. */
    private static List<String> ads() throws Exception {
        List<String> ads = new ArrayList<>();
        for (JSONObject event : Game.events("ads-onCallbackEventAds")) {
            ads.add(event.getString("type") + ":" + event.getString("result") + ":" + event.optString("adPositionId"));
        }
        return ads;
    }

    /**
     * Counts exact matches only, so a message with extra text is not counted.
     */
    private static int logCount(String tag, String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            count += item.msg.equals(message) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void initSdkAskedBeforeTheSdkIsReadyIsReplayedAndLoadsOnce() throws Exception {
        // Asked before the SDK is ready: nothing loads yet.
        ApplovinJavaBridge.initSDK();
        Game.idle();
        assertEquals(0, logCount("ApplovinComponent", "onInterstitialLoaded"));

        Game.idleFor(SDK_START_MILLIS);
        // A second request after start-up; together with the held first one it still loads each ad
        // kind only once.
        ApplovinJavaBridge.initSDK();
        Game.idle();
        assertEquals(1, logCount("ApplovinComponent", "onInterstitialLoaded"));
        assertEquals(1, logCount("ApplovinComponent", "onRewardedVideoLoadSuccess"));
        ApplovinJavaBridge.isVideoReady("1");
        ApplovinJavaBridge.isPictureReady("2");
        Game.idle();
        assertEquals(List.of("isReady:success:1", "isPictureReady:success:2"), ads());
    }

    @Test
    public void rewardedVideoAndInterstitialShow() throws Exception {
        ApplovinJavaBridge.show("7");
        Game.idle();
        assertEquals(List.of("show:failed:7"), ads());

        Game.idleFor(SDK_START_MILLIS);
        ApplovinJavaBridge.initSDK();
        Game.idle();
        // Once ready, showing the rewarded video reports reward then videoClosed, after which
        // isVideoReady reports failed.
        ApplovinJavaBridge.show("7");
        Game.idle();
        ApplovinJavaBridge.isVideoReady("7");
        ApplovinJavaBridge.showPicture("3");
        Game.idle();
        // The same holds for the interstitial: after it closes, isPictureReady reports failed.
        ApplovinJavaBridge.isPictureReady("3");
        Game.idle();
        assertEquals(List.of("show:failed:7", "reward:success:7", "videoClosed:success:7", "isReady:failed:7",
                "pictureClosed:success:3", "isPictureReady:failed:3"), ads());
    }

    @Test
    public void consentUserIdAndImpressionData() {
        ApplovinJavaBridge.gdprSDK("1");
        Game.idle();
        // The early consent is never passed on: after start-up the count of true is exactly one,
        // from the second call.
        assertEquals(0, ShadowLog.getLogsForTag("AppLovinSdk").size());
        Game.idleFor(SDK_START_MILLIS);
        ApplovinJavaBridge.gdprSDK("1");
        ApplovinJavaBridge.gdprSDK("0");
        ApplovinJavaBridge.setUserId("user-5");
        ApplovinJavaBridge.getILRD("{\"revenue\":0.01}");
        Game.idle();
        assertEquals(1, logCount("AppLovinSdk", "setHasUserConsent true"));
        assertEquals(1, logCount("AppLovinSdk", "setHasUserConsent false"));
        assertEquals(1, logCount("AppLovinSdk", "setUserIdentifier user-5"));
        assertEquals(1, logCount("ApplovinComponent", "onILRD:{\"revenue\":0.01}"));

        // With the configuration reporting that consent applies, a further refusal reaches the
        // SDK, bringing the false count to two.
        AppLovinSdk.getInstance(null).getConfiguration().setConsentDialogState(ConsentDialogState.APPLIES);
        ApplovinJavaBridge.gdprSDK("0");
        Game.idle();
        assertEquals(2, logCount("AppLovinSdk", "setHasUserConsent false"));
    }

    @Test
    public void getIdfaReportsTheDeviceWithAnEmptyIdWithoutPlayServices() throws Exception {
        ApplovinJavaBridge.getIdfa();
        // The report arrives asynchronously, so this polls up to 100 times at 50 ms, about five
        // seconds, idling the main looper each time.
        for (int i = 0; i < 100 && Game.events("ads-onCallbackEventAds").isEmpty(); i++) {
            Thread.sleep(50);
            Game.idle();
        }
        JSONObject report = Game.last("ads-onCallbackEventAds");
        assertEquals("report", report.getString("type"));
        assertEquals("success", report.getString("result"));
        // With no advertising id available the id part is empty, giving
        // "advertisingId:;systemVersion:...".
        assertEquals("advertisingId:;systemVersion:" + Build.VERSION.RELEASE + ";deviceModel:" + Build.MODEL,
                report.getString("idfa"));
    }
}
