/*
 * Starts the calculator screen under Robolectric and checks that unpaid starts place ads in rows
 * I004 and S005, that buying remove_ads from the menu takes them off and hides the menu item, and
 * that the saved token keeps them off on the next start. It also walks a rewarded ad's status
 * through its three values and checks that PreferenceStore reads back what it stores encrypted.
 * The test purchase flag is reset after each test, so tests don't share an owned purchase.
 */
package com.cydaren.incometax

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.billing.PreferenceStore
import com.android.billingclient.api.BillingClient
import com.applovin.mediation.ads.MaxAdView
import com.cydaren.ads.AppLovinNetwork
import com.cydaren.ads.RewardStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdsAndPurchaseTest {
    @After
    fun unpaid() = BillingClient.setPurchasedForTest("remove_ads", false)

    /**
     * Gives the first child of a row's ad container only while the container is visible and not
     * empty, so null means the row shows no ad.
     */
    private fun TaxCalculatorActivity.rowAd(page: Int, id: String): View? =
        rowHolder(page, id).itemAd.takeIf { it.visibility == View.VISIBLE && it.childCount > 0 }?.getChildAt(0)

    private fun TaxCalculatorActivity.removeAdsItem() =
        findViewById<Toolbar>(R.id.main_toolbar).menu.findItem(R.id.menuRemoveAds)

    @Test
    fun unpaidStartShowsAdsInRowsI004AndS005() {
        val activity = startApp().get()
        assertTrue(activity.rowAd(0, "I004") is MaxAdView)
        assertTrue(activity.rowAd(2, "S005") is MaxAdView)
        assertNull(activity.rowAd(0, "I001"))
        assertTrue(activity.removeAdsItem().isVisible)
        // The start initialized the network, so a later initialize does not start it again.
        assertTrue(AppLovinNetwork.isInitialized)

        // A holder rebound to another row keeps neither the first row's top space nor the ad row's stretch.
        val adRow = activity.rowHolder(0, "I004")
        val incomes = activity.page(0).adapter!!
        // Binding position 0 gives the holder the first row's layout; binding position 1
        // afterwards must undo it.
        incomes.bindViewHolder(adRow, 0)
        incomes.bindViewHolder(adRow, 1)
        assertEquals(0, adRow.container.paddingTop)
        assertEquals(0, adRow.container.minimumHeight)
        // Int.MAX_VALUE means no height limit is left on the description.
        assertEquals(Int.MAX_VALUE, adRow.itemDesc.maxHeight)
    }

    @Test
    fun purchaseRemovesAdsAndHidesTheMenuItemAndTheSavedTokenKeepsThemOff() {
        val activity = startApp().get()
        // Unpaid, the store's purchase flow ends without a purchase.
        activity.menu(R.id.menuRemoveAds)
        assertTrue(activity.rowAd(0, "I004") is MaxAdView)

        // With the flag set, the same menu action completes the purchase, and the ad row and the
        // menu item go away at once.
        BillingClient.setPurchasedForTest("remove_ads", true)
        activity.menu(R.id.menuRemoveAds)
        assertNull(activity.rowAd(0, "I004"))
        assertFalse(activity.removeAdsItem().isVisible)

        // The next start finds the saved token without asking the store.
        BillingClient.setPurchasedForTest("remove_ads", false)
        val next = startApp().get()
        assertNull(next.rowAd(0, "I004"))
        assertNull(next.rowAd(2, "S005"))
        assertFalse(next.removeAdsItem().isVisible)
    }

    @Test
    fun rewardStatusGoesFromNoneToRewardedToExpiredToNone() {
        val activity = startApp().get()
        startAdsWithConfig(activity)
        // Counts reward callbacks, so the test can see that showing the ad grants exactly one
        // reward.
        var rewards = 0
        AppLovinNetwork.initRewardedAd(activity) { _, _ -> rewards++ }
        idle()
        assertEquals(RewardStatus.NONE, AppLovinNetwork.checkVideoRewardedStatus(activity))

        // A shown ad returns true and fires the callback once; its reward is then saved as
        // REWARDED.
        assertTrue(AppLovinNetwork.showRewardedAd())
        assertEquals(1, rewards)
        assertEquals(RewardStatus.REWARDED, AppLovinNetwork.checkVideoRewardedStatus(activity))
        // Expiring and then clearing the saved reward moves the status to EXPIRED and then back to
        // NONE.
        AppLovinNetwork.makeRewardedExpire(activity)
        assertEquals(RewardStatus.EXPIRED, AppLovinNetwork.checkVideoRewardedStatus(activity))
        AppLovinNetwork.clearRewardedInfo(activity)
        assertEquals(RewardStatus.NONE, AppLovinNetwork.checkVideoRewardedStatus(activity))
    }

    @Test
    fun preferenceStoreReadsBackWhatItKeepsEncrypted() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val store = PreferenceStore(context, prefs, "secret")
        // Chained puts share one editor; each number is stored as encrypted text.
        store.edit().putString("purchaseToken", "token-123").putInt("count", 3).putLong("start", 42L).commit()

        assertEquals("token-123", store.getString("purchaseToken", null))
        assertEquals(3, store.getInt("count", 0))
        assertEquals(42L, store.getLong("start", 0L))
        // The raw preferences must not hold the token in plain text anywhere.
        assertFalse(prefs.all.values.any { it.toString().contains("token-123") })
        // Another secret can't read the values. Its random IV may let a wrong key pass the padding
        // check, so only the plain text is ruled out; a value that is no cipher text gives the default.
        assertNotEquals("token-123", PreferenceStore(context, prefs, "other").getString("purchaseToken", "none"))
        // Written straight through the raw preferences, so the store meets a value it cannot
        // decrypt.
        prefs.edit().putString("plain", "abc").commit()
        assertEquals("none", store.getString("plain", "none"))

        // apply updates the in-memory values at once, so the removed count already reads as the
        // default -1.
        store.edit().remove("count").apply()
        assertEquals(-1, store.getInt("count", -1))
    }
}
