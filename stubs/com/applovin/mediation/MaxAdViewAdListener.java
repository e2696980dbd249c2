package com.applovin.mediation;

/** Stand-in for AppLovin MAX's banner listener (an ad service that can't be had here). */
public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
