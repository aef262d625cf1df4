/*
 * Static entry points for FCMComponent. getToken starts a token fetch on the UI thread. getExtData
 * and getLinkExtData take the pending values from FCMReportData, clear them and send them as
 * "push-extData" and "receive-link-extData" events. onToken sends a fetched token as "push-token".
 * Each of these looks the component up by class in the current activity's component manager and
 * skips dispatching when none is found.
 */
package com.daldaza.fcm;

import android.util.Log;

import com.daldaza.common.ActivityBase;
import com.daldaza.common.Component;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FCMJavaBridge {
    private static final String TAG = FCMJavaBridge.class.getSimpleName();

    /**
     * Returns the first registered FCMComponent, or null when there is no activity or no such
     * component.
     */
    private static FCMComponent getCompon(){
        if (ActivityBase.getContext() != null) {
            List<Component> compons = ActivityBase.getContext().getComponentManager().findComponent(FCMComponent.class);
            if (compons != null && compons.size() > 0) {
                return (FCMComponent) compons.get(0);
            }
        }
        return null;
    }
    public static void getToken(){
        Log.d(TAG, "android getToken");
        FCMComponent compon = getCompon();
        if (compon != null){
            // The call is deferred to the activity's UI thread, so this method returns before the
            // token fetch begins.
            ActivityBase.getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    compon.getToken();
                }
            });
        }
    }
    public static void getExtData(){
        String data = FCMReportData.getInstance().getExtData();
        // The value is cleared before the component lookup, so if no component is found the value
        // is dropped rather than kept for a later call.
        FCMReportData.getInstance().setExtData("");
        Log.d(TAG, "getExtData data:" + data);
        FCMComponent compon = getCompon();
        if(compon != null){
            Map<String,Object> param = new HashMap<String,Object>();
            param.put("extData", data);
            compon.dispatchEvent("push-extData",param);
        }
    }

    /**
     * Called from the token callback with a non-empty token; extData is "" when nothing was
     * pending.
     */
    static void onToken(String data, String extData){
        Log.d(TAG, "onToken result:" + data + ",extData:" + extData);
        FCMComponent compon = getCompon();
        if(compon != null){
            Map<String,Object> param = new HashMap<String,Object>();
            param.put("token", data);
            param.put("extData", extData);
            compon.dispatchEvent("push-token",param);
        }
    }

    static void getLinkExtData() {
        Log.d(TAG, "getLinkExtData");
        String linkExtData = FCMReportData.getInstance().getLinkExtData();
        // Read-and-clear, as in getExtData: each link value is delivered at most once.
        FCMReportData.getInstance().setLinkExtData("");
        Log.d(TAG, "getLinkExtData data:" + linkExtData);
        FCMComponent compon = getCompon();
        if(compon != null){
            Map<String,Object> param = new HashMap<String,Object>();
            param.put("linkExtData", linkExtData);
            compon.dispatchEvent("receive-link-extData",param);
        }
    }
}
