/*
 * Stand-in for Firebase Remote Config, which no registry serves and whose server can't be had here.
 * fetchAndActivate activates the string values of a local JSON object file named by the system
 * property "firebase.remoteconfig.file"; while it is unset the active values are empty, so getString
 * answers "" as for a key that the server does not hold.
 */
package com.google.firebase.remoteconfig

import com.google.firebase.Firebase
import org.json.JSONObject
import java.io.File

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 3600
    }
}

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings(FirebaseRemoteConfigSettings.Builder().apply(init).minimumFetchIntervalInSeconds)

class FirebaseRemoteConfig internal constructor() {
    private val activeValues = mutableMapOf<String, String>()
    /** There is no server to fetch from, so the fetch interval has nothing to limit. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {}

    fun fetchAndActivate() {
        val path = System.getProperty("firebase.remoteconfig.file")
        val values = if (path.isNullOrBlank()) JSONObject() else JSONObject(File(path).readText())
        activeValues.clear()
        values.keys().forEach { activeValues[it] = values.getString(it) }
    }

    fun getString(key: String): String = activeValues[key] ?: ""
}

private val instance = FirebaseRemoteConfig()

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = instance
