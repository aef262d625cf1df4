// Stand-in for the Google Play billing service (not to be had here), which BillingClient talks
// to. Its catalogue is empty and every purchase goes unpaid unless a test's own call says
// otherwise: addProduct fills the catalogue, pay pays for the next billing flow of a product, and
// setFeatureSupported switches a feature off. Purchases are not signed: there is no Play key here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlayStore {
    private static final Map<String, JSONObject> catalogue = new HashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final Set<String> unsupportedFeatures = new HashSet<>();

    private PlayStore() {
    }

    public static void reset() {
        catalogue.clear();
        owned.clear();
        paid.clear();
        unsupportedFeatures.clear();
    }

    public static void addProduct(String productId, String productType, long priceAmountMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        Map<String, Object> product = new HashMap<>();
        product.put("productId", productId);
        product.put("type", productType);
        product.put("price", format.format(priceAmountMicros / 1000000.0));
        product.put("price_amount_micros", priceAmountMicros);
        product.put("price_currency_code", currencyCode);
        catalogue.put(productId, new JSONObject(product));
    }

    public static void pay(String productId) {
        paid.add(productId);
    }

    public static void setFeatureSupported(String feature, boolean supported) {
        if (supported) {
            unsupportedFeatures.remove(feature);
        } else {
            unsupportedFeatures.add(feature);
        }
    }

    static boolean isFeatureSupported(String feature) {
        return (feature.equals(BillingClient.FeatureType.SUBSCRIPTIONS) || feature.equals(BillingClient.FeatureType.PRODUCT_DETAILS))
                && !unsupportedFeatures.contains(feature);
    }

    /**
     * The catalogue's JSON of the product when it holds it with that type, else null.
     */
    static String details(String productId, String productType) {
        JSONObject product = catalogue.get(productId);
        return product != null && product.optString("type").equals(productType) ? product.toString() : null;
    }

    /**
     * Ends a billing flow: the purchase, now owned, when it was paid for, else null.
     */
    static Purchase purchase(BillingFlowParams params) {
        if (!paid.remove(params.productId)) {
            return null;
        }
        Map<String, Object> json = new HashMap<>();
        json.put("orderId", "GPA." + UUID.randomUUID());
        json.put("productIds", Arrays.asList(params.productId));
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("obfuscatedAccountId", params.obfuscatedAccountId);
        json.put("obfuscatedProfileId", params.obfuscatedProfileId);
        Purchase purchase = parse(new JSONObject(json).toString(), "");
        if (params.oldPurchaseToken != null) {
            owned.remove(params.oldPurchaseToken);
        }
        owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    static List<Purchase> owned(String productType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (details(purchase.getProducts().get(0), productType) != null) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    static boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }

    private static Purchase parse(String json, String signature) {
        try {
            return new Purchase(json, signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
