/*
 * Provides the shared base for ad mediation networks. Subclasses supply the network-specific
 * hooks: startup, ad view creation, interstitials, rewarded ads, and pause, resume and destroy.
 * This class looks up ad units in an AdsConfig and routes banner, MRec and rewarded requests to
 * those hooks. initialize with autoSelectConfig must run first, since the init methods read
 * adsConfig and create nothing while it is null. isDisabled and the View objects in adUnits are
 * shared state that disableAds and enableAds toggle. Rewarded grants are saved per ad name in
 * preferences as a start time, an amount and a type, and checkVideoRewardedStatus reads them back.
 */
package com.cydaren.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.preference.PreferenceManager

import app.billing.BillingManager
import app.billing.PreferenceStore

import com.applovin.mediation.ads.MaxAdView

import java.util.Calendar
import java.util.Locale

/**
 * Base class for ad network mediation.
 */
abstract class AdNetwork {

    open val TAG = "AdNetwork"
    /*
    * Use test id; the getter always reports false
    */
    var useTestUnit: Boolean = false
        get() = false
    abstract val xmlTag : String

    var testMode = false
    /**
     * Set only by initialize when autoSelectConfig is true. While it is null, initBannerAd,
     * initMediumRectangleAd and the name-based initRewardedAd find no ad unit.
     */
    private var adsConfig : AdsConfig? = null
    /**
     * This class never adds entries here. It only reads them in adUnitFromId, disableAds and
     * enableAds.
     */
    val adUnits = mutableMapOf<String, AdUnit>()

    /*
     customize a reward condition
    */
    var isRewarded = false
    /**
     * The default is a no-op, so invoking it before a real callback is assigned has no effect.
     */
    var rewardEvent: (Int, String) -> Unit = { _: Int, _: String -> }
    /*
          customize a reward ad units
     */
    var rewardAdUnitId: String = ""


    var isDisabled = false
    var isInitialized = false
        private set


    /**
     * isTest matches the name case-insensitively, so a unit named "Banner_TEST" is a test unit.
     * Only an adObject that is a View is affected by disableAds and enableAds.
     */
    data class AdUnit(var id: String, var name: String, val adObject: Any? = null, var container: ViewGroup? = null, var loaded: Boolean = false, var frequency: String = "") {
        val isTest: Boolean
            get() = name.lowercase(Locale.getDefault()).contains("test")
    }

    /**
     * Each rewarded helper builds a fresh store over the default shared preferences, using the app
     * secret from BillingManager.
     */
    private fun createPrefs(context: Context): PreferenceStore {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return PreferenceStore(context, prefs, BillingManager.getAppSecret(context))
    }

    fun adUnitFromId(adUnitId: String): AdUnit {
        // firstNotNullOf throws NoSuchElementException when no unit has this id. If ids are
        // duplicated, the first match in map iteration order wins.
        return adUnits.firstNotNullOf { if (it.value.id == adUnitId) it.value else null }
    }

    abstract fun showMediationDebugger(activity: Activity)

    abstract fun createAdView(activity: Activity, adName: String, adUnitId: String, container: ViewGroup?, height: Int = ViewGroup.LayoutParams.MATCH_PARENT,
                              width: Int = ViewGroup.LayoutParams.MATCH_PARENT, collapsible: Boolean = false, keywords: String = "", callback: ((View) -> Unit)? = null): MaxAdView?

    abstract fun createInterstitial(activity: Activity, adName: String, adUnitId: String): Any

    protected abstract fun initNetwork(activity: Activity, appId: String, debug: Boolean, onInitialized: () -> Unit)

    fun initBannerAd(context: Activity, bannerLayout: LinearLayout, adName: String = "Banner", keywords: String = ""){
        // banner ad
        if (isDisabled) return
        // Clearing the layout keeps at most one banner in it, because createBanner adds a new view
        // on every call.
        if (bannerLayout.childCount > 0 ){  // just in case, remove other ad view
            Log.w(TAG, "Banner ad is already exists, remove it.")
            bannerLayout.removeAllViews()
        }

        // disableAds can hide a layout as the parent of an ad view, so a layout hidden that way is
        // shown again before a new banner goes in.
        if (bannerLayout.visibility == View.GONE) bannerLayout.visibility = View.VISIBLE

        // With no config or no matching unit, nothing is created and nothing is logged, unlike the
        // MRec path. The APS slot id is stored before the view is built.
        adsConfig?.getAdUnit(adName)?.let { adUnit ->
            AmazonAPS.adSlotId = adUnit.apsSlot
            val height = calculateBannerHeight()
            createBanner(context, adName, adUnit.id, bannerLayout, height, keywords)
        }
    }

    open fun createBanner(context: Activity, adName: String, adUnitId: String, group: ViewGroup?, height: Int, keywords: String): ViewGroup? {
        // The width falls back to MATCH_PARENT, and no callback is passed.
        return createAdView(context, adName, adUnitId, group, height, collapsible = false, keywords = keywords)
    }

    abstract fun refreshBannerAd(activity: Activity, adName: String = "Banner")

    fun initMediumRectangleAd(context: Activity, adName: String,
                              adLayout: LinearLayout, collapsible: Boolean = false,
                              keywords: String = "") {
        if (isDisabled) return
        if (adLayout.childCount > 0 ) // just in case, remove other ad view
        {
            Log.w(TAG, "MRec ad is already exists, remove it.")
            adLayout.removeAllViews()
        }

        adsConfig?.getAdUnit(adName)?.let { adUnit ->
            AmazonAPS.adSlotId = adUnit.apsSlot
            createMediumRectangleAd(context, adName, adUnit.id, adLayout, collapsible, keywords)
        } ?: Log.w(TAG, "MRec Ad unit not found ($adName).")
    }

    open fun createMediumRectangleAd(context: Activity, adName: String, adUnitId: String,
                                     group: ViewGroup? = null, collapsible: Boolean = false,
                                     keywords: String = "", callback: ((View) -> Unit)? = null): ViewGroup? {
        // The sizes are positional, and height comes before width in createAdView, so this gives a
        // box 250 tall by 300 wide.
        return createAdView(context, adName, adUnitId, group, 250, 300, collapsible, keywords, callback)
    }

    // in the abstract class, create an abstract property that child classes can override
    abstract val TEST_UNIT_BANNER: String
    abstract val TEST_UNIT_MEDIUM_REC: String
    abstract val TEST_UNIT_REWARDED_VIDEO: String

    /**
     * The base class treats every view as a non-test view. Subclasses may override this.
     */
    open fun isDebugOrTest(view: View?): Boolean {
        return false
    }

    abstract fun pauseAdView(activity: Activity)
    abstract fun resumeAdView(activity: Activity)
    abstract fun destroyAdView()
    /**
     * Both the ad view and its parent container are hidden. enableAds shows both again.
     */
    open fun disableAds() {
        Log.d(TAG, "disableAds (base)")
        isDisabled = true
        // Only adObjects that are Views, and their ViewGroup parents, are hidden. The isDisabled
        // flag also makes later initBannerAd and initMediumRectangleAd calls return early.
        adUnits.forEach { entry->
            val adUnit = entry.value
            if (adUnit.adObject is View) {
                adUnit.adObject.visibility = View.GONE
                if (adUnit.adObject.parent is ViewGroup) (adUnit.adObject.parent as ViewGroup).visibility = View.GONE
            }
        }
    }

    open fun enableAds() {
        Log.d(TAG, "enableAds (base)")
        isDisabled = false
        adUnits.forEach { entry->
            val adUnit = entry.value
            if (adUnit.adObject is View) {
                adUnit.adObject.visibility = View.VISIBLE
                if (adUnit.adObject.parent is ViewGroup) (adUnit.adObject.parent as ViewGroup).visibility = View.VISIBLE
            }
        }
    }

    fun initRewardedAd(context: Activity, adName: String, rewardEvent: (Int, String) -> Unit) {
        // The grant is saved under adName before the caller's callback runs, while adUnit.name
        // goes to the network. If no unit is found, nothing is set up.
        adsConfig?.getAdUnit(adName)?.let { adUnit ->
            initRewardedAd(context, adUnit.name, adUnit.id) { amount, type ->
                saveRewarded(context, adName, amount, type)
                rewardEvent(amount, type)
            }
        }
    }

    fun initRewardedAd(context: Activity, rewardEvent: (Int, String) -> Unit) {
        initRewardedAd(context, "Rewarded", rewardEvent)
    }

    abstract fun initRewardedAd(activity: Activity, adName: String, adUnitId: String, rewardEvent: (amount: Int, type: String) -> Unit)
    abstract fun showRewardedAd(adName: String = "Rewarded"): Boolean
    abstract fun pauseAd(adName: String)
    abstract fun resumeAd(adName: String)

    fun initialize(context: Activity, autoSelectConfig: Boolean = true, onInitialized: (AdNetwork) -> Unit) {
        if (isInitialized == false) {
            Log.d(TAG, "initialize network mediation")
            if (autoSelectConfig) {
                adsConfig = AdsConfig.fromRemoteConfigOrResource(context)
                adsConfig?.let { config ->
                    if (config.apsAppId.isNotBlank()) AmazonAPS.initialize(context, config.apsAppId)
                    // isInitialized becomes true only when the subclass invokes this callback. A
                    // second initialize call before that happens starts the network again.
                    initNetwork(context, config.appId, false) { isInitialized = true; onInitialized(this) }
                }
                // A missing config disables ads, and onInitialized is never called in that case.
                if (adsConfig == null) {
                    isDisabled = true
                }
            } else {
                // The network starts with a blank app id, and adsConfig stays null.
                initNetwork(context, "", false) { isInitialized = true; onInitialized(this) }
            }
        } else {
            Log.d(TAG, "Network Mediation is already initialized")
            // A repeat call re-enables ads even after disableAds. It also calls onInitialized
            // synchronously.
            isInitialized = true
            enableAds()
            onInitialized(this)
        }
    }

    fun checkVideoRewardedStatus(context: Context, adName: String = "Rewarded") : RewardStatus {
        val prefs = createPrefs(context)
        val rewardedAmt = prefs.getInt("rewarded_${adName}_amount", 0)
        Log.d(TAG, "checkVideoRewardedStatus, rewardedAmt = $rewardedAmt")
        if (rewardedAmt > 0) {
            val rewardedStart = prefs.getLong("rewarded_${adName}_start", 0L)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = rewardedStart
            // The amount counts calendar days whatever type was saved. For example, amount 3
            // started at time T gives REWARDED until T plus 3 days and EXPIRED after that.
            calendar.add(Calendar.DAY_OF_MONTH, rewardedAmt)
            // The comparison is strict, so at exactly the end time the status is EXPIRED.
            return if (calendar.after(Calendar.getInstance()))
                RewardStatus.REWARDED
            else
                RewardStatus.EXPIRED
        }
        return RewardStatus.NONE
    }

    fun clearRewardedInfo(context: Context, adName: String = "Rewarded"){
        Log.d(TAG, "clearRewardedInfo")
        // All three keys for this ad name are removed, so checkVideoRewardedStatus then returns
        // NONE.
        createPrefs(context).edit().let {
            it.putInt("rewarded_${adName}_amount", 0)
            it.remove("rewarded_${adName}_amount")
            it.remove("rewarded_${adName}_start")
            it.remove("rewarded_${adName}_type")
            it.apply()
        }
    }

    fun makeRewardedExpire(context: Context, adName: String = "Rewarded"){
        Log.d(TAG, "makeRewardedExpire")
        createPrefs(context).edit().let {
            // A start of 0 puts the end date amount days after the epoch, which has already
            // passed. The amount is kept, so the status reads EXPIRED rather than NONE.
            it.putLong("rewarded_${adName}_start",0L)
            it.apply()
        }
    }

    fun saveRewarded(context: Activity, adName: String, amount: Int, type: String) {
        Log.d(TAG, "saveRewarded, amount = $amount")
        createPrefs(context).edit().let {
            // The start is reset to now, so a new reward restarts the period instead of extending
            // the remaining one.
            it.putLong("rewarded_${adName}_start", System.currentTimeMillis())
            // An amount of 0 is stored as 1, so every grant lasts at least one day. A blank type
            // is stored as "day".
            it.putInt("rewarded_${adName}_amount", if (amount == 0) 1 else amount)
            it.putString("rewarded_${adName}_type", if (type.isBlank()) "day" else type)
            it.apply()
        }
    }

}
