/*
 * Connects script code to the first GoogleBillingComponent registered with the current activity's
 * component manager. Incoming calls look up that component and post the matching billing call to
 * the UI thread; they do nothing when there is no activity context or no component. Results travel
 * the other way: each *OnJs method posts to the GL thread and sends a "pay-js-events" event whose
 * map carries a fixed component id, a name and a value. consume and recharge share the static
 * consumeDelayCount, so how far apart queued consumes run depends on the order of these calls.
 */
package com.daldaza.googlepay;

import android.util.Log;

import com.daldaza.common.ActivityBase;
import com.daldaza.common.Component;
import com.daldaza.googlebilling.GoogleBillingComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePayJavaBridge {
    /**
     * The tag is the billing component's simple name, so bridge logs appear under the same tag as
     * that component's logs.
     */
    private static final String TAG = GoogleBillingComponent.class.getSimpleName();
    /**
     * Every event map built in this class carries this value under "componId".
     */
    private static final String COMPON_ID = "100";

    /**
     * Returns the first registered GoogleBillingComponent, or null when there is no activity context
     * or none is registered.
     */
    private static GoogleBillingComponent getCompon(){
        GoogleBillingComponent myCompon = null;
        if (ActivityBase.getContext()!=null){
            List<Component> compons= ActivityBase.getContext().getComponentManager().findComponent(GoogleBillingComponent.class);
            // Only the first match is used; any other registered billing components are ignored.
            if (compons!=null && compons.size()>0) {
                myCompon = (GoogleBillingComponent)compons.get(0);
            }
        }
        return myCompon;
    }

    static void dispatchEvent(String name, String value){
        // The component is looked up when this runs, not when the event was posted, so an event is
        // dropped silently if the component is gone by then.
        GoogleBillingComponent myCompon = getCompon();
        if (myCompon!=null){
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("componId", COMPON_ID);
            map.put("name", name);
            map.put("value", value);
            myCompon.dispatchEvent("pay-js-events",map);
        }
    }

    /**
     * Returns "true" or "false" as a string, and "false" also when no component exists, so callers
     * cannot tell a missing component from one that is not set up.
     */
    public static String isSetuped(){
        GoogleBillingComponent component = getCompon();
        if (component != null) {
            return String.valueOf(component.isSetuped());
        }else{
            return "false";
        }
    }

    public static String isSupported(){
        GoogleBillingComponent component = getCompon();
        if (component != null) {
            return String.valueOf(component.isSupported());
        }else{
            return "false";
        }
    }

    public static void  startSetup(){
        Log.d(TAG,"java bridge startSetup");
        final GoogleBillingComponent myCompon = getCompon() ;
        if (myCompon != null) {
            ActivityBase.getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myCompon.startSetup();
                }
            });
        }
    }

    public static void loadingGoods(final String goods){
        Log.d(TAG,"java bridge loading goods");
        final GoogleBillingComponent myCompon = getCompon();
        if (myCompon != null) {
            ActivityBase.getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myCompon.loadingGoods(goods);
                }
            });
        }
    }
    /**
     * Counts consume calls since the last recharge; only recharge resets it to zero.
     */
    public  static int consumeDelayCount = 0;
    public static void consume(final String sku){
        Log.d(TAG,"java bridge consume");
        consumeDelayCount ++;
        Log.d(TAG,"java bridge consume consumeDelayCount:" + consumeDelayCount);
        final GoogleBillingComponent myCompon = getCompon();
        if (myCompon != null) {
            // Each further consume since the last recharge waits another 5 seconds.
            ActivityBase.getContext().runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    myCompon.consume(sku);
                }
            },50 + (consumeDelayCount * 5000));
        }
    }

    public static void recharge(final String skuData){
        // The reset comes before the component check, so it happens even when no component exists;
        // the next consume then waits 5050 ms.
        consumeDelayCount = 0;
        final GoogleBillingComponent myCompon = getCompon();
        if (myCompon != null) {
            ActivityBase.getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myCompon.recharge(skuData);
                }
            });
        }
    }

    public static void dispose(){
        final GoogleBillingComponent myCompon = getCompon();
        if (myCompon != null) {
            ActivityBase.getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myCompon.dispose();
                }
            });
        }
    }

    static void setupOnJs(final String value){
        // Posting to the GL thread means the event is dispatched on that thread rather than on the
        // caller's thread.
        ActivityBase.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"callback setup 2");
                GooglePayJavaBridge.dispatchEvent("setup", value);
            }
        });
    }
    static void loadGoodsOnJs(final String value){
        ActivityBase.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GooglePayJavaBridge.dispatchEvent("loadGoods", value);
            }
        });

    }
    static void rechargeOnJs(final String value){
        ActivityBase.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GooglePayJavaBridge.dispatchEvent("recharge", value);
            }
        });
    }

    /**
     * Builds its own map instead of calling dispatchEvent so it can add errCode and err, with err
     * turned into a string; any exception thrown while posting is caught and printed.
     */
    static void rechargeOnJsFailed(final String errCode,final int err){
        try {
            ActivityBase.getContext().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GoogleBillingComponent myCompon = getCompon();
                    if (myCompon != null) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("componId", COMPON_ID);
                        map.put("name", "recharge");
                        map.put("value", "failed");
                        map.put("errCode", errCode);
                        map.put("err", String.valueOf(err));
                        myCompon.dispatchEvent("pay-js-events", map);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    static void deliveryOnJs(final String value){
        ActivityBase.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GooglePayJavaBridge.dispatchEvent("delivery", value);
            }
        });
    }
    static void consumeOnJs(final String value){
        ActivityBase.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The event name is spelled "comsume", and script listeners must use this exact
                // string to receive it.
                GooglePayJavaBridge.dispatchEvent("comsume", value);
            }
        });
    }
}
