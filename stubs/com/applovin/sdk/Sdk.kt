/* Stand-in for the AppLovin SDK (an ad service that can't be had here): it starts at once, with no consent dialog to show. */
package com.applovin.sdk

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxMediatedNetworkInfo
import kotlin.math.roundToInt

class AppLovinSdkConfiguration {
    enum class ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    val consentDialogState = ConsentDialogState.DOES_NOT_APPLY
}

class AppLovinUserService {
    fun showConsentDialog(activity: Activity, onDismissed: () -> Unit) = onDismissed()
}

class AppLovinSdk private constructor() {
    val availableMediatedNetworks = emptyList<MaxMediatedNetworkInfo>()
    val userService = AppLovinUserService()

    fun setMediationProvider(provider: String) {}

    /**
     * Calls back at once on the calling thread; the real SDK finishes initializing asynchronously.
     */
    fun initializeSdk(onInitialized: (AppLovinSdkConfiguration) -> Unit) = onInitialized(AppLovinSdkConfiguration())

    fun showMediationDebugger() {}

    companion object {
        private val instance = AppLovinSdk()

        fun getInstance(context: Context) = instance
    }
}

object AppLovinPrivacySettings {
    fun isUserConsentSet(context: Context) = false
}

object AppLovinSdkUtils {
    class Size(val width: Int, val height: Int)

    fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600

    fun dpToPx(context: Context, dp: Int) = (dp * context.resources.displayMetrics.density).roundToInt()
}
