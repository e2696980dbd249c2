package common

import android.content.Context

/** The app-wide instance, made once over the application context. */
class AppManager private constructor(val context: Context) {
    companion object {
        private var instance: AppManager? = null

        fun getInstance(context: Context): AppManager =
            instance ?: AppManager(context.applicationContext).also { instance = it }
    }
}
