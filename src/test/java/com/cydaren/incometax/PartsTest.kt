/*
 * Tests single pieces outside the main flows: the spinner adapter, the behavior that pins a bottom
 * view and pads the pager, EditText.validate, placing, pausing and resuming AppLovin banners and
 * medium rectangles, and reading AdsConfig from JSON, from resources and from Remote Config. A
 * system property points Remote Config at a JSON file; the cleanup clears it and fetches again so
 * later tests get the bundled config.
 */
package com.cydaren.incometax

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.applovin.mediation.ads.MaxAdView
import com.cydaren.ads.AdsConfig
import com.cydaren.ads.AppLovinNetwork
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    @After
    fun dropRemoteConfig() {
        System.clearProperty("firebase.remoteconfig.file")
        Firebase.remoteConfig.fetchAndActivate()
    }

    @Test
    fun spinnerDropDownRowsPairTitleWithSubtitleAndTheClosedSpinnerShowsTheActionBarLayout() {
        val activity = startApp().get()
        val adapter = ExtraSpinnerAdapter(activity, arrayOf("2560", "2558"), arrayOf("new", "old"), false)
        val parent = LinearLayout(activity)
        // The drop-down row for position 1 shows the second title and the second subtitle.
        assertEquals(listOf("2558", "old"), texts(adapter.getDropDownView(1, null, parent)))
        // The closed spinner shows the app name instead of the chosen entry.
        assertEquals(listOf(activity.getString(R.string.app_name)), texts(adapter.getView(1, null, parent)))
    }

    @Test
    fun fixedBottomViewIsPinnedToTheBottomAndPadsThePager() {
        val activity = startApp().get()
        val parent = CoordinatorLayout(activity)
        val pager = ViewPager(activity)
        val bottom = View(activity)
        val behavior = FixedBottomViewBehavior()
        parent.addView(pager, CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        parent.addView(bottom, CoordinatorLayout.LayoutParams(MATCH_PARENT, 100).apply { this.behavior = behavior })
        // Lays out an 800-pixel-high parent so that the 100-pixel bottom view has a place to go.
        parent.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 500, 800)

        assertTrue(behavior.layoutDependsOn(parent, bottom, pager))
        behavior.onDependentViewChanged(parent, bottom, pager)
        // 800 minus the bottom view's 100 puts its top at 700.
        assertEquals(700f, bottom.y)
        // The pager is padded by the bottom view's height so none of its content sits under it.
        assertEquals(100, pager.paddingBottom)
    }

    @Test
    fun validateShowsTheMessageWhileTheTextIsRejected() {
        val edit = EditText(startApp().get())
        edit.setText("12a")
        // The text already fails the check, so the message shows as soon as validate is called.
        edit.validate("digits only") { text -> text.all { it.isDigit() } }
        assertEquals("digits only", edit.error)
        edit.setText("123")
        assertNull(edit.error)
        // all on an empty string is true, so empty text passes the check and clears the message.
        edit.setText("")
        assertNull(edit.error)
        edit.setText("x")
        assertEquals("digits only", edit.error)
    }

    @Test
    fun configuredBannerAndMediumRectangleAreShownPausedAndResumed() {
        val activity = startApp().get()
        startAdsWithConfig(activity)
        val banner = LinearLayout(activity)
        AppLovinNetwork.initBannerAd(activity, banner)
        val mrec = LinearLayout(activity)
        AppLovinNetwork.initMediumRectangleAd(activity, "MRec", mrec)
        idle()
        assertTrue(banner.getChildAt(0) is MaxAdView)
        assertTrue(mrec.getChildAt(0) is MaxAdView)
        // An ad name that the config does not list places nothing.
        val unknown = LinearLayout(activity)
        AppLovinNetwork.initMediumRectangleAd(activity, "Missing", unknown)
        assertEquals(0, unknown.childCount)

        AppLovinNetwork.pauseAd("MRec")
        // Pausing an ad hides its container with GONE, and resuming shows it again.
        assertEquals(View.GONE, mrec.visibility)
        AppLovinNetwork.resumeAd("MRec")
        assertEquals(View.VISIBLE, mrec.visibility)
        banner.visibility = View.GONE
        // Refreshing the banner shows its container again after it was hidden.
        AppLovinNetwork.refreshBannerAd(activity)
        assertEquals(View.VISIBLE, banner.visibility)

        val interstitial = AppLovinNetwork.createInterstitial(activity, "Interstitial", "interstitial-unit")
        // The interstitial is kept under its name in the network's ad unit table.
        assertSame(interstitial, AppLovinNetwork.adUnits["Interstitial"]!!.adObject)
    }

    @Test
    fun adsConfigReadsItsJsonAndTheRemoteOneWinsOverTheBundledOne() {
        // The extra and more keys are not part of the config and are skipped; the round trip below
        // checks that toJson and fromJson keep the rest.
        val config = AdsConfig.fromJson(
            """{"appId":"app","adUnits":[{"id":"u1","name":"Banner","type":"banner","extra":1}],"items":{"I004":"m"},"more":0}"""
        )
        assertEquals("u1", config.getAdUnit("Banner")!!.id)
        assertNull(config.getAdUnit("MRec"))
        assertEquals(config, AdsConfig.fromJson(config.toJson()))

        val context = startApp().get()
        // Without a remote value the bundled config maps I004 to mrec-incomes.
        assertEquals("mrec-incomes", AdsConfig.fromRemoteConfigOrResource(context).items!!["I004"])
        val file = File.createTempFile("remote", ".json")
        // The remote file holds the whole config as a JSON string under the ads_config key.
        file.writeText(JSONObject().put("ads_config", config.toJson()).toString())
        System.setProperty("firebase.remoteconfig.file", file.path)
        Firebase.remoteConfig.fetchAndActivate()
        assertEquals(mapOf("I004" to "m"), AdsConfig.fromRemoteConfigOrResource(context).items)
    }
}
