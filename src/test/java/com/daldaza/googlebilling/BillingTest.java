/*
 * Robolectric tests that drive billing through the static calls of GoogleBillingJavaBridge and
 * GooglePayJavaBridge, with PlayStore supplying the store's answers. Results are read back as the
 * pay events the script receives. Each test starts from a reset store holding gold1 and gold2,
 * fixed consume delay counters and a freshly launched SlotActivity. The calls must keep their
 * order: startSetup and an idle before goods are loaded, PlayStore.pay before a recharge that
 * should succeed, and an idle after each call, because the store's answers are posted to the main
 * looper. The helpers values and last pick pay-js-events by each event's name field.
 */
package com.daldaza.googlebilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.daldaza.googlepay.GooglePayJavaBridge;
import com.daldaza.slot.Game;
import com.daldaza.slot.SlotActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The recharge request used by buyGold1 and the staggered-consume test; its type, placeType,
     * toUid and slotName come back as the purchase payload, while sku and uid do not.
     */
    private static final String GOLD1 = "{\"sku\":\"gold1\",\"uid\":\"u1\",\"toUid\":\"u2\",\"type\":\"1\",\"placeType\":\"shop\",\"slotName\":\"fruit\"}";

    /**
     * Kept so the resume test can pause, resume and recreate the activity.
     */
    private ActivityController<SlotActivity> controller;

    @Before
    public void launch() {
        PlayStore.reset();
        // Prices are given in millionths: 1990000 USD shows in the loadGoods event as price 1.99
        // and priceSymbol $1.99.
        PlayStore.addProduct("gold1", "inapp", 1990000, "USD");
        PlayStore.addProduct("gold2", "inapp", 4990000, "USD");
        // The two bridges' consume delay counters start from different values; the tests show the
        // effect: a GooglePay consume first reaches the script after 5050 ms, and a GoogleBilling
        // consume in the delivery test within 50 ms.
        GoogleBillingJavaBridge.consumeDelayCount = -1;
        GooglePayJavaBridge.consumeDelayCount = 0;
        controller = Game.launch();
    }

    /** The values of the pay events of that name, oldest first. */
    private static List<String> values(String name) throws Exception {
        List<String> values = new ArrayList<>();
        // Every pay event goes under pay-js-events, so the name field tells the kinds apart; each
        // matching event must carry componId 100, or the test fails here.
        for (JSONObject event : Game.events("pay-js-events")) {
            if (event.getString("name").equals(name)) {
                assertEquals("100", event.getString("componId"));
                values.add(event.getString("value"));
            }
        }
        return values;
    }

    private static String last(String name) throws Exception {
        List<String> values = values(name);
        // With no event of that name the index is -1, so get throws IndexOutOfBoundsException and
        // the test fails.
        return values.get(values.size() - 1);
    }

    private static void setUpAndLoad() {
        GoogleBillingJavaBridge.startSetup();
        Game.idle();
        // The unknown sku is not in the store, so loadGoods lists only gold1 and gold2; each idle
        // runs the posted store answers before the next call.
        GoogleBillingJavaBridge.loadingGoods("gold1,gold2,unknown");
        Game.idle();
    }

    private static JSONObject buyGold1() throws Exception {
        // Paying first makes the purchase screen answer with a purchase instead of canceled.
        PlayStore.pay("gold1");
        GoogleBillingJavaBridge.recharge(GOLD1);
        Game.idle();
        return new JSONObject(last("recharge"));
    }

    @Test
    public void startSetupConnectsBothBridgesToTheOneComponent() throws Exception {
        // Before any setup, both bridges answer with the string false.
        assertEquals("false", GoogleBillingJavaBridge.isSetuped());
        assertEquals("false", GooglePayJavaBridge.isSupported());

        // Setup through the GooglePay bridge alone is enough for the GoogleBilling bridge to
        // report setup and support.
        GooglePayJavaBridge.startSetup();
        Game.idle();
        assertEquals("true", last("setup"));
        assertEquals("true", GoogleBillingJavaBridge.isSetuped());
        assertEquals("true", GoogleBillingJavaBridge.isSupported());
        assertEquals("true", GooglePayJavaBridge.isSetuped());

        GoogleBillingJavaBridge.dispose();
        assertTrue(Game.logged("GoogleBillingComponent", "dispose"));
    }

    @Test
    public void goodsLoadAndAPaidRechargeIsDeliveredThenConsumed() throws Exception {
        setUpAndLoad();
        JSONArray goods = new JSONArray(last("loadGoods"));
        // Three skus were asked for and one is unknown, so two goods remain, in the order asked.
        assertEquals(2, goods.length());
        assertEquals("{\"sku\":\"gold1\",\"priceSymbol\":\"$1.99\",\"price\":1.99,\"symbol\":\"$\"}", goods.getJSONObject(0).toString());
        assertEquals("gold2", goods.getJSONObject(1).getString("sku"));

        JSONObject purchase = buyGold1();
        assertEquals("gold1", purchase.getString("sku"));
        assertEquals("{\"type\":\"1\",\"placeType\":\"shop\",\"toUid\":\"u2\",\"slotName\":\"fruit\"}", purchase.getString("payload"));
        String token = purchase.getString("purchaseToken");

        // Loading goods again while the gold1 purchase is still unconsumed reports it as a
        // delivery with the same token.
        GoogleBillingJavaBridge.loadingGoods("gold1,gold2");
        Game.idle();
        assertEquals(token, new JSONObject(last("delivery")).getString("purchaseToken"));

        // After the consume, a further load adds no delivery, so the count stays at 1.
        GoogleBillingJavaBridge.consume("{\"sku\":\"gold1\",\"purchaseToken\":\"" + token + "\"}");
        Game.idleFor(50);
        assertEquals(token, last("comsume"));
        GoogleBillingJavaBridge.loadingGoods("gold1,gold2");
        Game.idle();
        assertEquals(1, values("delivery").size());
    }

    @Test
    public void theSkuDetailsPathWhenProductDetailsAreNotSupported() throws Exception {
        // With the product-details feature off, the bridge goes through SkuDetails queries, and
        // goods, payload and delivery must come out the same as on the other path.
        PlayStore.setFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS, false);
        setUpAndLoad();
        JSONArray goods = new JSONArray(last("loadGoods"));
        assertEquals("{\"sku\":\"gold2\",\"priceSymbol\":\"$4.99\",\"price\":4.99,\"symbol\":\"$\"}", goods.getJSONObject(1).toString());

        JSONObject purchase = buyGold1();
        assertEquals("gold1", purchase.getString("sku"));
        assertEquals("fruit", new JSONObject(purchase.getString("payload")).getString("slotName"));
        GoogleBillingJavaBridge.loadingGoods("gold1");
        Game.idle();
        assertEquals(purchase.getString("purchaseToken"), new JSONObject(last("delivery")).getString("purchaseToken"));
    }

    @Test
    public void rechargeUnpaidUnknownOrWhileAnotherRuns() throws Exception {
        setUpAndLoad();
        // Two recharges before any idle give a single recharge event, which is canceled because
        // nothing was paid.
        GoogleBillingJavaBridge.recharge(GOLD1);
        GoogleBillingJavaBridge.recharge("{\"sku\":\"gold2\"}");
        Game.idle();
        assertEquals(1, values("recharge").size());
        assertEquals("canceled", last("recharge"));

        GoogleBillingJavaBridge.recharge("{\"sku\":\"gold9\"}");
        Game.idle();
        // Read as the latest pay event of any name, so its componId is not checked here.
        JSONObject failed = Game.last("pay-js-events");
        assertEquals("failed", failed.getString("value"));
        assertEquals("Inapp_SkuDetailsNullException_gold9", failed.getString("errCode"));
        assertEquals("-2", failed.getString("err"));

        // With subscriptions unsupported, an empty sku shows an alert dialog at once, before any
        // idle.
        PlayStore.setFeatureSupported("subscriptions", false);
        GoogleBillingJavaBridge.recharge("{\"sku\":\"\"}");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void consumesAreStaggeredAndSubscriptionsAcknowledged() throws Exception {
        setUpAndLoad();
        // Two gold1 purchases, one through each bridge, give two tokens to consume.
        String first = buyGold1().getString("purchaseToken");
        PlayStore.pay("gold1");
        GooglePayJavaBridge.recharge(GOLD1);
        Game.idle();
        String second = new JSONObject(last("recharge")).getString("purchaseToken");

        GooglePayJavaBridge.consume("{\"sku\":\"gold1\",\"purchaseToken\":\"" + first + "\"}");
        GooglePayJavaBridge.consume("{\"sku\":\"gold1\",\"purchaseToken\":\"" + second + "\"}");
        // This third consume has no purchase token.
        GooglePayJavaBridge.consume("{\"sku\":\"gold1\"}");
        // No consume arrives before 5050 ms; the first arrives at 5050, the second at 10050, and
        // the tokenless third never reaches the script.
        Game.idleFor(5049);
        assertTrue(values("comsume").isEmpty());
        Game.idleFor(1);
        assertEquals(1, values("comsume").size());
        Game.idleFor(5000);
        assertEquals(2, values("comsume").size());
        // The second token arrives last, so the consumes are answered in call order.
        assertEquals(second, last("comsume"));
        Game.idleFor(5000);
        assertEquals(2, values("comsume").size());

        // An empty sku with a token produces, within 2050 ms, a comsume event whose value is
        // empty.
        GoogleBillingJavaBridge.consume("{\"sku\":\"\",\"purchaseToken\":\"subscription-1\"}");
        Game.idleFor(2050);
        assertEquals("", last("comsume"));
    }

    @Test
    public void resumeRefreshesPurchasesButNotWhileABillingFlowIsOpen() throws Exception {
        setUpAndLoad();
        buyGold1();
        int deliveries = values("delivery").size();
        // Pausing and resuming right after the purchase adds no delivery.
        controller.pause().resume();
        Game.idle();
        assertEquals(deliveries, values("delivery").size());

        controller.recreate();
        GoogleBillingJavaBridge.startSetup();
        Game.idle();
        // After the activity is recreated, setup alone adds no delivery; only the next pause and
        // resume adds exactly one.
        assertFalse(values("delivery").size() > deliveries);
        controller.pause().resume();
        Game.idle();
        assertEquals(deliveries + 1, values("delivery").size());
    }
}
