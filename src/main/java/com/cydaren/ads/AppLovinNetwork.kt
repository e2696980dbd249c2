/*
 * Wraps the AppLovin MAX SDK behind the AdNetwork contract, covering SDK start-up with a GDPR
 * consent prompt, banners, one rewarded ad and interstitials. Every ad object goes into the shared
 * adUnits map, keyed by its placement or ad name, and the lifecycle methods walk that map. Those
 * methods are pauseAdView, destroyAdView, disableAds and enableAds. The isDisabled flag is shared
 * by all banner paths: disableAds and enableAds set it, and the load and display callbacks
 * re-apply it whenever the SDK loads or refreshes a banner. Each ad must be stored in adUnits
 * before its listener is built, because the listeners read their entry with a non-null assertion
 * when they are constructed.
 */
package com.cydaren.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.os.bundleOf

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkUtils

import app.billing.logEvent
import app.billing.logEventWithParam
import app.billing.logEventWithParams

import java.util.concurrent.TimeUnit

import kotlin.math.min
import kotlin.math.pow

/**
 * As a Kotlin object there is only one instance, so rewardedAd and everything this object writes
 * are shared by all callers across activities.
 */
object AppLovinNetwork : AdNetwork() {
    override val TAG: String = "AdNetwork-AppLovinMAX"

    override val xmlTag: String = "AppLovin"

    /**
     * Holds the instance from the latest initRewardedAd call; loadRewardedAd and destroyAdView act
     * on it. It stays null until initRewardedAd runs, so loadRewardedAd does nothing before that.
     */
    var rewardedAd: MaxRewardedAd? = null

    override val TEST_UNIT_BANNER: String = ""
    override val TEST_UNIT_MEDIUM_REC: String = ""
    override val TEST_UNIT_REWARDED_VIDEO: String = ""

    /**
     * Returns before the SDK is ready; onInitialized runs later from the SDK's initialization
     * callback through onSdkInitialized. The mediation provider is set before initializeSdk is
     * called.
     */
    override fun initNetwork(context: Activity, appKey: String, testMode: Boolean, onInitialized: () -> Unit) {
        Log.d(TAG, "Initialize AppLovin MAX")
        val sdk = AppLovinSdk.getInstance(context)
        sdk.setMediationProvider("max")
        sdk.initializeSdk { onSdkInitialized(sdk, context, onInitialized, it) }
    }

    /**
     * Logs the mediated networks, shows the consent dialog only for users in the "applies" state
     * who have no stored consent, and then calls onInitialized. It does not wait for the dialog to
     * be dismissed, so ads can start loading while the dialog is still open.
     */
    private fun onSdkInitialized(
        sdk: AppLovinSdk,
        context: Activity,
        onInitialized: () -> Unit,
        config: AppLovinSdkConfiguration
    ) {
        Log.d(TAG, "AppLovin initialize finished")

        val mediatedNetworks = sdk.availableMediatedNetworks
        val networkNames = mediatedNetworks.joinToString { it.name }
        Log.d(TAG, "Networks: $networkNames")

        when (config.consentDialogState) {
            AppLovinSdkConfiguration.ConsentDialogState.APPLIES -> {
                // Dialog state is "applies" - user is from GDPR region
                if (!AppLovinPrivacySettings.isUserConsentSet(context)) {
                    // Regional user has not given consent for ad tracking (or has not been prompted).
                    Log.d(TAG, "Show consent dialog (EU-user)")
                    context.logEvent("applovin_consent_dialog_show")
                    AppLovinSdk.getInstance(context).userService
                        .showConsentDialog(context) {
                            onConsentDialogDismissed(context)
                        }
                }
            }

            AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY -> {
                // Dialog state is "doesn't apply" - user is from non-GDPR region
                Log.d(TAG, "Consent not apply to this user (Non-EU)")
            }

            else -> {
                // Dialog state is unknown, nothing to do
            }
        }

        onInitialized()
    }

    /**
     * Dismissal only logs and records an analytics event; it does not start or re-run any ad
     * loading.
     */
    private fun onConsentDialogDismissed(context: Activity) {
        Log.d(TAG, "Dismiss consent dialog")
        context.logEvent("applovin_consent_dialog_dismiss")
    }

    /**
     * Returns null without touching group when adUnitId is blank. Otherwise it clears group, sizes
     * a new MaxAdView, stores it under placement, attaches it to group when group is non-null and
     * wires the listener that applies isDisabled on each load and display. The view is returned
     * even when group is null, so the caller can place it later through showAdView.
     */
    override fun createAdView(
        context: Activity,
        placement: String,
        adUnitId: String,
        group: ViewGroup?,
        height: Int,
        width: Int,
        hideOnFailure: Boolean,
        keywords: String,
        loadCallback: ((View) -> Unit)?
    ): MaxAdView? {
        if (adUnitId.isBlank()) {
            Log.w(TAG, "$placement's ad unit id is missing")
            return null
        }
        Log.d(TAG, "createAdView: $placement(height=$height, width=$width), disable: $isDisabled")

        // Any existing children are removed so that the group holds only the new banner, and a
        // GONE group is made visible before the new view is added.
        group?.let {
            if (it.childCount > 0) {
                Log.w(TAG, "Banner ad is already exists, remove it.")
                it.removeAllViews()
            }
            if (it.visibility == View.GONE) {
                it.visibility = View.VISIBLE
            }
        }

        val adView = MaxAdView(adUnitId, context)
        adView.placement = placement

        // MATCH_PARENT passed as height acts as a marker for calculateBannerHeight; any other
        // value is taken as dp.
        var heightDp = height
        if (heightDp == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightDp = calculateBannerHeight()
        }

        val heightPx = AppLovinSdkUtils.dpToPx(context, heightDp)
        // A width of MATCH_PARENT (-1) is passed through unchanged as a layout flag; any other
        // width is converted, for example 320 dp becomes dpToPx(context, 320) pixels.
        var widthPx = ViewGroup.LayoutParams.MATCH_PARENT
        if (width != ViewGroup.LayoutParams.MATCH_PARENT) {
            widthPx = AppLovinSdkUtils.dpToPx(context, width)
        }
        Log.d(TAG, "Ad layout = $widthPx x $heightPx")
        adView.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)


        // This must come before setListener, because the listener reads adUnits[placement]!! when
        // it is constructed. A later call with the same placement replaces this entry.
        adUnits[placement] = AdUnit(adUnitId, placement, adView, group)
        group?.addView(adView)

        // While ads are disabled, the view and group keep their current visibility; the load
        // callback hides them again once an ad arrives.
        if (!isDisabled && adView.visibility == View.GONE) {
            adView.visibility = View.VISIBLE
        }
        if (group != null) {
            if (!isDisabled && group.visibility == View.GONE) {
                group.visibility = View.VISIBLE
            }
        }

        // Set ad view listener
        adView.setListener(object : MaxAdViewAdListener {
            // Captured once when the listener is built. onAdLoadFailed uses this copy, while
            // onAdLoaded and onAdDisplayed look the entry up again by placement.
            val adUnit = adUnits[placement]!!

            override fun onAdExpanded(ad: MaxAd?) {
                Log.d(TAG, "onAdExpanded(${ad?.placement}-${ad?.networkName})")
            }

            override fun onAdCollapsed(ad: MaxAd?) {
                Log.d(TAG, "onAdCollapsed(${ad?.placement}-${ad?.networkName})")
            }

            override fun onAdLoaded(ad: MaxAd?) {
                if (ad == null) {
                    return
                }
                Log.d(TAG, "onAdLoaded(${adInfo(ad)})")
                val waterfall = ad.waterfall
                Log.d(TAG, ">> ${waterfallInfo(waterfall)}")
                // The entry is looked up again by placement; if it has been removed, the load is
                // ignored and loadCallback is not called.
                val adUnit = adUnits[placement] ?: return
                val adView = adUnit.adObject as MaxAdView
                Log.d(TAG, "Ad layout size = ${adView.layoutParams.width}x${adView.layoutParams.height}")

                //AppLovin specific event
                if (!isDebugOrTest(null)) {
                    context.logEventWithParams(
                        "applovin_banner_loaded",
                        bundleOf(
                            "placement" to ad.placement,
                            "network" to ad.networkName,
                        )
                    )
                }

                // showAdView checks this flag; only a banner that has loaded at least once can be
                // moved into a new group there.
                adUnit.loaded = true

                // Show or pause the banner depending on the disabled state.
                adUnit.container?.let {
                    if (isDisabled) {
                        Log.w(TAG, "Ad loaded but banner disabled, pause banner ad")
                        if (adView.visibility == View.VISIBLE)
                            adView.visibility = View.GONE
                        if (it.visibility == View.VISIBLE)
                            it.visibility = View.GONE
                        adView.stopAutoRefresh()
                    } else {
                        if (it.visibility == View.GONE)
                            it.visibility = View.VISIBLE
                        if (adView.visibility == View.GONE)
                            adView.visibility = View.VISIBLE

                        adView.startAutoRefresh()
                    }
                }
                // Notify
                loadCallback?.invoke(adView)
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError?) {
                // A null error returns before hideOnFailure is applied, so the container stays
                // visible in that case.
                if (error == null) {
                    return
                }
                // Becomes a comma-separated list of mediated network names, or null when the error
                // has no waterfall; that null is then logged and sent as the "network" value.
                val adapterResponses =
                    error.waterfall?.networkResponses?.joinToString { item -> item.mediatedNetwork.name }
                Log.d(
                    TAG,
                    "onBannerFailed(${adUnit.name}, $adapterResponses, ${error.code} : ${error.message}"
                )
                error.waterfall?.let { w -> Log.d(TAG, ">> ${waterfallInfo(w)}") }

                val adView = adUnit.adObject as MaxAdView
                // Only the container is hidden; the ad view's own visibility and auto refresh are
                // left as they are.
                if (hideOnFailure) {
                    adUnit.container?.visibility = View.GONE
                }

                // AppLovin specific event
                if (!isDebugOrTest(adView)) {
                    context.logEventWithParams(
                        "applovin_banner_failed",
                        bundleOf(
                            "placement" to adUnit.name,
                            "network" to adapterResponses,
                            "code" to getErrorType(error),
                            "message" to "${error.code}:${error.message}"
                        )
                    )
                }

            }

            override fun onAdClicked(ad: MaxAd?) {
                Log.d(TAG, "onAdClicked(${ad?.placement}-${ad?.networkName})")

                // AppLovin specific event
                if (!isDebugOrTest(null)) {
                    context.logEventWithParam("applovin_banner_clicked", "placement", ad?.placement ?: "")
                }
            }

            // Re-applies isDisabled each time a banner is shown, so a refresh that lands after
            // disableAds is hidden and its auto refresh is stopped.
            override fun onAdDisplayed(ad: MaxAd?) {
                Log.d(TAG, "onAdDisplayed(${ad?.placement}-${ad?.networkName})")

                val adUnit = adUnits[placement]
                adUnit?.let {
                    val adView = it.adObject as MaxAdView
                    if (isDisabled) {
                        Log.w(TAG, "Ad loaded but banner disabled, pause banner ad")
                        if (adView.visibility == View.VISIBLE)
                            adView.visibility = View.GONE
                        if (it.container?.visibility == View.VISIBLE)
                            it.container?.visibility = View.GONE
                        adView.stopAutoRefresh()
                    } else {
                        it.container?.visibility = View.VISIBLE
                        adView.visibility = View.VISIBLE

                        adView.startAutoRefresh()
                    }
                }
            }

            override fun onAdHidden(ad: MaxAd?) {
                Log.d(TAG, "onAdHidden(${ad?.placement}-${ad?.networkName})")
            }

            override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                Log.d(TAG, "onAdDisplayFailed(${ad?.placement}-${ad?.networkName}): ${error?.message}")
            }

            // Turns a MaxError code into a label for the analytics event. For example, code 204
            // gives "NO_FILL", and any code not listed gives "UNKNOWN".
            fun getErrorType(error: MaxError): String = when (error.code) {
                204 -> "NO_FILL"
                -1009 -> "NO_NETWORK"
                -1001 -> "NETWORK_TIMEOUT"
                -1000 -> "NETWORK_ERROR"
                -23 -> "FULLSCREEN_AD_ALREADY_SHOWING"
                -24 -> "FULLSCREEN_AD_NOT_READY"
                -5602 -> "DONT_KEEP_ACTIVITIES_ENABLED"
                -5601 -> "NO_ACTIVITY"
                -5001 -> "AD_LOAD_FAILED"
                -1 -> "UNSPECIFIED"
                else -> "UNKNOWN"
            }
        })

        // Receives the caller's original height argument, not the resolved heightDp, so
        // MATCH_PARENT reaches it unchanged.
        AmazonAPS.initAdView(context, adView, height)
        return adView
    }

    /**
     * Moves an already loaded banner into group, or hides its current container when it has not
     * loaded. An unknown adName, or a null group with a loaded banner, leaves everything
     * unchanged.
     */
    fun showAdView(
        context: Context,
        adName: String,
        group: ViewGroup?,
        hideIfNotLoaded: Boolean
    ) {
        adUnits[adName]?.let {
            Log.d(TAG, "showAdView - $adName")
            if (it.loaded) {
                val adView = it.adObject as MaxAdView
                // An Android View can have only one parent, and addView on a view that still has
                // one throws IllegalStateException, so the banner is detached first.
                adView.parent?.let { parent -> (parent as ViewGroup).removeView(adView) }
                group?.let { parent ->
                    it.container = group
                    parent.addView(adView)

                    parent.visibility = View.VISIBLE
                    adView.visibility = View.VISIBLE
                }
            } else {
                if (hideIfNotLoaded) {
                    Log.d("Ads", "Ad $adName not loaded")
                    it.container?.let { container -> container.visibility = View.GONE }
                }
            }
        }
    }

    fun waterfallInfo(waterfall: MaxAdWaterfallInfo): String {
        return waterfall.toString()
    }

    /**
     * Builds a one-line summary by string concatenation. A null format, placement or network name
     * appears as the text "null" rather than failing.
     */
    fun adInfo(ad: MaxAd): String {
        return "" +
                ad.adUnitId +
                ", " + ad.placement +
                ", " + ad.format?.displayName + " " + ad.format?.size +
                ", " + ad.networkName + "/" + ad.networkPlacement +
                ", " + ad.revenue
    }

    /**
     * Only stops auto refresh on banners; visibility and isDisabled are not changed, and
     * interstitial or rewarded entries are skipped.
     */
    override fun pauseAdView(activity: Activity) {
        Log.d(TAG, "pauseAdView")
        adUnits.forEach { (_, adUnit) ->
            adUnit.adObject?.let {
                if (it is MaxAdView) {
                    it.stopAutoRefresh()
                }
            }
        }
    }

    /**
     * Destroys every banner and interstitial in adUnits plus the rewardedAd field. The map entries
     * and the field themselves are kept.
     */
    override fun destroyAdView() {
        Log.d(TAG, "destroyAdView")
        for (entry in adUnits) {
            val adUnit = entry.value

            adUnit.adObject?.let {
                if (it is MaxAdView) {
                    it.destroy()
                } else if (it is MaxInterstitialAd) {
                    it.destroy()
                }
            }
        }
        rewardedAd?.destroy()
    }

    /**
     * Goes through enableAds, so resuming also clears isDisabled and shows every banner again.
     */
    override fun resumeAdView(activity: Activity) {
        Log.d(TAG, "resumeAdView")
        enableAds()
    }


    /**
     * Hides each ad view and its current parent view, which can differ from the stored container.
     * Non-View ads such as interstitials are left alone.
     */
    override fun disableAds() {
        Log.d(TAG, "disableAds")
        isDisabled = true
        // Hide every ad view and its parent
        adUnits.forEach { (_, adUnit) ->
            adUnit.adObject?.let {
                if (it is View) {
                    it.visibility = View.GONE
                    val parent = it.parent
                    if (parent is ViewGroup) {
                        parent.visibility = View.GONE
                    }
                }

            }
        }
    }

    /**
     * The smart casts on adUnit.adObject compile only because that property cannot change between
     * the check and its use.
     */
    override fun enableAds() {
        Log.d(TAG, "enableAds")
        isDisabled = false
        // Show every banner and restart its auto refresh
        adUnits.forEach { (_, adUnit) ->
            if (adUnit.adObject is MaxAdView) {
                adUnit.adObject.visibility = View.VISIBLE
            }
            adUnit.container?.let {
                if (it is View) {
                    it.visibility = View.VISIBLE
                }
            }
            if (adUnit.adObject is MaxAdView) {
                adUnit.adObject.startAutoRefresh()
            }
        }
    }


    // AppLovin special for Rewarded video ads
    fun loadRewardedAd() {
        if (rewardedAd != null)
            rewardedAd!!.loadAd()
    }

    /**
     * Registers the rewarded ad under adName, keeps it in the object-level field, attaches a
     * listener that retries failed loads and reloads after display, and starts the first load. A
     * second call with another adName replaces the field, so loadRewardedAd then acts only on the
     * newer instance.
     */
    override fun initRewardedAd(context: Activity, adName: String, adUnitId: String, onRewardEvent: (Int, String)->Unit) {
        Log.d(TAG, "initRewardedAd($adName)")
        // This local shadows the object-level rewardedAd field, which is set to the same instance
        // for loadRewardedAd and destroyAdView.
        val rewardedAd = MaxRewardedAd.getInstance(adUnitId, context)
        this.rewardedAd = rewardedAd
        adUnits[adName] = AdUnit(adUnitId, adName, rewardedAd)

        val listener: MaxRewardedAdListener = object : MaxRewardedAdListener {
            val adUnit = adUnits[adName]!!
            // Counts consecutive failures for this listener only and is reset by every successful
            // load.
            var retryAttempt = 0

            override fun onAdLoaded(maxAd: MaxAd) {
                Log.d(TAG, "${adUnit.name} - onAdLoaded")
                retryAttempt = 0
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                Log.d(TAG, "onAdDisplayed")
            }

            override fun onAdHidden(maxAd: MaxAd) {
                Log.d(TAG, "onAdHidden")
                // Reload a new ad
                if (!isRewarded)
                    // After an ad that paid a reward, no reload is started here; isRewarded
                    // decides this, and it is set in onUserRewarded.
                    loadRewardedAd()
            }

            override fun onAdClicked(maxAd: MaxAd) {
                Log.d(TAG, "onAdClicked")
            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                Log.d(TAG, "${adUnit.name} - onAdLoadFailed")
                // Example delays: attempt 1 waits 2^1 = 2 s, attempt 3 waits 8 s, and attempt 9
                // uses min(6, 9) = 6, so it waits 64 s.
                retryAttempt++
                // Retry with exponential backoff, capped at 64 seconds
                val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt.toDouble())).toLong())
                // The no-argument Handler binds to the Looper of the thread that runs this
                // callback, and the retry is posted on that thread.
                Handler().postDelayed({ rewardedAd.loadAd() }, delayMillis)
            }

            override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                Log.d(TAG, "${adUnit.name} - onAdDisplayFailed")
                // Reload a new ad
                if (!isRewarded)
                    rewardedAd.loadAd()
            }

            override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
                Log.d(TAG, "${adUnit.name} - onUserRewarded")
                // Rewarded ad was displayed and user should receive the reward
                isRewarded = true
                val amount: Int = maxReward.amount
                val currencyType: String = maxReward.label

                onRewardEvent(amount, currencyType)
            }

            override fun onRewardedVideoStarted(maxAd: MaxAd) {
                Log.d(TAG, "onRewardedVideoStarted")
            }

            override fun onRewardedVideoCompleted(maxAd: MaxAd) {
                Log.d(TAG, "onRewardedVideoCompleted")
            }
        }
        rewardedAd.setListener(listener)

        // Load the first ad
        rewardedAd.loadAd()
    }

    /**
     * Does nothing while ads are disabled or when adName is unknown. Otherwise it shows a GONE
     * container again and restarts auto refresh.
     */
    override fun refreshBannerAd(context: Activity, adName: String) {
        if (isDisabled) {
            return
        }

        // Show the banner and restart its auto refresh
        adUnits[adName]?.let {
            // Use container.visibility == GONE to detect the pause/resume state.
            if (it.container?.visibility == View.GONE) {
                it.container?.visibility = View.VISIBLE
            }
            val adView = it.adObject as MaxAdView
            adView.startAutoRefresh()
        }
    }

    /**
     * Hides the ad view and its container and stops auto refresh for a single entry. Visibility
     * changes apply only to View objects, so interstitial and rewarded entries are not affected.
     */
    override fun pauseAd(adName: String) {
        adUnits[adName]?.let {
            if (it.adObject is View) {
                it.adObject.visibility = View.GONE
            }
            if (it.container is View) {
                it.container?.visibility = View.GONE
            }
            if (it.adObject is MaxAdView) {
                it.adObject.stopAutoRefresh()
            }
        }
    }

    /**
     * Mirrors pauseAd, but does nothing while isDisabled is set, so a global disableAds takes
     * precedence over resuming one ad.
     */
    override fun resumeAd(adName: String) {
        if (isDisabled)
            return

        adUnits[adName]?.let {
            if (it.container is View) {
                it.container?.visibility = View.VISIBLE
            }
            if (it.adObject is View) {
                it.adObject.visibility = View.VISIBLE
            }
            if (it.adObject is MaxAdView) {
                it.adObject.startAutoRefresh()
            }
        }
    }

    override fun showMediationDebugger(context: Activity) {
        AppLovinSdk.getInstance(context).showMediationDebugger()
    }

    /**
     * Returns true only when the stored rewarded ad reports isReady and showAd has been called. A
     * known but unready unit and an unknown name both return false; only the unknown case logs
     * "not found".
     */
    override fun showRewardedAd(adName: String): Boolean {
        adUnits[adName]?.let {
            val rewardedAd = it.adObject as MaxRewardedAd
            if (rewardedAd.isReady) {
                // Ready to show a rewarded ad
                rewardedAd.showAd()
                return true
            } else {
                Log.w(TAG, "Rewarded Ad is not ready")
            }
        }

        if (!adUnits.containsKey(adName))
            Log.w(TAG, "Rewarded Ad unit not found")

        return false
    }

    /**
     * Builds and registers the interstitial and its listener but does not call loadAd; the first
     * load is left to whoever receives the return value.
     */
    override fun createInterstitial(
        context: Activity,
        adName: String,
        adUnitId: String
    ): MaxInterstitialAd {
        val interstitialAd = MaxInterstitialAd(adUnitId, context)
        // A local var captured by the listener below, so the failure count is kept per
        // interstitial and reset on each successful load.
        var retryAttempt = 0
        adUnits[adName] = AdUnit(adUnitId, adName, interstitialAd)
        val listener: MaxAdListener = object : MaxAdListener {
            val adUnit = adUnits[adName]!!

            override fun onAdLoaded(maxAd: MaxAd) {
                Log.d(TAG, "${adUnit.name} - onAdLoaded")
                retryAttempt = 0
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                Log.d(TAG, "${adUnit.name} - onAdDisplayed")
            }

            override fun onAdHidden(maxAd: MaxAd) {
                // Loading again right after the ad closes keeps the next interstitial preparing
                // before the next show request.
                Log.d(TAG, "${adUnit.name} - onAdHidden")
                // Interstitial ad is hidden. Load the next ad
                (adUnit.adObject as MaxInterstitialAd).loadAd()
            }

            override fun onAdClicked(maxAd: MaxAd) {
                Log.d(TAG, "${adUnit.name} - onAdClicked")
            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                if (error == null)
                    return
                Log.d(
                    TAG,
                    "${adUnit.name} - onAdLoadFailed: ${error.code}, ${error.message}"
                )

                // Retry with exponential backoff, capped at 64 seconds
                retryAttempt++
                val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt.toDouble())).toLong())
                // Uses the same 2 s, 4 s, up to 64 s schedule as the rewarded retry, posted
                // through a Handler on the callback thread.
                Handler().postDelayed({ (adUnit.adObject as MaxInterstitialAd).loadAd() }, delayMillis)
            }

            override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                Log.d(TAG, "${adUnit.name} - onAdDisplayFailed")
                // Reload a new ad
                (adUnit.adObject as MaxInterstitialAd).loadAd()
            }
        }
        interstitialAd.setListener(listener)
        return interstitialAd

    }
}
