/*
 * Application class that counts started activities, keeps the screen on for every resumed
 * activity, and forwards stop events to the game's JavaScript. onCreate runs the base Application
 * setup and then registers the app as its own lifecycle listener, so the counter sees only
 * activities started after that point. When the count drops to zero, or SlotActivity stops while
 * another activity is still started, dispatchEvent turns the data into JSON. It wraps that JSON in
 * a GlobalEventManager.emit script and queues it for the GL thread once the current ActivityBase
 * context is resumed.
 */
package com.daldaza.slot;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.multidex.MultiDexApplication;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.daldaza.common.ActivityBase;
import com.daldaza.common.Component;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class SlotApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = SlotApp.class.getSimpleName();
    /**
     * Holds started minus stopped activities since registration. For example, SlotActivity started
     * and then an ad activity started gives 2.
     */
    private int activeCount = 0;
    /**
     * Class name of the most recently started activity, which may no longer be in front after
     * later stops.
     */
    private String curActivity = "";

    public static void safedk_SlotApp_onCreate_3ecf6304058d3d6a499ae4a09352d360(SlotApp app) {
        app.super$onCreate();
        app.registerActivityLifecycleCallbacks(app);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/daldaza/slot/SlotApp;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        // Base setup and callback registration happen only after DexBridge.appClassOnCreateBefore
        // has run.
        safedk_SlotApp_onCreate_3ecf6304058d3d6a499ae4a09352d360(this);
    }

    private void super$onCreate() {
        super.onCreate();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.activeCount += 1;
        this.curActivity = activity.getClass().getName();
        Log.d(TAG, "SlotApp Start activeCount: " + this.activeCount + " name: " + activity.getClass().getName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.activeCount -= 1;
        // Zero means no activity is visible, so the app has gone to the background. Only the count
        // is sent.
        if (this.activeCount == 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("activeCount", this.activeCount);
            dispatchEvent("activity-stopped", map);
        } else if (activity.getClass().getName().equals("com.daldaza.slot.SlotActivity")) {
            Map<String, Object> map = new HashMap<>();
            map.put("activeCount", this.activeCount);
            map.put("curActivity", this.curActivity);
            dispatchEvent("activity-stopped", map);
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    public void dispatchEvent(String event, Map<String, Object> data) {
        // Without a context there is no activity to queue the script on, so the event is dropped.
        if (ActivityBase.getContext() == null) {
            return;
        }
        JSONObject json = new JSONObject();
        if (data != null && !data.isEmpty()) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                try {
                    // A failing entry is logged, and the remaining entries are still added.
                    json.putOpt(entry.getKey(), entry.getValue());
                } catch (JSONException ex) {
                    Log.d(TAG, ex.getMessage(), ex);
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        try {
            sb.append("GlobalEventManager.emit(\"");
            sb.append(event);
            sb.append("\", JSON.parse(decodeURIComponent(\"");
            // The JSON is encoded so it can sit inside a double-quoted JavaScript string literal.
            // decodeURIComponent reverses the encoding before JSON.parse runs.
            sb.append(Component.encodeForScript(json.toString()));
            sb.append("\")));");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        final String evalString = sb.toString();
        Log.d(TAG, "evalString -> " + evalString);
        // Waits until the activity is resumed, then hops to the GL thread, where
        // Cocos2dxJavascriptJavaBridge evaluates the script.
        ActivityBase.getContext().runOnResumed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "execute eval string on ui thread -> " + evalString);
                ActivityBase.getContext().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "execute eval string on gl thread -> " + evalString);
                        Cocos2dxJavascriptJavaBridge.evalString(evalString);
                    }
                });
            }
        });
    }
}
