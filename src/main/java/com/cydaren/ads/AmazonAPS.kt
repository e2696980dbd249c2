/*
 * Connects Amazon's ad SDK to AppLovin MAX banner loading. initialize registers the app with
 * Amazon, names MAX as the mediating network and sets MRAID support. initAdView then reads the
 * shared adSlotId, picks a slot and size, and asks Amazon for a bid. It attaches the response or
 * error to the MaxAdView before starting the MAX load, so adSlotId must be set before initAdView
 * runs. The blank-id branch and both callbacks each end by calling adView.loadAd().
 */
package com.cydaren.ads

import android.app.Activity
import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils

object AmazonAPS {
    /**
     * Holds either one slot id or "phone/tablet" split on the slash, where only the first two
     * parts are used; for example "a/b" gives phone "a" and tablet "b".
     */
    var adSlotId: String = ""
    private val logTag = "AdNetwork-" + this::class.java.simpleName

    fun initialize(activity: Activity, appId: String) {
        Log.d("AmazonAPS", "Initialize")
        AdRegistration.getInstance(appId, activity)
        val adNetworkInfo = DTBAdNetworkInfo(DTBAdNetwork.MAX)
        AdRegistration.setAdNetworkInfo(adNetworkInfo)
        AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)

        // Enable Debugging. Ensure this is set to false in production code.
        AdRegistration.enableTesting(false)
        AdRegistration.enableLogging(false)
    }

    fun initAdView(activity: Activity, adView: MaxAdView, adHeight: Int) {
        if (adSlotId.isNotBlank()) {
            val isTablet = AppLovinSdkUtils.isTablet(activity.applicationContext)
            // A string containing "/" always splits into at least two parts, so slotIds[1] exists;
            // "p" alone gives ("p", ""), which sends tablets back to the phone id.
            val (phoneId, tabletId) =
                if (adSlotId.contains("/")) {
                    val slotIds = adSlotId.split("/")
                    slotIds[0] to slotIds[1]
                } else adSlotId to ""
            var slotId: String
            // A height of 250 always means MREC with the phone id, even on tablets; otherwise
            // LEADER is used only on a tablet with a non-blank tablet id, and BANNER in every
            // other case.
            val adFormat =
                if (adHeight == 250) {
                    slotId = phoneId
                    MaxAdFormat.MREC
                } else {
                    if (isTablet && tabletId.isNotBlank()) {
                        slotId = tabletId
                        MaxAdFormat.LEADER
                    } else {
                        slotId = phoneId
                        MaxAdFormat.BANNER
                    }
                }

            val adSize = adFormat.size
            // The Amazon size is built from the chosen MAX format's dimensions, so the bid request
            // matches the banner MAX will load.
            val size = DTBAdSize(adSize.width, adSize.height, slotId)
            logMe("Load banner : ${adFormat.label} - $slotId")

            val adLoader = DTBAdRequest()
            adLoader.setSizes(size)
            adLoader.loadAd(
                object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        logMe("onFailure(${adError.message}) > call adView.loadAd()")
                        // The MAX load still goes ahead on failure, and the Amazon outcome travels
                        // with it under this local extra key.
                        adView.setLocalExtraParameter("amazon_ad_error", adError)
                        adView.loadAd()
                    }

                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        logMe("onSuccess > call adView.loadAd()")
                        adView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                        adView.loadAd()
                    }
                }
            )
        } else {
            logMe("No APS Slot Id > call adView.loadAd()")
            adView.loadAd()
        }
    }

    private fun logMe(message: String) {
        Log.d(logTag, message)
    }
}
