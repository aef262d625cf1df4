/*
 * Sends analytics events to the Adjust SDK and applies a stored GDPR choice. onCreate fills the
 * static name-to-token table, starts the SDK in production mode, and then calls Adjust's forget-me
 * only when the stored consent value is 0. The tracking methods each build an AdjustEvent,
 * optionally with revenue or a callback parameter, and send it; trackEventName first turns a name
 * into a token through the table.
 */
package com.daldaza.adjust;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.daldaza.common.ActivityBase;
import com.daldaza.common.Component;
import com.daldaza.common.LoggerUtil;

import java.util.HashMap;
import java.util.Map;

public class AdjustComponent extends Component {
    private static final String TAG = AdjustComponent.class.getSimpleName();
    private static final String GDPR_KEY = "gdpr.key";
    private static final String GDPR_CONSENT_KEY = "gdpr_consent";

    // Maps event names to Adjust event tokens.
    private static Map<String, String> eventMap = new HashMap<>();

    @Override
    public void init() {
        ActivityBase.getContext().attach(this);
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // The map is static, so every instance shares it; repeating onCreate only overwrites the
        // same key, so the map never grows.
        eventMap.put("firstPurchase", "YOUR_EVENT_TOKEN");
        AdjustConfig config = new AdjustConfig(activity, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);
        Adjust.initSdk(config);
        // The consent check runs after initSdk, so a forget-me request reaches a started SDK.
        gdprSDK(getGdprConsent());
    }

    public void trackEventName(String eventName) {
        String eventToken = eventMap.get(eventName);
        LoggerUtil.d(TAG, "trackEventName eventName:" + eventName+",eventToken:"+eventToken);
        // Names missing from the map give a null token, which isEmpty treats as empty, so unknown
        // names are logged and dropped rather than sent.
        if (!TextUtils.isEmpty(eventToken)) {
            trackEvent(eventToken);
        }
    }

    public void trackEvent(String eventName) {
        LoggerUtil.d(TAG, "trackEvent"+eventName);
        AdjustEvent event = new AdjustEvent(eventName);
        Adjust.trackEvent(event);
    }

    public void logPurchasedEvent(String eventName, Float amount) {
        AdjustEvent event = new AdjustEvent(eventName);
        // Revenue is always reported in US dollars, whatever currency the caller means.
        event.setRevenue(amount, "USD");
        Adjust.trackEvent(event);
    }

    public void logDownloadEvent(String eventName, String adGameName) {
        AdjustEvent event = new AdjustEvent(eventName);
        event.addCallbackParameter("gameName", adGameName);
        Adjust.trackEvent(event);
    }

    public void logCreate_roleEvent(String eventName, String adGameName) {
        AdjustEvent event = new AdjustEvent(eventName);
        event.addCallbackParameter("gameName", adGameName);
        Adjust.trackEvent(event);
    }

    public void logSpinEvent(String eventName, String adSpinType) {
        AdjustEvent event = new AdjustEvent(eventName);
        event.addCallbackParameter("spinType", adSpinType);
        Adjust.trackEvent(event);
    }

    public void logLevel5Event(String eventName) {
        trackEvent(eventName);
    }

    public void gdprSDK(boolean isAccepted) {
        if (!isAccepted) {
            Adjust.gdprForgetMe(ActivityBase.getContext());
        }
    }

    private boolean getGdprConsent() {
        SharedPreferences sp = ActivityBase.getContext().getSharedPreferences(GDPR_KEY, Context.MODE_PRIVATE);
        // A missing key defaults to 1, so consent counts as given unless 0 was stored explicitly;
        // for example a fresh install returns true and sends no forget-me.
        if (sp.getInt(GDPR_CONSENT_KEY, 1) == 0) {
            return false;
        }
        return true;
    }
}
