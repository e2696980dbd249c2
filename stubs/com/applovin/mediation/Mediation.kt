/* Stand-in for AppLovin MAX's ad descriptions (an ad service that can't be had here). */
package com.applovin.mediation

import com.applovin.sdk.AppLovinSdkUtils

class MaxAdFormat private constructor(val label: String, val size: AppLovinSdkUtils.Size) {
    val displayName: String get() = label

    companion object {
        val BANNER = MaxAdFormat("BANNER", AppLovinSdkUtils.Size(320, 50))
        val LEADER = MaxAdFormat("LEADER", AppLovinSdkUtils.Size(728, 90))
        val MREC = MaxAdFormat("MREC", AppLovinSdkUtils.Size(300, 250))
    }
}

class MaxMediatedNetworkInfo(val name: String)

class MaxNetworkResponseInfo(val mediatedNetwork: MaxMediatedNetworkInfo)

class MaxAdWaterfallInfo(val networkResponses: List<MaxNetworkResponseInfo>)

/**
 * Fixed network name, zero revenue, empty waterfall; a real MAX ad reports the filling network's
 * values.
 */
class MaxAd(val adUnitId: String, val placement: String?, val format: MaxAdFormat?) {
    val networkName = "stand-in"
    val networkPlacement = ""
    val revenue = 0.0
    val waterfall = MaxAdWaterfallInfo(emptyList())
}

class MaxError(val code: Int, val message: String, val waterfall: MaxAdWaterfallInfo?)

class MaxReward(val amount: Int, val label: String)
