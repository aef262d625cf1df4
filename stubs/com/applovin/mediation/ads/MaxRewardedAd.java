// Stand-in for the AppLovin MAX ad SDK's rewarded ad (see FullscreenAd): the user is rewarded
// while the ad is shown.
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends FullscreenAd {
    private MaxRewardedAdListener rewardedListener;

    private MaxRewardedAd() {
    }

    /**
     * Always new; the SDK reuses one per ad unit.
     */
    public static MaxRewardedAd getInstance(String adUnitId, Context context) {
        return new MaxRewardedAd();
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
        rewardedListener = listener;
    }

    @Override
    void onShown() {
        rewardedListener.onUserRewarded(ad, new MaxReward() {
        });
    }
}
