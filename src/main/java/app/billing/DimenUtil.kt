package app.billing

import android.content.res.Resources
import kotlin.math.roundToInt

object DimenUtil {
    /** Pixels of the given dp on this display. */
    fun dp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).roundToInt()
}
