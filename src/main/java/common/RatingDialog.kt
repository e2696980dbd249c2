package common

import android.app.Activity
import androidx.preference.PreferenceManager
import app.billing.BillingManager
import app.common.R
import com.afollestad.materialdialogs.MaterialDialog

/** Asks for a rating of the app in the store, until the prompt has been answered once. */
object RatingDialog {
    private const val KEY_ANSWERED = "rating_answered"

    fun showRatingPrompt(activity: Activity) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        if (prefs.getBoolean(KEY_ANSWERED, false)) return
        val answered = { prefs.edit().putBoolean(KEY_ANSWERED, true).apply() }

        MaterialDialog(activity).show {
            message(R.string.rating_message)
            positiveButton(R.string.btn_rate) {
                answered()
                BillingManager.openStore(activity)
            }
            negativeButton(R.string.btn_later) { answered() }
        }
    }
}
