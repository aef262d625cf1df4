/*
 * Static entry points that pass calls to the first ApplovinComponent registered with the current
 * activity, plus static callbacks that pack results into maps and dispatch them as named events
 * through that same component. Each public method looks the component up on the calling thread,
 * returns quietly when none is found, and posts the real call to the UI thread with runOnUiThread.
 * The package-private on* methods instead dispatch right away on whatever thread calls them. Four
 * of them use the event "ads-onCallbackEventAds", while onILRD uses
 * "google-analytics-callback-events".
 */
package com.daldaza.applovin;

import com.daldaza.common.ActivityBase;
import com.daldaza.common.Component;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplovinJavaBridge {
    /**
     * Returns null when there is no current activity or no ApplovinComponent is registered; every
     * caller then silently does nothing. With several registered components, only the first is
     * used.
     */
    private static ApplovinComponent getCompon() {
        if (ActivityBase.getContext() == null) {
            return null;
        }

        List<Component> list = ActivityBase.getContext().getComponentManager().findComponent(ApplovinComponent.class);
        if (list == null || list.size() <= 0) {
            return null;
        }

        return (ApplovinComponent) list.get(0);
    }
    public static void initSDK() {
        final ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        // The component is resolved before posting and captured as a final local, so the Runnable
        // calls that instance even if the registration changes before it runs; initSDK returns
        // before the component has done anything.
        ActivityBase.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compon.initSDK();
            }
        });
    }

    public static void gdprSDK(final String showType) {
        final ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        ActivityBase.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compon.gdprSDK(showType);
            }
        });
    }

    public static void show(final String adPositionId) {
        final ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        ActivityBase.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compon.show(adPositionId);
            }
        });
    }

    public static void isVideoReady(final String adPositionId) {
        final ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        ActivityBase.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compon.isVideoReady(adPositionId);
            }
        });
    }

    /**
     * Dispatched synchronously on the caller's thread, unlike the public methods. Each map carries
     * name "selfNew" plus the given type and result, e.g. onShowJs("show", "failed") sends
     * {name=selfNew, type=show, result=failed, adPositionId=0}.
     */
    static void onShowJs(String type, String result) {
        ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("name", "selfNew");
        map.put("type", type);
        map.put("result", result);
        // Here adPositionId is the Integer 0, whereas onShowJsByAdPositionId and onNetworkJs put a
        // String under the same key, so listeners must accept both types.
        map.put("adPositionId", 0);
        compon.dispatchEvent("ads-onCallbackEventAds", map);
    }

    static void onShowJsByAdPositionId(String type, String result, String adPositionId) {
        ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("name", "selfNew");
        map.put("type", type);
        map.put("result", result);
        map.put("adPositionId", adPositionId);
        compon.dispatchEvent("ads-onCallbackEventAds", map);
    }

    /**
     * Same event and keys as onShowJsByAdPositionId, with an extra channel entry.
     */
    static void onNetworkJs(String type, String result, String channel, String adPositionId) {
        ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("name", "selfNew");
        map.put("type", type);
        map.put("result", result);
        map.put("channel", channel);
        map.put("adPositionId", adPositionId);
        compon.dispatchEvent("ads-onCallbackEventAds", map);
    }

    public static void showPicture(final String adPositionId) {
        final ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        ActivityBase.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compon.showPicture(adPositionId);
            }
        });
    }

    public static void isPictureReady(final String adPositionId) {
        final ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        ActivityBase.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compon.isPictureReady(adPositionId);
            }
        });
    }

    /**
     * The incoming data goes to the component's onILRD, not to a method named getILRD; nothing is
     * returned to the caller.
     */
    public static void getILRD(final String data) {
        final ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        ActivityBase.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compon.onILRD(data);
            }
        });
    }

    /**
     * Reports an impression on a different event than the ad callbacks, with name "adView";
     * revenue is boxed as a Double in the map.
     */
    static void onILRD(double revenue, String all, String rawData) {
        ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("name", "adView");
        map.put("revenue", revenue);
        map.put("all", all);
        map.put("rawData", rawData);
        compon.dispatchEvent("google-analytics-callback-events", map);
    }

    public static void setUserId(final String id) {
        final ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        ActivityBase.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compon.setUserId(id);
            }
        });
    }

    public static void getIdfa() {
        final ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        ActivityBase.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                compon.getIdfa();
            }
        });
    }

    /**
     * Unlike the other ad events, this map has no name key and always reports type "report" with
     * result "success"; the caller's string travels under the key "idfa".
     */
    static void onGAID(String data) {
        ApplovinComponent compon = getCompon();
        if (compon == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("type", "report");
        map.put("result", "success");
        map.put("idfa", data);
        compon.dispatchEvent("ads-onCallbackEventAds", map);
    }
}
