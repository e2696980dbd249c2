/*
 * Stand-in for AppLovin MAX's ads (an ad service that can't be had here). Every load succeeds
 * through the listener on the main thread; the banner is a plain grey view, and a rewarded ad
 * grants its reward as soon as it is shown.
 */
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

private val mainHandler = Handler(Looper.getMainLooper())

class MaxAdView(private val adUnitId: String, context: Context) : FrameLayout(context) {
    var placement: String? = null
    private var listener: MaxAdViewAdListener? = null
    private var destroyed = false

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun setListener(listener: MaxAdViewAdListener) {
        this.listener = listener
    }

    fun setLocalExtraParameter(key: String, value: Any?) {}

    fun loadAd() {
        // Always reports an MREC ad, whatever the view; real MAX loads report the actual format
        // and call onAdLoadFailed when nothing fills.
        mainHandler.post { if (!destroyed) listener?.onAdLoaded(MaxAd(adUnitId, placement, MaxAdFormat.MREC)) }
    }

    // Does nothing; a real banner refreshes on its own timer.
    fun startAutoRefresh() {}

    fun stopAutoRefresh() {}

    fun destroy() {
        destroyed = true
    }
}

class MaxInterstitialAd(private val adUnitId: String, activity: Activity) {
    private var listener: MaxAdListener? = null

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        mainHandler.post { listener?.onAdLoaded(MaxAd(adUnitId, null, null)) }
    }

    fun destroy() {
        listener = null
    }
}

class MaxRewardedAd private constructor(private val adUnitId: String) {
    private var listener: MaxRewardedAdListener? = null
    var isReady = false
        private set

    fun setListener(listener: MaxRewardedAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        mainHandler.post {
            isReady = true
            listener?.onAdLoaded(MaxAd(adUnitId, null, null))
        }
    }

    fun showAd() {
        val ad = MaxAd(adUnitId, null, null)
        isReady = false
        listener?.run {
            onAdDisplayed(ad)
            onRewardedVideoStarted(ad)
            onRewardedVideoCompleted(ad)
            onUserRewarded(ad, MaxReward(0, ""))
            onAdHidden(ad)
        }
    }

    fun destroy() {
        listener = null
    }

    companion object {
        private val instances = mutableMapOf<String, MaxRewardedAd>()

        fun getInstance(adUnitId: String, activity: Activity): MaxRewardedAd =
            instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }
    }
}
