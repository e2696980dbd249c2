/* Stand-in for Amazon Publisher Services (an ad service that can't be had here): every bid request answers with no bid. */
package com.amazon.device.ads

import android.content.Context

class AdError(val message: String)

class DTBAdResponse

interface DTBAdCallback {
    fun onFailure(adError: AdError)
    fun onSuccess(dtbAdResponse: DTBAdResponse)
}

enum class DTBAdNetwork { MAX }

class DTBAdNetworkInfo(val network: DTBAdNetwork)

enum class MRAIDPolicy { CUSTOM }

class DTBAdSize(val width: Int, val height: Int, val slotUUID: String)

class DTBAdRequest {
    fun setSizes(vararg sizes: DTBAdSize) {}

    fun loadAd(callback: DTBAdCallback) = callback.onFailure(AdError("No bid"))
}

object AdRegistration {
    fun getInstance(appId: String, context: Context) = this

    fun setAdNetworkInfo(info: DTBAdNetworkInfo) {}

    fun setMRAIDSupportedVersions(versions: Array<String>) {}

    fun setMRAIDPolicy(policy: MRAIDPolicy) {}

    fun enableTesting(enabled: Boolean) {}

    fun enableLogging(enabled: Boolean) {}
}
