/*
 * Runs MoPub rewarded-video and interstitial ads, with the AppLovin SDK started alongside, as a
 * Component tied to the host activity's lifecycle, and reports outcomes through MopubJavaBridge.
 * onCreate starts both SDKs, registers the video listener, builds the interstitial and adds an
 * impression listener. MoPub's init callback then sets isMopubSDKLoaded, which initSDK and gdprSDK
 * require. initSDK marks the component initialized and starts loading both ad types; readiness
 * checks and close callbacks reload, each type at most once per 30 seconds. The last adPositionId
 * given to show or showPicture is shared by all later ad callbacks.
 */
package com.daldaza.mopub;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;
import com.daldaza.common.ActivityBase;
import com.daldaza.common.Component;
import com.daldaza.common.LoggerUtil;
import com.daldaza.common.functions.SendEMail;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Set;

import org.json.JSONException;

public class MopubComponent extends Component  {
    private static final String TAG = "MopubComponent";

    private MoPubRewardedVideoListener rewardedVideoListener;
    /**
     * Shared by both ad types. show and showPicture overwrite it, and the close and reward
     * callbacks report whatever value it holds when they fire, so they name the most recent
     * position requested.
     */
    private String adPositionId = "0";

    /**
     * Set only from MoPub's initialization callback, which runs after onCreate returns; until then
     * initSDK and gdprSDK return without effect and must be called again.
     */
    private boolean isMopubSDKLoaded;
    /**
     * Set once by initSDK and not reset anywhere in this class, so after that, later initSDK calls
     * do nothing.
     */
    private boolean isInit = false;

    @Override
    public void init() {
        ActivityBase activity = ActivityBase.getContext();
        activity.attach(this);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        // MoPub.onCreate and AppLovin initialization run before MoPub.initializeSdk. The SDK
        // configuration is keyed on the video unit id, and setupCallbacks runs without waiting for
        // initialization to finish.
        MoPub.onCreate(activity);

        AppLovinSdk.initializeSdk(activity);

        SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(VIDEO_UNIT_ID);
        configBuilder.withLogLevel(MoPubLog.LogLevel.INFO);
        MoPub.initializeSdk(activity, configBuilder.build(), initSdkListener());

        setupCallbacks();
    }

    public void onStart(Activity activity) {
        super.onStart(activity);
        MoPub.onStart(activity);
    }

    public void onPause(Activity activity) {
        super.onPause(activity);
        MoPub.onPause(activity);
    }

    @Override
    public void onResume(Activity activity){
        super.onResume(activity);
        MoPub.onResume(activity);
    }

    public void onStop(Activity activity) {
        super.onStop(activity);
        MoPub.onStop(activity);
    }

    /**
     * Clears the video listener in both the SDK and the field so initReward registers a new one on
     * the next onCreate. It destroys and drops the interstitial so initPic rebuilds it, and
     * removes the stored impression listener; isInit and isMopubSDKLoaded keep their values.
     */
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);

        MoPub.onDestroy(activity);
        MoPubRewardedVideos.setRewardedVideoListener(null);
        rewardedVideoListener = null;

        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
            mMoPubInterstitial = null;
        }

        if (mImpressionListener != null) {
            ImpressionsEmitter.removeListener(mImpressionListener);
            mImpressionListener = null;
        }
    }

    public void onRestart(Activity activity) {
        super.onRestart(activity);
        MoPub.onRestart(activity);
    }

    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                LoggerUtil.d(TAG, "SDK initialized.");

                isMopubSDKLoaded = true;
            }
        };
    }

    /**
     * The isInit check comes first, and isInit is set only after the SDK-loaded check passes. A
     * call made before MoPub finishes initializing therefore leaves the component uninitialized,
     * and a later call can still succeed.
     */
    void initSDK() {
        if (isInit) {
            return;
        }

        if (!isMopubSDKLoaded) {
            return;
        }

        isInit = true;

        retryFetch();
    }

    private PersonalInfoManager mPersonalInfoManager;
    /**
     * Only "1" means consent; any other value, null included, revokes. mPersonalInfoManager
     * doubles as a once-only guard: after the first call that gets past the SDK-loaded check,
     * every later call returns at once, whatever showType it carries. When MoPub wants its consent
     * dialog shown, showType is ignored and the dialog is shown once loaded; a load failure is
     * only logged.
     */
    void gdprSDK(String showType) {
        boolean consent = "1".equals(showType);
        Log.d(TAG, "gdprSDK accepted:" + showType);
        if (mPersonalInfoManager != null) {
            return;
        }

        if (!isMopubSDKLoaded) {
            return;
        }

        mPersonalInfoManager = MoPub.getPersonalInformationManager();
        boolean shouldShow = mPersonalInfoManager.shouldShowConsentDialog();
        if (shouldShow) {
            mPersonalInfoManager.loadConsentDialog(new ConsentDialogListener() {
                @Override
                public void onConsentDialogLoaded() {
                    LoggerUtil.d(TAG, "gdpr onConsentDialogLoaded.");
                    if (mPersonalInfoManager != null) {
                        mPersonalInfoManager.showConsentDialog();
                    }
                }

                @Override
                public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode) {
                    LoggerUtil.d(TAG, "gdpr onConsentDialogLoadFailed.");
                }
            });
        } else {
            LoggerUtil.d(TAG, "gdpr shouldShowConsentDialog not show.");
            if (consent) {
                mPersonalInfoManager.grantConsent();
            } else {
                mPersonalInfoManager.revokeConsent();
            }
        }
    }

    boolean isNotInited() {
        return !isInit;
    }

    /**
     * Before initSDK succeeds, it returns false without fetching. After that, a missing video also
     * starts a reload through fetchVideo, subject to its 30-second throttle.
     */
    private boolean isReady() {
        if (isNotInited()) {
            return false;
        }
        boolean isRead = MoPubRewardedVideos.hasRewardedVideo(VIDEO_UNIT_ID);
        if (!isRead) {
            fetchVideo();
        }
        return isRead;
    }

    /**
     * Same pattern for the interstitial; mMoPubInterstitial is built in onCreate, before initSDK
     * can set isInit.
     */
    private boolean isInterstitialReady(String adPositionId) {
        if (isNotInited()) {
            return false;
        }

        boolean isRead = mMoPubInterstitial.isReady();
        if (!isRead) {
            fetchPic();
        }
        return isRead;
    }

    /**
     * The position is stored before the readiness check, so even a failed attempt changes the
     * value later callbacks report. A failure is answered at once with type "show"; a successful
     * show is answered only later through the listener, as "reward" and "videoClosed".
     */
    void show(String adPositionId) {
        this.adPositionId = adPositionId;

        Log.d(TAG, "show adPositionId:" + adPositionId);
        // Show rewarded video if an ad is ready.
        if (isReady()) {
            Log.d(TAG, "show isReady.");

            LoggerUtil.d(TAG, "show adPositionId:" + adPositionId);
            TextUtils.isEmpty(adPositionId);
            MoPubRewardedVideos.showRewardedVideo(VIDEO_UNIT_ID);
        } else {
            Log.d(TAG, "show not ready.");
            MopubJavaBridge.onShowJsByAdPositionId("show", "failed", adPositionId);
        }
    }

    private MoPubInterstitial mMoPubInterstitial;
    private MoPubInterstitial.InterstitialAdListener interstitialAdListener;

    /**
     * Mirrors show for the interstitial: a failure reports "showPicture", and a successful show is
     * answered later by "pictureClosed" from onInterstitialDismissed.
     */
    void showPicture(String adPositionId) {
        this.adPositionId = adPositionId;

        Log.d(TAG, "showPicture adPositionId:" + adPositionId);
        // Show interstitial if an ad is ready.
        if (isInterstitialReady(adPositionId)) {
            Log.d(TAG, "showPicture isReady.");

            mMoPubInterstitial.show();
        } else {
            Log.d(TAG, "showPicture not ready.");
            MopubJavaBridge.onShowJsByAdPositionId("showPicture", "failed", adPositionId);
        }
    }

    /**
     * The answer is sent as an event, not returned; asking may also start a video reload.
     */
    void isVideoReady(String adPositionId) {
        MopubJavaBridge.onShowJsByAdPositionId("isReady", isReady() ? "success" : "failed", adPositionId);
    }

    void isPictureReady(String adPositionId) {
        MopubJavaBridge.onShowJsByAdPositionId("isPictureReady", isInterstitialReady(adPositionId) ? "success" : "failed", adPositionId);
    }

    // callbacks for ILRD
    protected void setupCallbacks() {
        initReward();
        initPic();

        mImpressionListener = new ImpressionListener() {
            @Override
            public void onImpression(@NonNull final String adUnitId,
                                     @Nullable final ImpressionData impressionData) {
                Log.i(TAG, "impression for adUnitId= " + adUnitId);
                if (impressionData == null) {
                    Log.w(TAG, "impression data not available for adUnitId= " + adUnitId);
                    return;
                }
                try {
                    Log.i(TAG, "impression data adUnitId= " + adUnitId + "data=\n"
                            + impressionData.getJsonRepresentation().toString(2));
                    // A missing publisher revenue is sent as 0. The raw data is the last string
                    // given to onILRD, or null if onILRD has never been called.
                    Double revenue = impressionData.getPublisherRevenue();
                    MopubJavaBridge.onILRD(revenue == null ? 0 : revenue,
                            impressionData.getJsonRepresentation().toString(), ilrdRawData);
                } catch (JSONException e) {
                    Log.e(TAG, "Can't format impression data. e=" + e.toString());
                    return;
                }
            }
        };
        ImpressionsEmitter.addListener(mImpressionListener);
    }

    private ImpressionListener mImpressionListener;

    private void initReward() {
        // The guard keeps a second call from replacing the registered listener. onDestroy clears
        // the SDK's registration and this field, so a later onCreate registers again.
        if (rewardedVideoListener == null) {
            rewardedVideoListener = new MoPubRewardedVideoListener() {

                @Override
                public void onRewardedVideoLoadSuccess(String adUnitId) {
                    LoggerUtil.d(TAG, "onRewardedVideoLoadSuccess");
                }

                @Override
                public void onRewardedVideoLoadFailure(String adUnitId,
                                                       MoPubErrorCode errorCode) {
                    LoggerUtil.d(TAG, "onRewardedVideoLoadFailure errorCode:" + errorCode.toString());
                }

                @Override
                public void onRewardedVideoStarted(String adUnitId) {
                    LoggerUtil.d(TAG, "onRewardedVideoStarted");
                }

                @Override
                public void onRewardedVideoPlaybackError(String adUnitId,
                                                         MoPubErrorCode errorCode) {
                    LoggerUtil.d(TAG, "onRewardedVideoPlaybackError errorCode:" + errorCode.toString());
                }

                @Override
                public void onRewardedVideoClicked(@NonNull String adUnitId) {
                    LoggerUtil.d(TAG, "onRewardedVideoClicked");
                }

                @Override
                public void onRewardedVideoClosed(String adUnitId) {
                    LoggerUtil.d(TAG, "onRewardedVideoClosed");
                    // The close is reported before the next load is requested. If a load started
                    // less than 30 seconds ago, fetchVideo does nothing, and the next video waits
                    // for a later readiness check.
                    MopubJavaBridge.onShowJsByAdPositionId("videoClosed", "success", adPositionId);
                    fetchVideo();
                }

                @Override
                public void onRewardedVideoCompleted(Set<String> adUnitIds,
                                                     MoPubReward reward) {
                    LoggerUtil.d(TAG, "onRewardedVideoCompleted");
                    // The reward is reported as its own event, separate from "videoClosed".
                    MopubJavaBridge.onShowJsByAdPositionId("reward", "success", adPositionId);
                }
            };
            MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);
        }
    }

    private void initPic() {
        if (mMoPubInterstitial == null) {
            // Built once, with the current activity and the picture unit id; the listener is
            // attached before any load is requested.
            mMoPubInterstitial = new MoPubInterstitial(ActivityBase.getContext(), PICTURE_UNIT_ID);
            interstitialAdListener = new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    LoggerUtil.d(TAG, "onInterstitialLoaded");
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    LoggerUtil.d(TAG, "onInterstitialFailed errorCode:" + errorCode.toString());
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {
                    LoggerUtil.d(TAG, "onInterstitialShown");
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {
                    LoggerUtil.d(TAG, "onInterstitialClicked");
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    LoggerUtil.d(TAG, "onInterstitialDismissed");
                    MopubJavaBridge.onShowJsByAdPositionId("pictureClosed", "success", adPositionId);
                    fetchPic();
                }
            };

            mMoPubInterstitial.setInterstitialAdListener(interstitialAdListener);
        }
    }

    /**
     * Both timestamps start at 0, so the first fetch of each type always loads; each type is
     * throttled on its own clock.
     */
    private long timeStampPic = 0;
    private long timeStampVideo = 0;
    private void retryFetch() {
        fetchPic();
        fetchVideo();
    }
    private void fetchPic() {
        long now = System.currentTimeMillis();
        // More than 30 seconds must pass. After a load at 100000 ms, a call at 120000 ms sees
        // 20000 and is skipped; one at 130000 ms sees exactly 30000 and is still skipped; one at
        // 131000 ms loads. The timestamp is updated before loading, so a failed load also blocks
        // retries for that window.
        if (now - timeStampPic > 30 * 1000) {
            timeStampPic = now;
            mMoPubInterstitial.load();
        }
    }

    private void fetchVideo() {
        long now = System.currentTimeMillis();
        if (now - timeStampVideo > 30 * 1000) {
            timeStampVideo = now;
            MoPubRewardedVideos.loadRewardedVideo(VIDEO_UNIT_ID);
        }
    }

    /**
     * Static, and always returns true after passing the back press to MoPub with the current
     * activity.
     */
    public static boolean onBackPressed() {
        MoPub.onBackPressed(ActivityBase.getContext());
        return true;
    }

    /**
     * Overwrites the stored raw data; each later impression report sends this latest value.
     */
    void onILRD(String data) {
        LoggerUtil.d(TAG, "onILRD:" + data);
        this.ilrdRawData = data;
    }

    private String ilrdRawData;
    private final static String VIDEO_UNIT_ID_TEST = "YOUR_TEST_VIDEO_AD_UNIT_ID";
    private final static String PICTURE_UNIT_ID_TEST = "YOUR_TEST_PICTURE_AD_UNIT_ID";
    private final static String VIDEO_UNIT_ID = "YOUR_VIDEO_AD_UNIT_ID";
    private final static String PICTURE_UNIT_ID = "YOUR_PICTURE_AD_UNIT_ID";
    void getIdfa() {
        // idfaData is cleared here and never filled by AdvertisingIdTask; only the advertising id is
        // sent on.
        idfaData = "";

        // The id is read off the UI thread and reported from onPostExecute through
        // MopubJavaBridge.onGAID.
        new AdvertisingIdTask(ActivityBase.getContext()).execute();
    }
    private static String idfaData;

    /**
     * Holds the activity only weakly, so a pending lookup does not keep a finished activity alive.
     * doInBackground reads the application context from ActivityBase.getContext(), not from this
     * reference.
     */
    private static class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
        private WeakReference<ActivityBase> activityReference;
        AdvertisingIdTask(ActivityBase context) {
            activityReference = new WeakReference<>(context);
        }
        @Override
        protected String doInBackground(Void... params) {
            LoggerUtil.d(TAG, "AdvertisingIdTask doInBackground.");
            AdvertisingIdClient.Info info = null;
            // Each Play services failure is printed and leaves info null, which yields an empty
            // id.
            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(ActivityBase.getContext().getApplicationContext());
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            String advertId = "";
            try{
                // When the user has limited ad tracking, the id is not read and stays empty.
                if (info != null && !info.isLimitAdTrackingEnabled()) {
                    //广告id
                    advertId = info.getId();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            return advertId;
        }

        @Override
        protected void onPostExecute(final String result) {
            final ActivityBase activity = activityReference.get();
            // If the activity is gone or finishing, nothing is reported.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            LoggerUtil.d(TAG, "advertId:" + result);

            String advertisingId = TextUtils.isEmpty(result) ? "" : result;
            idfaData = TextUtils.isEmpty(idfaData) ? "" : idfaData;

            // Builds a semicolon-separated key:value string. With no id, it starts
            // "advertisingId:;systemVersion:", followed by the system version, then
            // ";deviceModel:" with Build.MODEL.
            String gaActionData = "advertisingId:" + advertisingId + ";systemVersion:" + SendEMail.getSystemVersion() + ";deviceModel:" + Build.MODEL;
            MopubJavaBridge.onGAID(gaActionData);
        }
    }

    private void showVideoDebugActivity() {
    }
}
