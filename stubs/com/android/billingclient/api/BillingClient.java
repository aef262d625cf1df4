// Stand-in for the Google Play Billing library's client (the billing service is not to be had
// here): it connects at once and answers from PlayStore, on the main thread as the library does,
// with the library's constant values.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds after one main-loop turn; the library can report a failed setup or a later
     * disconnect, and this stub never calls onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener listener) {
        handler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(PlayStore.isFeatureSupported(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                String json = PlayStore.details(sku, params.skuType);
                if (json != null) {
                    details.add(new SkuDetails(json));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        try {
            for (QueryProductDetailsParams.Product product : params.products) {
                String json = PlayStore.details(product.productId, product.productType);
                if (json != null) {
                    details.add(new ProductDetails(json));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = PlayStore.owned(skuType);
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        queryPurchasesAsync(params.productType, listener);
    }

    /**
     * The purchase screen answers later: the purchase when it was paid for, else USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        handler.post(() -> {
            Purchase purchase = PlayStore.purchase(params);
            if (purchase != null) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        // Returns OK even when not connected, where the library answers SERVICE_DISCONNECTED.
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final boolean consumed = PlayStore.consume(params.purchaseToken);
        handler.post(() -> listener.onConsumeResponse(
                result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        // Ignores the params and always answers OK, while the library acknowledges the given token
        // and can fail.
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing; the library's build() throws unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a null listener, where the library's build() throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String PRODUCT_DETAILS = "fff";
    }
}
