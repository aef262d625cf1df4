package com.daldaza.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * A platform feature hosted by ActivityBase: it attaches itself in init() and then receives the
 * activity's lifecycle; results go to the script as GlobalEventManager events.
 */
public abstract class Component {
    private static final String TAG = Component.class.getSimpleName();

    /**
     * Called by ComponentManager.addComponent right after the component is registered.
     */
    public abstract void init();

    /**
     * Lifecycle hooks default to no-ops; a component overrides only the ones it needs.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {}
    public void onStart(Activity activity) {}
    public void onRestart(Activity activity) {}
    public void onResume(Activity activity) {}
    public void onPause(Activity activity) {}
    public void onStop(Activity activity) {}
    public void onDestroy(Activity activity) {}
    public void onSaveInstanceState(Activity activity, Bundle outState) {}
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * URL-encoding keeps quotes and backslashes in the JSON from breaking the script's string
     * literal; decodeURIComponent restores them, but reads "+" as itself, so spaces go as %20.
     */
    public static String encodeForScript(String json) throws UnsupportedEncodingException {
        // For example {"k":"a b"} becomes %7B%22k%22%3A%22a%20b%22%7D.
        return URLEncoder.encode(json, "utf-8").replace("+", "%20");
    }

    /**
     * Emits the event with the data as JSON; the script call runs on the GL thread.
     */
    public void dispatchEvent(String event, Map<String, Object> data) {
        // With no activity the event is dropped without notice.
        final ActivityBase activity = ActivityBase.getContext();
        if (activity == null) {
            return;
        }
        try {
            // The event name goes into the script unencoded, so it must not contain a double quote
            // or backslash.
            final String evalString = "GlobalEventManager.emit(\"" + event + "\", JSON.parse(decodeURIComponent(\""
                    + encodeForScript(new JSONObject(data).toString()) + "\")));";
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString(evalString);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // utf-8 is a charset every JVM must support, so this branch is not expected to run.
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
