/*
 * Static bridge to GoogleBillingComponent, which is found by class in the current activity's
 * component manager. Requests (setup, loading goods, consume, recharge, dispose) are posted to the
 * UI thread. Results come back through the *OnJs methods, which queue through runOnGLThread a
 * "pay-js-events" event whose map carries componId, name and value. isSetuped and isSupported
 * answer at once with the strings "true" or "false". Consumes are spaced out by a counter that
 * recharge resets.
 */
package com.daldaza.googlebilling;

import android.util.Log;

import com.daldaza.common.ActivityBase;
import com.daldaza.common.Component;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleBillingJavaBridge {
    private static final String COMPON_ID = "100";
    /**
     * The tag takes GoogleBillingComponent's name, so this bridge's logs share the component's
     * tag.
     */
    private static final String TAG = GoogleBillingComponent.class.getSimpleName();
    private static GoogleBillingComponent getCompon() {
        if (ActivityBase.getContext() != null) {
            List<Component> compons = ActivityBase.getContext().getComponentManager().findComponent(GoogleBillingComponent.class);
            if (compons != null && compons.size() > 0) {
                return (GoogleBillingComponent) compons.get(0);
            }
        }
        return null;
    }
    /**
     * Builds the common event map; nothing is sent when no component is registered.
     */
    static void dispatchEvent(String name, String value) {
        GoogleBillingComponent compon = getCompon();
        if (compon != null) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("componId", COMPON_ID);
            param.put("name", name);
            param.put("value", value);
            compon.dispatchEvent("pay-js-events", param);
        }
    }

    /**
     * Returns "false" when no component exists as well, so a caller cannot tell a missing
     * component from one that is not set up.
     */
    public static String isSetuped() {
        GoogleBillingComponent compon = getCompon();
        if (compon != null) {
            return String.valueOf(compon.isSetuped());
        }
        return "false";
    }

    public static String isSupported() {
        GoogleBillingComponent compon = getCompon();
        if (compon != null) {
            return String.valueOf(compon.isSupported());
        }
        return "false";
    }

    public static void startSetup() {
        Log.d(TAG, "java bridge startSetup");
        GoogleBillingComponent compon = getCompon();
        if (compon != null) {
            // compon is captured by the runnable, and startSetup runs later on the UI thread,
            // after this method has returned.
            ActivityBase.getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    compon.startSetup();
                }
            });
        }
    }

    public static void loadingGoods(String goods) {
        Log.d(TAG, "java bridge loading goods");
        GoogleBillingComponent compon = getCompon();
        if (compon != null) {
            ActivityBase.getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    compon.loadingGoods(goods);
                }
            });
        }
    }

    public static void consume(String sku) {
        Log.d(TAG, "java bridge consume");
        // The counter starts at -1, and recharge resets it to -1. After a recharge, the first
        // consume waits 50 + 0*2000 = 50 ms, the second 2050 ms and the third 4050 ms. The counter
        // grows even when no component is found.
        consumeDelayCount++;
        Log.d(TAG, "java bridge consume consumeDelayCount:" + consumeDelayCount);
        GoogleBillingComponent compon = getCompon();
        if (compon != null) {
            // Stagger successive consumes 2 seconds apart
            ActivityBase.getContext().runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    compon.consume(sku);
                }
            },50 + consumeDelayCount * 2000);
        }
    }
    /**
     * Any consume issued before the first recharge also counts up from this starting value.
     */
    public static int consumeDelayCount = -1;
    public static void recharge(String skuData) {
        // The reset happens before the component lookup, so it applies even when no component
        // exists.
        consumeDelayCount = -1;
        GoogleBillingComponent compon = getCompon();
        if (compon != null) {
            ActivityBase.getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    compon.recharge(skuData);
                }
            });
        }
    }
    public static void dispose() {
        GoogleBillingComponent compon = getCompon();
        if (compon != null) {
            ActivityBase.getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    compon.dispose();
                }
            });
        }
    }

    static void setupOnJs(String value) {
        // The component is looked up inside dispatchEvent when the runnable runs, not when the
        // result arrives.
        ActivityBase.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "callback setup 2");
                dispatchEvent("setup", value);
            }
        });
    }

    static void loadGoodsOnJs(String value) {
        ActivityBase.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                dispatchEvent("loadGoods", value);
            }
        });
    }

    static void rechargeOnJs(String value) {
        ActivityBase.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                dispatchEvent("recharge", value);
            }
        });
    }

    /**
     * Built by hand rather than through dispatchEvent because the failure adds errCode and err,
     * with err converted to a string.
     */
    static void rechargeOnJsFailed(String errCode, int err) {
        try {
            ActivityBase.getContext().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GoogleBillingComponent component = getCompon();
                    if (component != null) {
                        Map<String, Object> param = new HashMap<String, Object>();
                        param.put("componId", COMPON_ID);
                        param.put("name", "recharge");
                        param.put("value", "failed");
                        param.put("errCode", errCode);
                        param.put("err", String.valueOf(err));
                        component.dispatchEvent("pay-js-events", param);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception thrown while queuing, such as from a null activity, is only printed,
            // and no failure event is sent.
            e.printStackTrace();
        }
    }

    static void deliveryOnJs(String value) {
        ActivityBase.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                dispatchEvent("delivery", value);
            }
        });
    }

    static void consumeOnJs(String value) {
        ActivityBase.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                dispatchEvent("comsume", value);
            }
        });
    }
}
