/*
 * Builds an ads configuration by decoding JSON from Firebase Remote Config or a bundled raw
 * resource. Every companion factory ends in fromJson, callers then look up ad units by name, and
 * toJson turns an instance back into JSON.
 */
package com.cydaren.ads

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class AdsConfig(
    val network: String = "",
    val appId: String = "",
    val apsAppId: String = "",
    val adUnits: List<AdUnit>? = null,
    val mediations: List<Mediation>? = null,
    val items: Map<String, String>? = null,
) {
    @Serializable
    data class AdUnit(
        val id: String,
        val name: String,
        val type: String,
        val apsSlot: String = "",
    )

    @Serializable
    data class Mediation(
        val network: String,
        val params: Map<String, String>? = null,
    )

    /**
     * Returns the first unit with a matching name, so later duplicates are unreachable; null when
     * adUnits is null or nothing matches.
     */
    fun getAdUnit(name: String): AdUnit? = adUnits?.find { it.name == name }

    companion object {
        private val json =
            Json {
                // Unknown JSON keys are skipped instead of failing the decode.
                ignoreUnknownKeys = true
            }

        fun fromJson(data: String): AdsConfig = json.decodeFromString(serializer(), data)

        fun fromRawResource(context: Context): AdsConfig {
            val inputStream = context.resources.openRawResource(R.raw.ads)
            val bytes = ByteArray(inputStream.available())
            inputStream.use { it.read(bytes) }
            // A blank resource becomes "{}", which decodes to every default: empty strings and
            // null collections.
            val jsonString = String(bytes, Charsets.UTF_8).ifBlank { "{}" }
            return fromJson(jsonString)
        }

        fun fromRemoteConfig(configName: String = "ads_config"): AdsConfig {
            val jsonString = Firebase.remoteConfig.getString(configName)
            return fromJson(jsonString)
        }

        fun fromRemoteConfigOrResource(
            context: Context,
            configName: String = "ads_config",
        ): AdsConfig {
            // A remote value of exactly "{}" also counts as empty here, so the bundled resource is
            // used.
            val jsonString = Firebase.remoteConfig.getString(configName)
            // An empty remote value falls back to the bundled raw resource
            return if (jsonString.isNotBlank() && jsonString != "{}") {
                fromJson(jsonString)
            } else {
                fromRawResource(context)
            }
        }
    }

    fun toJson(): String = Json.encodeToString(serializer(), this)
}
