/*
 * Extension functions that forward named events to Firebase Analytics, with no parameters, one
 * key-value pair or a whole Bundle, and send exception summaries to Crashlytics.
 */
package app.billing

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

fun Context.logEvent(eventName: String) {
    Firebase.analytics.logEvent(eventName, null)
}

fun Context.logEventWithParam(eventName: String, key: String, value: String) {
    Firebase.analytics.logEvent(eventName,
        bundleOf(key to value))
}

fun Context.logEventWithParams(eventName: String, params: Bundle) {
    Firebase.analytics.logEvent(eventName, params)
}


/**
 * Only a line made of the class name and message goes to the Crashlytics log; no exception or
 * stack trace is recorded.
 */
fun Context.logException(e: Exception) {
    Firebase.crashlytics.log("${e.javaClass.kotlin.simpleName}: ${e.message}")
}
