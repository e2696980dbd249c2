/* Stand-in for Firebase Crashlytics, which no registry serves: messages are written to the log. */
package com.google.firebase.crashlytics.ktx

import android.util.Log
import com.google.firebase.ktx.Firebase

class FirebaseCrashlytics internal constructor() {
    fun log(message: String) {
        Log.i("FirebaseCrashlytics", message)
    }
}

private val instance = FirebaseCrashlytics()

val Firebase.crashlytics: FirebaseCrashlytics
    get() = instance
