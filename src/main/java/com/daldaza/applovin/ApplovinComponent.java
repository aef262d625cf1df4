/*
 * Wraps AppLovin MAX rewarded video and interstitial ads and reports outcomes to
 * ApplovinJavaBridge. onCreate starts the SDK asynchronously and builds both ad objects and their
 * listeners. Ads load only after initSDK has run and the SDK is ready, and an early initSDK call
 * is replayed from the init callback. Show and readiness calls store adPositionId, and the
 * listener callbacks report show, close and reward results with that stored id. Loads of each ad
 * type are throttled to one per 30 seconds. getIdfa reads the advertising ID on a background task
 * and passes a summary string to the bridge.
 */
package com.daldaza.applovin;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.daldaza.common.ActivityBase;
import com.daldaza.common.Component;
import com.daldaza.common.LoggerUtil;
import com.daldaza.common.functions.SendEMail;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ApplovinComponent extends Component {
    private static final String TAG = ApplovinComponent.class.getSimpleName();
    // 视频id
    private static final String VIDEO_UNIT_ID = "YOUR_VIDEO_AD_UNIT_ID";
    // 图片id
    private static final String PICTURE_UNIT_ID = "YOUR_PICTURE_AD_UNIT_ID";

    private static final String SDK_KEY = "YOUR_APPLOVIN_SDK_KEY";
    /**
     * Set only by initSDK once the SDK has loaded; until then every readiness check reports not
     * ready and nothing loads.
     */
    private boolean isInit;
    /**
     * Set from the SDK init callback, which may arrive on a later call than onCreate.
     */
    private boolean isSDKLoaded;
    /**
     * Remembers that initSDK was asked for before the SDK finished starting, so the init callback
     * can run it then.
     */
    private boolean isInitBeforeSDKLoaded = false;

    private MaxRewardedAd rewardedAd;
    private MaxRewardedAdListener rewardedVideoListener;

    private MaxInterstitialAd interstitialAd;
    private MaxAdListener interstitialAdListener;
    /**
     * Time of the last interstitial load request in milliseconds; starting at 0 lets the first
     * fetch always pass the 30-second throttle.
     */
    private long timeStampPic = 0l;
    private long timeStampVideo = 0l;
    /**
     * Reset to 0 on a successful load and incremented on each load failure.
     */
    private int retryAttemptPic = 0;
    private int retryAttemptVideo = 0;
    /**
     * One field shared by both ad types: a later show or readiness call overwrites it before an
     * earlier ad's callbacks fire, and those callbacks then report the newer id.
     */
    private String adPositionId = "0";
    private String ilrdRawData;
    /**
     * Static, so it is shared by all instances and reachable from the static AdvertisingIdTask.
     */
    private static String idfaData;

    public ApplovinComponent() {
        isInit = false;
    }

    @Override
    public void init() {
        ActivityBase.getContext().attach(this);
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(SDK_KEY)
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .build();
        // The listener may run after onCreate returns; setupCallbacks below does not wait for it,
        // so the ad objects exist before the SDK is ready, but nothing loads until initSDK
        // succeeds.
        AppLovinSdk.getInstance(activity).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                LoggerUtil.d(TAG, "SDK initialized.");
                isSDKLoaded = true;
                if (isInitBeforeSDKLoaded) {
                    // Replays the early initSDK call; by now isSDKLoaded is true, so this pass
                    // sets isInit and loads.
                    initSDK();
                }
            }
        });
        setupCallbacks();
    }

    void initSDK() {
        // Both a repeated call and a call made before the SDK is ready return here; only the
        // second sets the deferral flag.
        if (isInit || !isSDKLoaded) {
            if (!isSDKLoaded) {
                LoggerUtil.d(TAG, "SDK initBeforeSDKLoaded.");
                isInitBeforeSDKLoaded = true;
            }

            return;
        }

        isInit = true;
        // Starts the first load of both ad types; without it the ads only load after a readiness
        // check or a close.
        retryFetch();
    }

    void gdprSDK(String accepted) {
        // Only the exact string "1" counts as consent; null or any other value means no consent.
        boolean isAccepted = "1".equals(accepted);
        Log.d(TAG, "gdprSDK accepted:" + accepted);
        // Calls made before the SDK finishes starting are ignored and are not replayed later.
        if (isSDKLoaded) {
            AppLovinSdkConfiguration appLovinSdkConfiguration = AppLovinSdk.getInstance(ActivityBase.getContext()).getConfiguration();
            // Every dialog state sets consent the same way; where GDPR applies the SDK needs it.
            if (appLovinSdkConfiguration.getConsentDialogState() != AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
                if (appLovinSdkConfiguration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY) {
                    // No need to show consent dialog
                    LoggerUtil.d(TAG, "gdpr shouldShowConsentDialog not show.");
                    if (isAccepted) {
                        AppLovinPrivacySettings.setHasUserConsent(true, ActivityBase.getContext());
                    } else {
                        AppLovinPrivacySettings.setHasUserConsent(false, ActivityBase.getContext());
                    }
                } else {
                    // Consent dialog state is unknown.
                    if (isAccepted) {
                        AppLovinPrivacySettings.setHasUserConsent(true, ActivityBase.getContext());
                    } else {
                        AppLovinPrivacySettings.setHasUserConsent(false, ActivityBase.getContext());
                    }
                }
            } else {
                AppLovinPrivacySettings.setHasUserConsent(isAccepted, ActivityBase.getContext());
            }
        }
    }

    void show(String adPositionId) {
        this.adPositionId = adPositionId;
        Log.d(TAG, "show adPositionId:" + adPositionId);
        // isReady also requests a video load when none is ready, so a failed show still prepares a
        // later one.
        if (isReady()) {
            Log.d(TAG, "show isReady.");
            LoggerUtil.d(TAG, "show adPositionId:" + adPositionId);
            if (TextUtils.isEmpty(adPositionId)) {
                rewardedAd.showAd();
            } else {
                rewardedAd.showAd();
            }
        } else {
            Log.d(TAG, "show not ready.");
            // With no ready ad the failure goes straight back to the bridge, and no show callback
            // follows.
            ApplovinJavaBridge.onShowJsByAdPositionId("show", "failed", adPositionId);
        }
    }

    void isVideoReady(String adPositionId) {
        // Polling this also triggers throttled loads through isReady.
        ApplovinJavaBridge.onShowJsByAdPositionId("isReady", isReady() ? "success" : "failed", adPositionId);
    }

    void showPicture(String adPositionId) {
        this.adPositionId = adPositionId;
        Log.d(TAG, "showPicture adPositionId:" + adPositionId);
        // The id argument is passed on, but readiness depends only on the interstitial object's
        // own state.
        if (isInterstitialReady(adPositionId)) {
            Log.d(TAG, "showPicture isReady.");
            interstitialAd.showAd();
        } else {
            Log.d(TAG, "showPicture not ready.");
            ApplovinJavaBridge.onShowJsByAdPositionId("showPicture", "failed", adPositionId);
        }
    }

    void isPictureReady(String adPositionId) {
        ApplovinJavaBridge.onShowJsByAdPositionId("isPictureReady", isInterstitialReady(adPositionId) ? "success" : "failed", adPositionId);
    }

    void onILRD(String data) {
        LoggerUtil.d(TAG, "onILRD:" + data);
        // Stored for later use; only the log line reads it here.
        ilrdRawData = data;
    }

    void getIdfa() {
        // Cleared before the background task starts; the result is delivered through
        // onPostExecute, not read from this field.
        idfaData = "";
        new AdvertisingIdTask(ActivityBase.getContext()).execute();
    }

    void setUserId(String id) {
        AppLovinSdk.getInstance(ActivityBase.getContext()).getSettings().setUserIdentifier(id);
    }

    protected void setupCallbacks() {
        initReward();
        initPic();
    }

    private void initReward() {
        // The null check makes setup run once, so repeated onCreate calls reuse the existing ad
        // and listener.
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(VIDEO_UNIT_ID, ActivityBase.getContext());
            rewardedVideoListener = new MaxRewardedAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    retryAttemptVideo = 0;
                    LoggerUtil.d(TAG, "onRewardedVideoLoadSuccess");
                }

                @Override
                public void onAdLoadFailed(String id, MaxError error) {
                    LoggerUtil.d(TAG, "onRewardedVideoLoadFailure errorCode:" + error.toString());

                    // No reload is requested here; the next attempt comes from a readiness check
                    // or a close or display-failure callback, subject to the throttle.
                    retryAttemptVideo++;
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {

                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    LoggerUtil.d(TAG, "onRewardedVideoPlaybackError errorCode:" + error.toString());
                    ApplovinJavaBridge.onShowJsByAdPositionId("show", "failed", adPositionId);
                    // A failed display reports failure and asks for a new ad, since the failed one
                    // can no longer be shown.
                    fetchVideo();
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    LoggerUtil.d(TAG, "onRewardedVideoClicked");
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    LoggerUtil.d(TAG, "onRewardedVideoClosed");
                    ApplovinJavaBridge.onShowJsByAdPositionId("videoClosed", "success", adPositionId);
                    // After a close the ad is used up, so a reload is requested; the throttle may
                    // skip it if the last load was under 30 seconds ago.
                    fetchVideo();
                }

                @Override
                public void onUserRewarded(MaxAd ad, MaxReward r) {
                    LoggerUtil.d(TAG, "onUserRewarded");
                    // The reward report is separate from the close report, so the bridge can get
                    // "reward" and then "videoClosed" for one view.
                    ApplovinJavaBridge.onShowJsByAdPositionId("reward", "success", adPositionId);
                }
            };
            rewardedAd.setListener(rewardedVideoListener);
        }
    }

    private void initPic() {
        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd(PICTURE_UNIT_ID, ActivityBase.getContext());
            interstitialAdListener = new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    retryAttemptPic = 0;
                    LoggerUtil.d(TAG, "onInterstitialLoaded");
                }

                @Override
                public void onAdLoadFailed(String id, MaxError error) {
                    // Interstitial ad failed to load
                    LoggerUtil.d(TAG, "onInterstitialFailed errorCode:" + error.toString());
                    retryAttemptPic++;
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    LoggerUtil.d(TAG, "onInterstitialShown");
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    // Interstitial ad clicked
                    LoggerUtil.d(TAG, "onInterstitialClicked");
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    LoggerUtil.d(TAG, "onInterstitialDismissed");
                    ApplovinJavaBridge.onShowJsByAdPositionId("pictureClosed", "success", adPositionId);
                    fetchPic();
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    ApplovinJavaBridge.onShowJsByAdPositionId("showPicture", "failed", adPositionId);
                    fetchPic();
                }
            };
            interstitialAd.setListener(interstitialAdListener);
        }
    }

    /**
     * Both load calls are throttled separately, so each type loads on its own 30-second window.
     */
    private void retryFetch() {
        fetchPic();
        fetchVideo();
    }

    private void fetchPic() {
        long now = System.currentTimeMillis();
        long timeDiff = now - timeStampPic;
        // Example: with timeStampPic at 80000 ms, a call at 100000 sees a 20000 ms gap and does
        // nothing, while one at 111000 sees 31000, loads and moves the stamp to 111000.
        if (timeDiff > 30 * 1000) {
            timeStampPic = now;
            interstitialAd.loadAd();
        }
    }

    private void fetchVideo() {
        long now = System.currentTimeMillis();
        long timeDiff = now - timeStampVideo;
        // The stamp moves when a load is requested, not when it finishes, so a load that fails
        // quickly still blocks the next request for 30 seconds.
        if (timeDiff > 30 * 1000) {
            timeStampVideo = now;
            rewardedAd.loadAd();
        }
    }

    private boolean isReady() {
        // Without this check rewardedAd could be asked to load before initSDK, since
        // setupCallbacks builds it in onCreate.
        if (isNotInited()) {
            return false;
        }
        boolean isReady = rewardedAd.isReady();
        if (!isReady) {
            fetchVideo();
        }
        return isReady;
    }

    private boolean isInterstitialReady(String adPositionId) {
        if (isNotInited()) {
            return false;
        }
        boolean isReady = interstitialAd.isReady();
        if (!isReady) {
            fetchPic();
        }
        return isReady;
    }

    boolean isNotInited() {
        if (!isInit) {
            return true;
        }
        return false;
    }

    /**
     * Static so the task holds no reference to the component; only the activity is kept, and only
     * weakly.
     */
    private static class AdvertisingIdTask extends AsyncTask<Void, Void, String> {

        private WeakReference<ActivityBase> activityReference;

        // only retain a weak reference to the activity
        AdvertisingIdTask(ActivityBase context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            LoggerUtil.d(TAG, "AdvertisingIdTask doInBackground.");
            AdvertisingIdClient.Info adInfo = null;
            try {
                // Play services needs this lookup off the main thread, which is why it runs in
                // doInBackground; every listed failure leaves adInfo null.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ActivityBase.getContext().getApplicationContext());
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            String advertId = "";
            try {
                // When the user has limited ad tracking the ID is left empty rather than reported.
                if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
                    advertId = adInfo.getId();
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }

            return advertId;
        }

        @Override
        protected void onPostExecute(String advertId) {
            // get a reference to the activity if it is still there
            ActivityBase activity = activityReference.get();
            // If the activity is gone or finishing, the result is dropped and the bridge hears
            // nothing.
            if (activity == null || activity.isFinishing()) return;
            LoggerUtil.d(TAG, "advertId:" + advertId);
            if (TextUtils.isEmpty(advertId)) {
                advertId = "";
            }
            if (TextUtils.isEmpty(idfaData)) {
                idfaData = "";
            }
            // For example, an empty ID gives "advertisingId:;systemVersion:" followed by the
            // system version, then ";deviceModel:" and the device model.
            String result = "advertisingId:" + advertId + ";systemVersion:" + SendEMail.getSystemVersion() + ";deviceModel:" + Build.MODEL;
            ApplovinJavaBridge.onGAID(result);
        }
    }
}
