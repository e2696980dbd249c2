/* Stand-in for Firebase Analytics, which no registry serves: events are written to the log. */
package com.google.firebase.analytics.ktx

import android.os.Bundle
import android.util.Log
import com.google.firebase.ktx.Firebase

class FirebaseAnalytics internal constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name $params")
    }
}

private val instance = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = instance
