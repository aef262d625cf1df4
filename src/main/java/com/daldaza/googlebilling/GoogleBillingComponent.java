/*
 * Wraps the Play Billing library for a hybrid app. It connects a BillingClient, loads product
 * prices, launches purchase flows, and consumes or acknowledges purchases, sending results out
 * through static calls on GoogleBillingJavaBridge. At call time, each public step picks one of two
 * parallel paths: the ProductDetails path (the V5 methods) when the connected client reports
 * PRODUCT_DETAILS support, otherwise the older SkuDetails path. Callers must run startSetup and
 * wait for the setup report before loadingGoods, recharge or consume, because those do nothing
 * until the client is ready, and recharge needs loadingGoods to have cached product details first.
 * Flags such as isRecharging, isLoadingGoods and billingFlowInProcess are shared between the entry
 * points and the asynchronous listeners that clear them.
 */
package com.daldaza.googlebilling;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.daldaza.common.ActivityBase;
import com.daldaza.common.Component;
import com.daldaza.common.LoggerUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingComponent extends Component  {

    private static String TAG = "GoogleBillingComponent";
    private String base64EncodedPublicKey = "";

    // The Google Play Billing library code to make billing calls.
    private BillingClient mBillingClient;

    private boolean isDebug;

    /**
     * Setup state. isSetuping blocks a second startConnection while one is pending. isSetuped
     * makes later startSetup calls just re-report isSupported. isSupported records whether the
     * last setup outcome was a working connection. isSetuped also becomes true after the
     * disconnect retries run out, with isSupported false.
     */
    private boolean isSetuped = false;
    private boolean isSetuping = false;
    private boolean isSupported = false;

    /**
     * True while a product-details query is outstanding.
     * retryQuerySkuDetailsWithExponentialBackoff returns early while it is set, so the response
     * listeners clear it before asking for a retry.
     */
    private boolean isLoadingGoods = false;

    /**
     * Guards recharge against launching a second purchase flow. It is set before a launch and
     * cleared at the start of each onPurchasesUpdated call and on the early returns of the
     * recharge methods.
     */
    private boolean isRecharging = false;

    /**
     * Set when continueConsume starts; cleared by consumeResponseListener or
     * acknowledgePurchaseResponseListener, or when the input JSON fails to parse.
     */
    private boolean isConsuming = false;

    /**
     * Set once launchBillingFlow returns OK; while it is true, onResume skips its purchase
     * refresh. onPurchasesUpdated clears it for every result except OK with a non-null list, which
     * returns before reaching the reset.
     */
    private boolean billingFlowInProcess = false;

    /**
     * Product ids for the SkuDetails path, kept so the no-argument querySkuDetailsAsync can
     * re-send the same request on retry. mSubsSkuList is built alongside it, but only mSkuList is
     * queried.
     */
    private List<String> mSkuList = null;
    private List<String> mSubsSkuList = null;

    /**
     * Details returned by the SkuDetails query, keyed by sku. rechargeV4 and rechargeSubs look
     * products up here, so a sku absent from the map is reported as a SkuDetailsNullException
     * failure instead of launching. The first entry stored for a sku is kept; later responses do
     * not replace it.
     */
    private Map<String, SkuDetails> mSkuDetailsLiveDataMap = new HashMap<>();

    /**
     * Queued consume requests, each a JSON string of the kind handed to continueConsume.
     * consumeAfterConnectSuccess replays the queue and then empties it.
     */
    private List<String> mConsumeList = null;

    // 正在充值的商品
    private String rechargingSku = "";

    /**
     * Number of immediate reconnect attempts onBillingServiceDisconnected makes before falling
     * back to the delayed backoff. startSetup resets it to 3.
     */
    private int retryTime = 3;

    // 月订阅
    private final String SKU_INFINITE_GAS_MONTHLY = "";

    /**
     * checkSubs treats a sku equal to either of these constants as a subscription, which routes it
     * to the subscription purchase and acknowledge paths.
     */
    private final String SKU_INFINITE_GAS_MONTHLY_TRY = "";

    /**
     * Both backoffs start at 1 000 ms and double per retry up to the 900 000 ms cap.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L; // 15 minutes
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1 * 1000L; // 1 second
    private static final long QUERY_SKU_DETAILS_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L; // 15 minutes
    private static final long QUERY_SKU_DETAILS_TIMER_START_MILLISECONDS = 1 * 1000L; // 1 second

    /**
     * Next delay for each backoff. reconnectMilliseconds returns to its start value on a
     * successful setup; querySkuDetailsMilliseconds returns to its start value on a successful
     * details query.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    private long querySkuDetailsMilliseconds = QUERY_SKU_DETAILS_TIMER_START_MILLISECONDS;

    /**
     * Keeps the supplied key and debug flag. No client is created here; onCreate or startSetup
     * does that.
     */
    public GoogleBillingComponent(String key, boolean isDebug) {
        base64EncodedPublicKey = key;
        this.isDebug = isDebug;
    }

    @Override
    public void init() {
        ActivityBase.getContext().attach(this);
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Every purchase result from launchBillingFlow arrives at purchasesUpdatedListener, wired
        // in at build time. enablePendingPurchases must be called before build, or the library
        // refuses to build the client.
        super.onCreate(activity, savedInstanceState);

        // Create a new BillingClient in onCreate().
        // Since the BillingClient can only be used once, we need to create a new instance
        // after ending the previous connection to the Google Play Store in onDestroy().
        mBillingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);

        // On each resume, re-queries owned purchases so they are reported again through
        // deliveryOnJs. This happens only after a supported setup and not while a billing flow is
        // marked in process.
        if (isSupported && !billingFlowInProcess) {
            LoggerUtil.i(TAG,"onResume refreshPurchasesAsync.");
            if (productDetailsSupported()) {
                refreshPurchasesAsyncV5();
            } else {
                refreshPurchasesAsync();
            }
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);

        // Very important to call endConnection before the BillingClient reference is removed
        if (mBillingClient.isReady()) {
            LoggerUtil.d(TAG,"BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            mBillingClient.endConnection();
        }
    }

    // setup
    public void startSetup() {
        // Handles three cases. An existing client that is not yet set up starts connecting unless
        // an attempt is already pending. An already set-up client just re-reports isSupported to
        // setupOnJs. With no client, one is built from ActivityBase.getContext() and connected
        // without touching isSetuping. The outcome arrives later in billingClientStateListener.
        Log.d(TAG,"startSetup");
        if (mBillingClient != null) {
            if (!isSetuped) {
                if (!isSetuping) {
                    Log.d(TAG, "startSetup 1");
                    isSetuping = true;
                    retryTime = 3;
                    if (!mBillingClient.isReady()) {
                        mBillingClient.startConnection(billingClientStateListener);
                    }
                }
            } else {
                Log.d(TAG, "startSetup 2");
                GoogleBillingJavaBridge.setupOnJs(String.valueOf(isSupported));
            }
        } else {
            Log.d(TAG, "startSetup 3");

            mBillingClient = BillingClient.newBuilder(ActivityBase.getContext())
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();

            retryTime = 3;
            if (!mBillingClient.isReady()) {
                mBillingClient.startConnection(billingClientStateListener);
            }
        }
    }

    /**
     * Receives the connection outcome of every startConnection call in this class, including the
     * delayed retries.
     */
    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            final int responseCode = billingResult.getResponseCode();
            final String debugMessage = billingResult.getDebugMessage();
            LoggerUtil.d(TAG,"onBillingSetupFinished: " + responseCode + " " + debugMessage);
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    // The billing client is ready. You can query purchases here.
                    // This doesn't mean that your app is set up for a specific feature.
                    reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                    Log.d(TAG, "Setup finished 2.");

                    // Marks setup complete and supported before reporting, so any later startSetup
                    // call only re-sends "true" to setupOnJs.
                    isSetuped = true;
                    isSetuping = false;

                    isSupported = true;
                    GoogleBillingJavaBridge.setupOnJs(String.valueOf(isSupported));
                break;
                default:
                    // Any non-OK setup code, such as BILLING_UNAVAILABLE, schedules another
                    // connection attempt with a growing delay. isSetuping stays true, so
                    // startSetup starts nothing new meanwhile.
                    retryBillingServiceConnectionWithExponentialBackoff();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Post-decrement: starting from 3, the checks see 3, 2 and 1, giving three immediate
            // reconnects. The fourth disconnect sees 0 and takes the branch below, leaving
            // retryTime at -1.
            if (retryTime --  > 0) {
                if (!mBillingClient.isReady()) {
                    //保证成功连接谷歌服务
                    mBillingClient.startConnection(billingClientStateListener);
                }
            } else {
                // With the immediate retries used up, the component reports itself set up but
                // unsupported, so onResume stops refreshing and startSetup reports "false". The
                // backoff keeps trying, and a later OK setup sets isSupported back to true.
                isSetuped = true;
                isSetuping = false;
                isSupported = false;

                retryBillingServiceConnectionWithExponentialBackoff();
            }
        }
    };

    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // The delayed attempt runs through ActivityBase's runOnUiThreadDelay and reuses the same
        // state listener, so each failed attempt schedules the next one.
        ActivityBase.getContext().runOnUiThreadDelay( new Runnable() {
            @Override
            public void run() {
                    mBillingClient.startConnection(billingClientStateListener);
            }
        }, reconnectMilliseconds);

        // Doubling happens after scheduling, so each attempt waits the old value: 1 s, 2 s, 4 s,
        // up to 512 s. The next doubling, 1 024 000 ms, is capped to 900 000 ms for every later
        // attempt until an OK setup resets it.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    public void loadingGoods(String skuData) {
        LoggerUtil.d(TAG, "loading goods:" + skuData);
        // Both steps need a ready client. The details query caches products for recharge and
        // reports prices to loadGoodsOnJs; the refresh re-reports already owned purchases through
        // deliveryOnJs.
        if (productDetailsSupported()) {
            querySkuDetailsAsyncV5(skuData, "", "");

            LoggerUtil.i(TAG,"loadingGoods refreshPurchasesAsync.");
            refreshPurchasesAsyncV5();
        } else {
            querySkuDetailsAsync(skuData);

            LoggerUtil.i(TAG,"loadingGoods refreshPurchasesAsync.");
            refreshPurchasesAsync();
        }
    }

    private void querySkuDetailsAsync(String skuData) {
        LoggerUtil.i(TAG,"loadingGoods refreshPurchasesAsync goods:" + skuData);
        // skuData is a comma-separated id list, so "coins_100,coins_500" becomes two ids. The list
        // returned by Arrays.asList has a fixed size.
        mSkuList = Arrays.asList(skuData.split(","));
        mSubsSkuList = new ArrayList<>();

        String skuAccount1 = "";
        mSubsSkuList.add(skuAccount1);
        String skuAccount2 = "";
        mSubsSkuList.add(skuAccount2);

        querySkuDetailsAsync();
    }

    private void querySkuDetailsAsync() {
        LoggerUtil.i(TAG,"loadingGoods refreshPurchasesAsync.");

        // Reads the lists set by the overload above, so retries through this overload reuse the
        // last requested ids. If the client is not ready, nothing is sent and isLoadingGoods keeps
        // its previous value.
        if (mBillingClient != null && mBillingClient.isReady()) {
            isLoadingGoods = true;
            LoggerUtil.i(TAG,"loadingGoods refreshPurchasesAsync 1.");
            if (!mSkuList.isEmpty()) {
                LoggerUtil.i(TAG,"loadingGoods refreshPurchasesAsync 2.");
                mBillingClient.querySkuDetailsAsync(
                        SkuDetailsParams.newBuilder()
                                .setType(BillingClient.SkuType.INAPP)
                                .setSkusList(mSkuList).build(),
                        skuDetailsResponseListener);
            }

            if (!mSubsSkuList.isEmpty()) {
                LoggerUtil.i(TAG,"loadingGoods refreshPurchasesAsync 3.");
            }
        }
    }

    private void retryQuerySkuDetailsWithExponentialBackoff() {
        LoggerUtil.i(TAG, "retryQuerySkuDetailsWithExponentialBackoff 1.");
        // Schedules nothing while a query is marked as loading. Both response listeners clear
        // isLoadingGoods before calling here, so a failed response does schedule a retry.
        if (isLoadingGoods) {
            return;
        }

        LoggerUtil.i(TAG, "retryQuerySkuDetailsWithExponentialBackoff 2.");

        ActivityBase.getContext().runOnUiThreadDelay( new Runnable() {
            @Override
            public void run() {
                // The path is chosen again when the timer fires, so a client that has gained
                // PRODUCT_DETAILS support retries through the V5 query using mProductList.
                if (productDetailsSupported()) {
                    querySkuDetailsAsyncV5();
                } else {
                    querySkuDetailsAsync();
                }
            }
        }, querySkuDetailsMilliseconds);
        // Same doubling as the reconnect backoff: 1 s, 2 s, 4 s and so on, capped at 15 minutes.
        // The OK branch of either details listener resets it, directly or through
        // setQuerySkuDetailsMilliseconds.
        querySkuDetailsMilliseconds = Math.min(querySkuDetailsMilliseconds * 2, QUERY_SKU_DETAILS_TIMER_MAX_TIME_MILLISECONDS);
    }

    public void setLoadingGoods(Boolean isLoading) {
        isLoadingGoods = isLoading;
    }

    /**
     * Resets the details-query backoff to its one-second start value.
     */
    public void setQuerySkuDetailsMilliseconds() {
        querySkuDetailsMilliseconds = QUERY_SKU_DETAILS_TIMER_START_MILLISECONDS;
    }

    public void setRechargingSku(String sku) {
        rechargingSku = sku;
    }

    public void setRecharging(Boolean queryRecharging) {
        isRecharging = queryRecharging;
    }

    public Boolean getRecharging() {
        return isRecharging;
    }

    /**
     * Turns a SkuDetails response into a JSON array for loadGoodsOnJs and caches the details for
     * rechargeV4 and rechargeSubs.
     */
    private final SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if (billingResult == null) {
                LoggerUtil.e(TAG,"onSkuDetailsResponse: null BillingResult");
                return;
            }

            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();

            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    LoggerUtil.d(TAG,"Query inventory was successful.");
                    isLoadingGoods = false;
                    querySkuDetailsMilliseconds = QUERY_SKU_DETAILS_TIMER_START_MILLISECONDS;

                    LoggerUtil.i(TAG,"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    // An OK response with no details clears the loading flag, but sends nothing to
                    // loadGoodsOnJs and schedules no retry.
                    if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                        Log.e(TAG,
                                "onSkuDetailsResponse: " +
                                        "Found null or empty SkuDetails. " +
                                        "Check to see if the SKUs you requested are " +
                                        "correctly published in the Google Play Console.");
                    } else {
                        JSONArray jsonArr = new JSONArray();

                        // Each entry becomes an object with sku, priceSymbol, price and symbol.
                        // For a 4.99 USD item, priceSymbol is the store's formatted price string,
                        // price is 4.99 (from 4 990 000 micros) and symbol comes from the currency
                        // code. A JSONException still adds the partly filled object.
                        for (SkuDetails skuDetails : skuDetailsList) {
                            if (skuDetails != null) {
                                JSONObject obj = new JSONObject();

                                try {
                                    obj.put("sku",skuDetails.getSku());
                                    obj.put("priceSymbol",skuDetails.getPrice());
                                    obj.put("price",getSkuDetailsPriceData(skuDetails));
                                    obj.put("symbol",getSkuDetailsSymbol(skuDetails));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                jsonArr.put(obj);

                                LoggerUtil.i(TAG,"onSkuDetailsResponse sku: "+ skuDetails.getSku());
                                // Only absent skus are stored, so details cached by an earlier
                                // load stay in use even if a later query returns newer prices.
                                if (!mSkuDetailsLiveDataMap.containsKey(skuDetails.getSku())) {
                                    mSkuDetailsLiveDataMap.put(skuDetails.getSku(), skuDetails);
                                }
                            }
                        }

                        LoggerUtil.i(TAG,"onSkuDetailsResponse skuDetailsJson: "+ jsonArr.toString());
                        GoogleBillingJavaBridge.loadGoodsOnJs(jsonArr.toString());

                        handlerSubs();
                    }
                    break;
                // Any non-OK code sends the literal "failed" to loadGoodsOnJs and then schedules a
                // retry of the same request.
                default:
                    LoggerUtil.e(TAG,"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    isLoadingGoods = false;
                    GoogleBillingJavaBridge.loadGoodsOnJs("failed");
                    retryQuerySkuDetailsWithExponentialBackoff();
            }
            LoggerUtil.d(TAG,"Initial inventory query finished; enabling main UI.");
        }
    };

    private double getSkuDetailsPriceData(SkuDetails skuDetails) {
        if (skuDetails.getPriceCurrencyCode() != null) {
            try {
                long priceAmountMicros = skuDetails.getPriceAmountMicros();

                // Micros are millionths of the currency unit. 4 990 000 becomes 4.99; 1 234 567
                // becomes 1.234567, which is formatted with two decimals to "1.23" and parsed back
                // to 1.23. An exception or a null currency code yields 0.
                DecimalFormat priceFormatter = new DecimalFormat("#.00");

                return Double.parseDouble(priceFormatter.format(priceAmountMicros/1000000.0));

            } catch (Exception e) {
                Log.e("SkuDetails", e.getMessage(), e);
            }
        }
        return 0;
    }

    private String getSkuDetailsSymbol(SkuDetails skuDetails) {
        String priceCurrencyCode = skuDetails.getPriceCurrencyCode();
        if (priceCurrencyCode != null) {
            try {
                // Currency.getInstance takes an ISO 4217 code such as "USD", and getSymbol returns
                // the symbol for the default locale. An unknown code throws, and the method then
                // returns an empty string.
                Currency currency = Currency.getInstance(priceCurrencyCode);
                return currency.getSymbol();
            } catch (Exception e) {
                Log.e("SkuDetails", e.getMessage(), e);
            }
        }
        return "";
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    private boolean subscriptionsSupported() {
        // The result is null when there is no ready client, so the method answers false before
        // setup completes instead of asking the library.
        BillingResult billingResult = mBillingClient != null && mBillingClient.isReady() ? mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) : null;
        return  billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public void dispose() {
        LoggerUtil.d(TAG,"dispose");

    }

    public boolean isSetuped() {
        return isSetuped;
    }

    public boolean isSupported() {
        return isSupported;
    }

    /**
     * Refresh the purchase API.
     */
    public void refreshPurchasesAsync() {
        // Starts two independent queries, one per product type. Each completes separately in
        // purchasesResponseListener, so in-app and subscription purchases are reported in two
        // batches, in whichever order they return.
        if (mBillingClient != null && mBillingClient.isReady()) {
            LoggerUtil.d(TAG,"Refreshing INAPP purchases started.");
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
            LoggerUtil.d(TAG,"Refreshing SUBS purchases started.");
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, purchasesResponseListener);

            LoggerUtil.d(TAG,"Refreshing purchases started.");
        }
    }


    /**
     * Handle a callback that purchases were queried from the Google Play Billing library.
     */
    private final PurchasesResponseListener purchasesResponseListener = (billingResult, purchases) -> {
        // Errors are only logged. On success, purchases are reported with isQueryPurchase true,
        // which sends them through deliveryOnJs rather than rechargeOnJs. The V4 or V5 processor
        // is chosen when the callback runs.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            LoggerUtil.e(TAG,"Problem getting purchases: " + billingResult.getDebugMessage());
        } else {
            LoggerUtil.i(TAG,"PurchasesResponseListener success.");
            if (productDetailsSupported()) {
                processPurchasesV5(purchases, true);
            } else {
                processPurchases(purchases, true);
            }
        }
    };

    /**
     * Reports each PURCHASED purchase as one JSON message per product it contains. Pending and
     * unspecified purchases are skipped, so they appear only once a later query or update sees
     * them as PURCHASED. A null list is logged and otherwise ignored.
     */
    private void processPurchases(List<Purchase> purchases, boolean isQueryPurchase) {
        if (purchases != null) {
            LoggerUtil.d(TAG,"processPurchases: " + purchases.size() + " purchase(s)," + "isQueryPurchase:" + isQueryPurchase);

            for (Purchase purchase: purchases) {
                int purchaseState = purchase.getPurchaseState();
                LoggerUtil.d(TAG,"purchaseState: " + purchaseState + ",PENDING: 2, PURCHASED:1, UNSPECIFIED_STATE: 0");

                if (purchaseState == Purchase.PurchaseState.PURCHASED) {

                    for (String sku:purchase.getSkus()) {
                        LoggerUtil.d(TAG,"sku: " + sku);

                        JSONObject jsonObj = new JSONObject();
                        try {
                            LoggerUtil.d(TAG,
                                    "Query inventory already own sku:" + sku
                                    + ",getObfuscatedAccountId:" + purchase.getAccountIdentifiers().getObfuscatedAccountId());
                            LoggerUtil.d(TAG,
                                    "Query inventory already own sku:" + sku
                                    + ",getObfuscatedProfileId:" + purchase.getAccountIdentifiers().getObfuscatedProfileId());
                            LoggerUtil.d(TAG,
                                    "Query inventory already own sku:" + sku
                                    + ",getDeveloperPayload:" + purchase.getDeveloperPayload());

                            jsonObj.put("sku", sku);
                            jsonObj.put("originalJson", purchase.getOriginalJson());
                            // The signature is URL-encoded as UTF-8 before being placed in the
                            // message, so Base64 characters such as '+' and '/' arrive as %2B and
                            // %2F.
                            jsonObj.put("signature", URLEncoder.encode(purchase.getSignature(),"UTF-8"));
                            // The profile identifier attached at launch (built by getPayloadData)
                            // is expanded back into a JSON string by changePayloadData.
                            jsonObj.put("payload", changePayloadData(purchase.getAccountIdentifiers().getObfuscatedProfileId()));
                            jsonObj.put("purchaseToken", purchase.getPurchaseToken());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        LoggerUtil.d(TAG,"jsonObj: " + jsonObj.toString());

                        // Purchases found by a query go to deliveryOnJs; purchases arriving
                        // through onPurchasesUpdated go to rechargeOnJs.
                        if (isQueryPurchase) {
                            GoogleBillingJavaBridge.deliveryOnJs(jsonObj.toString());
                        } else {
                            GoogleBillingJavaBridge.rechargeOnJs(jsonObj.toString());
                        }
                    }
                }
            }
        } else {
            LoggerUtil.d(TAG,"processPurchases: with no purchases");
        }
    }

    /**
     * Called by the Billing Library when new purchases are detected.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Cleared first, so any purchase result, including a cancel or an error, lets recharge
            // start again.
            isRecharging = false;
            int responseCode = billingResult.getResponseCode();
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    // An OK result with purchases returns here without clearing
                    // billingFlowInProcess. An OK result with a null list only logs and then
                    // clears the flag.
                    if (purchases != null) {
                        if (productDetailsSupported()) {
                            processPurchasesV5(purchases, false);
                        } else {
                            processPurchases(purchases, false);
                        }
                        return;
                    }
                    LoggerUtil.d(TAG,"Null Purchase List Returned from OK response!");
                    billingFlowInProcess = false;
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    LoggerUtil.i(TAG,"onPurchasesUpdated: User canceled the purchase");
                    // A cancellation sends the literal "canceled" to rechargeOnJs instead of a
                    // purchase JSON.
                    GoogleBillingJavaBridge.rechargeOnJs("canceled");

                    billingFlowInProcess = false;
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    LoggerUtil.i(TAG,"onPurchasesUpdated: The user already owns this item");

                    // The owned product is reported through the recharge path using whatever list
                    // the result carries. The processors handle a null list by only logging.
                    if (productDetailsSupported()) {
                        processPurchasesV5(purchases, false);
                    } else {
                        processPurchases(purchases, false);
                    }
                    billingFlowInProcess = false;
                    break;
                // There is no break here, so after the configuration log this case falls through
                // to default, and the caller also gets rechargeOnJsFailed with the message and
                // code.
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    LoggerUtil.e(TAG,"onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The SKU product ID must match and the APK you " +
                            "are using must be signed with release keys."
                    );

                default:
                    LoggerUtil.d(TAG,"BillingResult ["+ billingResult.getResponseCode()+"]: "+billingResult.getDebugMessage());
                    GoogleBillingJavaBridge.rechargeOnJsFailed(billingResult.getDebugMessage(), billingResult.getResponseCode());

                    billingFlowInProcess = false;
            }
        }
    };

    /**
     * Expects the JSON shape sent out by processPurchases and reads its sku and purchaseToken.
     * When the client is not ready, the request is only logged and dropped.
     */
    public void consume(String skuData) {

        if (mBillingClient != null && mBillingClient.isReady()) {
            continueConsume(skuData);
        } else {
            LoggerUtil.d(TAG,"consume not mBillingClient.isReady");
        }
    }

    private void consumeAfterConnectSuccess() {
        LoggerUtil.d(TAG,"consumeAfterConnectSuccess");
        if (mConsumeList != null && mConsumeList.size()>0) {
            LoggerUtil.d(TAG,"consumeAfterConnectSuccess before mConsumeList size:" + mConsumeList.size());

            for (String skuData:mConsumeList) {
                continueConsume(skuData);
            }
            LoggerUtil.d(TAG,"consumeAfterConnectSuccess mConsumeList clear.");
            // The list is cleared after the loop rather than inside it, because removing from a
            // list during a for-each loop over it throws ConcurrentModificationException.
            mConsumeList.clear();
            LoggerUtil.d(TAG,"consumeAfterConnectSuccess after mConsumeList size:" + mConsumeList.size());
        }
    }

    private void continueConsume(String skuData) {
        LoggerUtil.d(TAG,"continueConsume skuData:" + skuData);

        isConsuming = true;
        try {
            JSONObject jsonObj = new JSONObject(skuData);
            String sku = jsonObj.optString("sku");
            String token = jsonObj.optString("purchaseToken");
            // optString returns an empty string for an absent key, so a message without
            // purchaseToken stops here after logging.
            if (token == null || token.equals("")) {
                LoggerUtil.e(TAG,"Can't consume " + sku + ". No token.");
                return;
            }

            LoggerUtil.i(TAG,"consume sku:" + sku);
            // Subscriptions are acknowledged, which keeps them owned; other products are consumed,
            // which lets the same product be bought again. Each path reports through its own
            // listener.
            if(checkSubs(sku)) {
                LoggerUtil.i(TAG,"acknowledgePurchase consume sku:" + sku);

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(token)
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            } else {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(token)
                                .build();
                mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
            }
        } catch (JSONException e) {
            isConsuming = false;
            e.printStackTrace();
        }
    }

    private final ConsumeResponseListener consumeResponseListener =  new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken) {
            // Clears the in-flight flag for any result. Only an OK result is reported, passing the
            // consumed purchase token to consumeOnJs.
            isConsuming = false;

            final int responseCode = result.getResponseCode();
            final String debugMessage = result.getDebugMessage();
            LoggerUtil.d(TAG,"consumeResponseListener: " + responseCode + " " + debugMessage);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                LoggerUtil.d(TAG,"Consumption successful. Delivering entitlement.");
                GoogleBillingJavaBridge.consumeOnJs(purchaseToken);

            } else {
                LoggerUtil.e(TAG,"Error while consuming: " + result.getDebugMessage());
            }
            LoggerUtil.d(TAG,"End consumption flow.");
        }
    };

    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult result) {
            isConsuming = false;
            final int responseCode = result.getResponseCode();
            final String debugMessage = result.getDebugMessage();
            LoggerUtil.d(TAG,"acknowledgePurchase: " + responseCode + " " + debugMessage);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                LoggerUtil.d(TAG,"acknowledgePurchase Consumption successful. Delivering entitlement.");
                // The acknowledge callback carries no purchase token, so consumeOnJs receives an
                // empty string here.
                GoogleBillingJavaBridge.consumeOnJs("");
            } else {
                LoggerUtil.e(TAG,"acknowledgePurchase Error while consuming: " + result.getDebugMessage());
            }
            LoggerUtil.d(TAG,"acknowledgePurchase End consumption flow.");
        }
    };

    /**
     * Does nothing beyond the log unless the client is ready and no recharge is in progress, so a
     * repeated request during a purchase is ignored.
     */
    public void recharge(String skuData) {
        LoggerUtil.d(TAG,"recharge isRecharging:" + isRecharging);

        if (mBillingClient != null && mBillingClient.isReady() && !isRecharging) {
            if (productDetailsSupported()) {
                rechargeV5(skuData);
            } else {
                rechargeV4(skuData);
            }
        }
    }

    private void rechargeV4(String skuData) {
        try {
            LoggerUtil.d(TAG, "recharge skuData:" + skuData);
            JSONObject jsonObj = new JSONObject(skuData);
            String sku = jsonObj.optString("sku");
            // skuData is JSON with at least a sku. Other keys, such as uid, toUid, type, placeType
            // and slotName, feed the two payload builders.
            rechargingSku = sku;
            LoggerUtil.d(TAG,"recharge rechargingSku 1 :" + isRecharging);
            String srvPayload = getServerPayloadData(jsonObj, sku);
            String payload = getPayloadData(jsonObj, sku);

            // Set before the checks below. Each early return clears it again, while a launched
            // flow leaves it set until onPurchasesUpdated.
            isRecharging = true;
            if (checkSubs(sku)) {
                if (!subscriptionsSupported()) {
                    isRecharging = false;
                    complain("Subscriptions not supported on your device yet. Sorry!");
                    return;
                }
                rechargeSubs(sku, payload, srvPayload);
            } else {
                // In-app purchases need details cached by the last loadingGoods call. Without
                // them, the caller receives rechargeOnJsFailed with code -2.
                SkuDetails skuDetails = mSkuDetailsLiveDataMap.get(sku);
                if (skuDetails == null) {
                    isRecharging = false;
                    GoogleBillingJavaBridge.rechargeOnJsFailed("Inapp_SkuDetailsNullException_" + sku,-2);
                    LoggerUtil.e(TAG,"SkuDetails not found for: " + sku);
                    return;
                }
                LoggerUtil.d(TAG, "recharge skuDetails sku:" + skuDetails.getSku() + ",sku:" + sku);

                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetails);
                builder.setObfuscatedAccountId(srvPayload);
                builder.setObfuscatedProfileId(payload);
                // The server payload and the short payload travel as the account and profile
                // identifiers, and come back on the Purchase through getAccountIdentifiers in
                // processPurchases. A non-OK launch is only logged.
                BillingResult result = mBillingClient.launchBillingFlow(ActivityBase.getContext(), builder.build());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingFlowInProcess = true;

                    Log.e(TAG,"Billing Success.");
                } else {
                    Log.e(TAG,"Billing failed: + " + result.getDebugMessage());
                }
            }
            Log.d(TAG,"recharge rechargingSku 2 :" + isRecharging);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the whole request JSON as the account identifier when it is short. For example,
     * {"sku":"a","uid":"7"} is 21 characters and is returned unchanged.
     */
    private String getServerPayloadData(JSONObject jsonObj, String sku) throws JSONException {
        String srvPayload = jsonObj.toString();
        LoggerUtil.d(TAG,"getServerPayloadData sku:" + sku + ",payload:" + srvPayload+ ",length:" + srvPayload.length());

        // Play Billing accepts at most 64 characters for these identifiers. A longer request is
        // cut down to a new object holding only uid and toUid.
        if (srvPayload.length() > 64) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", jsonObj.optString("uid"));
            jsonObject.put("toUid", jsonObj.optString("toUid"));

            srvPayload = jsonObject.toString();

            LoggerUtil.d(TAG,"2 getServerPayloadData sku:" + sku + ",payload:" + srvPayload+ ",length:" + srvPayload.length());
        }
        return srvPayload;
    }

    private String getPayloadData(JSONObject jsonObj, String sku) throws JSONException {
        String payload = jsonObj.toString();
        LoggerUtil.d(TAG,"getPayloadData sku:" + sku + ",payload:" + payload + ",length:" + payload.length());

        // Builds the comma-joined "type,placeType,toUid,slotName" form for the profile identifier.
        // For example, type "gift", placeType "3", toUid "88" and slotName "shop" give
        // "gift,3,88,shop", which is 14 characters.
        payload = "";
        payload += jsonObj.optString("type") + ",";
        payload += jsonObj.optString("placeType") + ",";
        payload += jsonObj.optString("toUid") + ",";
        payload += jsonObj.optString("slotName");

        LoggerUtil.d(TAG,"2 getPayloadData sku:" + sku + ",payload:" + payload+ ",length:" + payload.length());
        // Over 64 characters, the payload drops to "placeType,slotName"; if that is still too
        // long, it drops to placeType alone. changePayloadData tells these forms apart by how many
        // comma-separated parts they have.
        if (payload.length() > 64) {
            payload = "";
            payload += jsonObj.optString("placeType") + ",";
            payload += jsonObj.optString("slotName");

            LoggerUtil.d(TAG,"3 getPayloadData sku:" + sku + ",payload:" + payload + ",length:" + payload.length());

            if (payload.length() > 64) {
                payload = "";
                payload += jsonObj.optString("placeType");
                LoggerUtil.d(TAG, "4 getPayloadData sku:" + sku + ",payload:" + payload + ",length:" + payload.length());
            }
        }
        return payload;
    }

    /**
     * Reverses getPayloadData using the part count. Four parts fill all four keys, two parts are
     * placeType and slotName, one part is placeType, and any other count gives placeType 1 with
     * empty strings. "gift,3,88,shop" becomes
     * {"type":"gift","placeType":"3","toUid":"88","slotName":"shop"}.
     */
    private String changePayloadData(String payload) {
        LoggerUtil.d(TAG,"changePayloadData payload:" + payload + ",length:" + payload.length());
        JSONObject jsonObj = new JSONObject();
        // Starts as "{}", so a JSONException below still returns valid JSON.
        String payloadJson = jsonObj.toString();

        LoggerUtil.d(TAG,"changePayloadData before json:" + payloadJson);

        try {
            String[] strArr = payload.split(",");
            int strArrLen = strArr.length;

            LoggerUtil.d(TAG, "changePayloadData strArrLen:" + strArrLen);

            switch (strArrLen) {
                case 1:
                    jsonObj.put("type", "");
                    jsonObj.put("placeType", strArr[0]);
                    jsonObj.put("toUid", "");
                    jsonObj.put("slotName", "");
                    break;
                case 2:
                    jsonObj.put("type", "");
                    jsonObj.put("placeType", strArr[0]);
                    jsonObj.put("toUid", "");
                    jsonObj.put("slotName", strArr[1]);
                    break;
                case 4:
                    jsonObj.put("type", strArr[0]);
                    jsonObj.put("placeType", strArr[1]);
                    jsonObj.put("toUid", strArr[2]);
                    jsonObj.put("slotName", strArr[3]);
                    break;
                default:
                    jsonObj.put("type", "");
                    jsonObj.put("placeType", 1);
                    jsonObj.put("toUid", "");
                    jsonObj.put("slotName", "");
            }
            payloadJson = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LoggerUtil.d(TAG,"changePayloadData after json:" + payloadJson);
        return payloadJson;
    }

    /**
     * Logs the message, then shows it through alert as a modal dialog on ActivityBase.getContext()
     * whose single OK button only dismisses it.
     */
    void complain(String message) {
        LoggerUtil.e(TAG,"**** GoolgePay Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(ActivityBase.getContext());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        LoggerUtil.d(TAG,"Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Subscription counterpart of rechargeV4. After the cached-details check, which fails with
     * code -1, it first asks which subscriptions are already owned, because the launch parameters
     * depend on the answer.
     */
    void rechargeSubs(String sku, String payload, String srvPayload) {
        // Launch the subscription purchase flow

        SkuDetails skuDetails = mSkuDetailsLiveDataMap.get(sku);
        if (skuDetails == null) {
            isRecharging = false;
            GoogleBillingJavaBridge.rechargeOnJsFailed("Subs_SkuDetailsNullException_" + sku,-1);
            LoggerUtil.e(TAG,"SkuDetails not found for: " + sku);
            return;
        }

        // Keeps each owned subscription whose product list contains the requested sku, once. A
        // failed query leaves the list empty, so the launch below becomes a fresh purchase.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                List<Purchase> purchases = new LinkedList<>();
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    LoggerUtil.e(TAG,"Problem getting purchases: " + billingResult.getDebugMessage());
                } else if (purchaseList != null ) {
                    for (Purchase purchase : purchaseList) {
                        List<String> skuList = purchase.getSkus();
                        for (String subsSku : skuList) {
                            if (subsSku.equals(sku) && !purchases.contains(purchase)) {
                                purchases.add(purchase);
                            }
                        }
                    }
                }

                BillingFlowParams.Builder billFlowParamBuilder = BillingFlowParams.newBuilder();
                billFlowParamBuilder.setSkuDetails(skuDetails);
                billFlowParamBuilder.setObfuscatedAccountId(srvPayload);
                billFlowParamBuilder.setObfuscatedProfileId(payload);
                // With one matching owned subscription, its token is set as the old purchase and
                // the case falls through into the launch below as an update. With none, a plain
                // purchase launches. With two or more, nothing launches and isRecharging stays
                // set.
                switch (purchases.size()) {
                    case 1:
                        billFlowParamBuilder.setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(purchases.get(0).getPurchaseToken())
                                        .build());
                        LoggerUtil.e(TAG,"Billing Upgrade flow.");
                    case 0:

                        BillingResult result = mBillingClient.launchBillingFlow(ActivityBase.getContext(), billFlowParamBuilder.build());
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            billingFlowInProcess = true;

                            LoggerUtil.d(TAG,"Billing Sub success sku:" + sku);
                        } else {
                            LoggerUtil.e(TAG,"Billing failed: + " + result.getDebugMessage());
                        }
                        break;
                    default:
                        LoggerUtil.e(TAG,purchases.size() + " subscriptions subscribed to. Upgrade not possible.");
                }
            }
        });
    }

    void afterRechargeSubs(Purchase purchase) {
    }

    void handlerSubs() {

    }

    /**
     * True only when sku equals one of the two subscription constants. Every other sku takes the
     * consume path in continueConsume and the in-app path in recharge.
     */
    boolean checkSubs(String sku) {
        boolean isSubsResult = false;
        if (SKU_INFINITE_GAS_MONTHLY_TRY.equals(sku)) {
            isSubsResult = true;

        } else if (SKU_INFINITE_GAS_MONTHLY.equals(sku)) {
            isSubsResult = true;
        }
        return isSubsResult;
    }

    /**
     * Same conversion as getSkuDetailsPriceData, but read from the one-time purchase offer; for
     * example, 990 000 micros gives 0.99.
     */
    private double getProductDetailsPriceData(ProductDetails productDetails){
        if (productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() != null) {
            try {
                long priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                DecimalFormat priceFormatter = new DecimalFormat("#.00");
                return Double.parseDouble(priceFormatter.format(priceAmountMicros / 1000000.0));
            } catch (Exception e) {
                Log.e("ProductDetails", e.getMessage(), e);
            }
        }
        return 0;
    }

    //获取credit通货符号
    private String getProductDetailsSymbol(ProductDetails productDetails) {
        String priceCurrencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        if (priceCurrencyCode != null) {
            try {
                Currency currency = Currency.getInstance(priceCurrencyCode);
                return currency.getSymbol();
            } catch (Exception e) {
                Log.e("ProductDetails", e.getMessage(), e);
            }
        }
        return "";
    }

    private String getProductDetailsPriceSymbol(ProductDetails productDetails){
        return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }

    /**
     * Decides between the V5 ProductDetails methods and the SkuDetails ones. With no ready client
     * it returns false, so anything called before setup takes the SkuDetails branch.
     */
    private boolean productDetailsSupported(){
        BillingResult billingResult = mBillingClient != null && mBillingClient.isReady()
                ? mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS) : null;

        return billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * V5 counterparts of mSkuList, mSubsSkuList and mSkuDetailsLiveDataMap. querySkuDetailsAsyncV5
     * rebuilds the lists on each load, and the map keeps the first details seen for each product
     * id.
     */
    private List<QueryProductDetailsParams.Product> mProductList = null;
    private List<QueryProductDetailsParams.Product> mSubsProductList = null;
    private final Map<String, ProductDetails> mProductDetailsLiveDataMap = new HashMap<>();

    /**
     * Builds one INAPP Product per comma-separated id and one SUBS Product per subscription
     * argument, then sends only the in-app list. The subscription list is stored but is not part
     * of the request.
     */
    private void querySkuDetailsAsyncV5(String goodsAllData, String subsSku1, String subsSku2){
        LoggerUtil.i(TAG, "querySkuDetailsAsyncV5 goods:" + goodsAllData);
        List<String> goodsIdList = Arrays.asList(goodsAllData.split(","));
        List<String> subsSkuList = new ArrayList<>();
        subsSkuList.add(subsSku1);
        subsSkuList.add(subsSku2);

        mProductList = new ArrayList<>();
        for (int i = 0; i < goodsIdList.size(); i++){
            mProductList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(goodsIdList.get(i))
                    .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        mSubsProductList = new ArrayList<>();
        for (int i = 0; i < subsSkuList.size(); i++){
            mSubsProductList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(subsSkuList.get(i))
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        }
        querySkuDetailsAsyncV5();
    }

    /**
     * Reuses the stored lists, which is what the backoff retry relies on, so the overload above
     * must have run first.
     */
    private void querySkuDetailsAsyncV5() {
        LoggerUtil.i(TAG,"querySkuDetailsAsyncV5");
        if (mBillingClient != null && mBillingClient.isReady()) {
            setLoadingGoods(true);
            LoggerUtil.i(TAG,"loadingGoods refreshPurchasesAsync 1.");
            if (!mProductList.isEmpty()) {
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(mProductList)
                                .build();
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,productDetailsResponseListener);
            }
        }
    }

    /**
     * Reports the same way as skuDetailsResponseListener: one JSON entry per product to
     * loadGoodsOnJs, the first details cached per id, "failed" plus a retry on errors, and no
     * report for an OK but empty list. Here priceSymbol is the one-time offer's formatted price.
     */
    private final ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
            if (billingResult == null) {
                LoggerUtil.e(TAG,"onSkuDetailsResponse: null BillingResult");
            } else {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        LoggerUtil.d(TAG,"Query inventory was successful.");
                        setLoadingGoods(false);
                        setQuerySkuDetailsMilliseconds();
                        LoggerUtil.i(TAG,"onProductDetailsResponse: " + responseCode + " " + debugMessage);
                        if (productDetailsList == null || productDetailsList.isEmpty()) {
                            Log.e(TAG,
                                    "onProductDetailsResponse: " +
                                            "Found null or empty SkuDetails. " +
                                            "Check to see if the SKUs you requested are " +
                                            "correctly published in the Google Play Console.");
                        } else {
                            JSONArray jsonArr = new JSONArray();

                            for (ProductDetails productDetails : productDetailsList) {
                                if (productDetails != null) {
                                    JSONObject obj = new JSONObject();

                                    try {
                                        obj.put("sku",productDetails.getProductId());
                                        obj.put("priceSymbol",getProductDetailsPriceSymbol(productDetails));
                                        obj.put("price",getProductDetailsPriceData(productDetails));
                                        obj.put("symbol",getProductDetailsSymbol(productDetails));

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    jsonArr.put(obj);
                                    LoggerUtil.i(TAG,"onProductDetailsResponse sku: "+ productDetails.getProductId());
                                    if (!mProductDetailsLiveDataMap.containsKey(productDetails.getProductId())) {
                                        mProductDetailsLiveDataMap.put(productDetails.getProductId(), productDetails);
                                    }
                                }
                            }

                            LoggerUtil.i(TAG,"onProductDetailsResponse skuDetailsJson: "+ jsonArr);
                            GoogleBillingJavaBridge.loadGoodsOnJs(jsonArr.toString());
                            handlerSubs();
                        }
                        break;
                    default:
                        LoggerUtil.e(TAG,"onProductDetailsResponse: " + responseCode + " " + debugMessage);
                        setLoadingGoods(false);
                        GoogleBillingJavaBridge.loadGoodsOnJs("failed");
                        retryQuerySkuDetailsWithExponentialBackoff();
                }
                LoggerUtil.d(TAG,"Initial inventory query finished; enabling main UI.");
            }
        }
    };

    /**
     * Builds QueryPurchasesParams for each product type and shares purchasesResponseListener with
     * the older refresh, so results go through the same processing.
     */
    private void refreshPurchasesAsyncV5(){
        if (mBillingClient != null && mBillingClient.isReady()) {
            LoggerUtil.d(TAG,"refreshPurchasesAsyncV5 Refreshing INAPP purchases started.");
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build(), purchasesResponseListener);

            LoggerUtil.d(TAG,"refreshPurchasesAsyncV5 Refreshing SUBS purchases started.");
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build(), purchasesResponseListener);
            LoggerUtil.d(TAG,"Refreshing purchases started.");
        }
    }

    /**
     * Mirrors processPurchases but reads product ids through getProducts. Messages carry the same
     * keys, so deliveryOnJs and rechargeOnJs see one format from either path.
     */
    private void processPurchasesV5(List<Purchase> purchases, boolean isQueryPurchase){
        if (purchases != null) {
            LoggerUtil.d(TAG,"processPurchasesV5 processPurchases: " + purchases.size() + " purchase(s)," + "isQueryPurchase:" + isQueryPurchase);
            for (Purchase purchase: purchases) {
                int purchaseState = purchase.getPurchaseState();
                LoggerUtil.d(TAG,"processPurchasesV5 purchaseState: " + purchaseState + ",PENDING: 2, PURCHASED:1, UNSPECIFIED_STATE: 0");
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    for (String sku:purchase.getProducts()) {
                        LoggerUtil.d(TAG,"processPurchasesV5 sku: " + sku);
                        JSONObject jsonObj = new JSONObject();
                        try {
                            LoggerUtil.d(TAG,
                                    "Query inventory already own sku:" + sku
                                            + ",getObfuscatedAccountId:" + purchase.getAccountIdentifiers().getObfuscatedAccountId());
                            LoggerUtil.d(TAG,
                                    "Query inventory already own sku:" + sku
                                            + ",getObfuscatedProfileId:" + purchase.getAccountIdentifiers().getObfuscatedProfileId());
                            LoggerUtil.d(TAG,
                                    "Query inventory already own sku:" + sku
                                            + ",getDeveloperPayload:" + purchase.getDeveloperPayload());
                            jsonObj.put("sku", sku);
                            jsonObj.put("originalJson", purchase.getOriginalJson());
                            jsonObj.put("signature", URLEncoder.encode(purchase.getSignature(),"UTF-8"));
                            jsonObj.put("payload", changePayloadData(purchase.getAccountIdentifiers().getObfuscatedProfileId()));
                            jsonObj.put("purchaseToken", purchase.getPurchaseToken());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        LoggerUtil.d(TAG,"jsonObj: " + jsonObj.toString());

                        if (isQueryPurchase) {
                            GoogleBillingJavaBridge.deliveryOnJs(jsonObj.toString());
                        } else {
                            GoogleBillingJavaBridge.rechargeOnJs(jsonObj.toString());
                        }
                    }
                }
            }
        } else {
            LoggerUtil.d(TAG,"processPurchases: with no purchases");
        }
    }

    /**
     * Same flow as rechargeV4, run through the setters. The cached ProductDetails are wrapped in a
     * single-entry ProductDetailsParams list, both payloads are attached, and billingFlowInProcess
     * is set only on an OK launch.
     */
    void rechargeV5(String skuData){
        try {
            LoggerUtil.d(TAG, "processPurchasesV5 recharge skuData:" + skuData);
            JSONObject jsonObj = new JSONObject(skuData);
            String sku = jsonObj.optString("sku");
            setRechargingSku(sku);
            String srvPayload = getServerPayloadData(jsonObj, sku);
            String payload = getPayloadData(jsonObj, sku);
            setRecharging(true);
            if (checkSubs(sku)) {
                if (!subscriptionsSupported()) {
                    setRecharging(false);
                    complain("Subscriptions not supported on your device yet. Sorry!");
                    return;
                }
                rechargeSubsV5(sku, payload, srvPayload);
            } else {
                ProductDetails productDetails = mProductDetailsLiveDataMap.get(sku);
                if (productDetails == null) {
                    setRecharging(false);
                    GoogleBillingJavaBridge.rechargeOnJsFailed("Inapp_SkuDetailsNullException_" + sku,-2);
                    LoggerUtil.e(TAG,"processPurchasesV5 SkuDetails not found for: " + sku);
                    return;
                }
                LoggerUtil.d(TAG, "processPurchasesV5 recharge skuDetails sku:" + productDetails.getProductId() + ",sku:" + sku);

                List<BillingFlowParams.ProductDetailsParams> productDetailsList = new ArrayList<>();
                productDetailsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
                BillingFlowParams.Builder billFlowParamBuilder = BillingFlowParams.newBuilder();
                billFlowParamBuilder.setProductDetailsParamsList(productDetailsList);
                billFlowParamBuilder.setObfuscatedAccountId(srvPayload);
                billFlowParamBuilder.setObfuscatedProfileId(payload);
                BillingResult result = mBillingClient.launchBillingFlow(ActivityBase.getContext(), billFlowParamBuilder.build());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    setBillingFlowInProcess(true);
                    Log.e(TAG,"Billing Success.");
                } else {
                    Log.e(TAG,"Billing failed: + " + result.getDebugMessage());
                }
            }
            Log.d(TAG,"recharge rechargingSku 2 :" + getRecharging());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same owned-subscription check and update switch with fall-through as rechargeSubs, built
     * with ProductDetailsParams and getProducts.
     */
    void rechargeSubsV5(String sku, String payload, String srvPayload){
        // Launch the subscription purchase flow
        ProductDetails productDetails = mProductDetailsLiveDataMap.get(sku);
        if (productDetails == null) {
            setRecharging(false);
            GoogleBillingJavaBridge.rechargeOnJsFailed("Subs_SkuDetailsNullException_" + sku,-1);
            LoggerUtil.e(TAG,"rechargeSubsV5 SkuDetails not found for: " + sku);
            return;
        }

        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                List<Purchase> purchases = new LinkedList<>();
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    LoggerUtil.e(TAG,"Problem getting purchases: " + billingResult.getDebugMessage());
                } else if (purchaseList != null ) {
                    for (Purchase purchase : purchaseList) {
                        List<String> skuList = purchase.getProducts();
                        for (String subsSku : skuList) {
                            if (subsSku.equals(sku) && !purchases.contains(purchase)) {
                                purchases.add(purchase);
                            }
                        }
                    }
                }

                List<BillingFlowParams.ProductDetailsParams> productDetailsList = new ArrayList<>();
                productDetailsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());

                BillingFlowParams.Builder billFlowParamBuilder = BillingFlowParams.newBuilder();
                billFlowParamBuilder.setProductDetailsParamsList(productDetailsList);
                billFlowParamBuilder.setObfuscatedAccountId(srvPayload);
                billFlowParamBuilder.setObfuscatedProfileId(payload);
                switch (purchases.size()) {
                    case 1:
                        billFlowParamBuilder.setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(purchases.get(0).getPurchaseToken())
                                        .build());
                        LoggerUtil.e(TAG,"Billing Upgrade flow.");
                    case 0:
                        BillingResult result = mBillingClient.launchBillingFlow(ActivityBase.getContext(), billFlowParamBuilder.build());
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            setBillingFlowInProcess(true);

                            LoggerUtil.d(TAG,"Billing Sub success sku:" + sku);
                        } else {
                            LoggerUtil.e(TAG,"Billing failed: + " + result.getDebugMessage());
                        }
                        break;
                    default:
                        LoggerUtil.e(TAG,purchases.size() + " subscriptions subscribed to. Upgrade not possible.");
                }
            }
        });
    }

    /**
     * The V5 launch paths call this to set the flag. Because it is public, code outside this class
     * can also clear the flag after an OK purchase update has left it set.
     */
    public void setBillingFlowInProcess(Boolean isInProcess) {
        billingFlowInProcess = isInProcess;
    }

}
