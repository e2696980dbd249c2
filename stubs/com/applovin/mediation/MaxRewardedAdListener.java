package com.applovin.mediation;

/** Stand-in for AppLovin MAX's rewarded ad listener (an ad service that can't be had here). */
public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);

    void onRewardedVideoStarted(MaxAd ad);

    void onRewardedVideoCompleted(MaxAd ad);
}
