/*
 * Base for upgrade checks that keeps a purchase token in a PreferenceStore built over the default
 * shared preferences with a key joined from four private strings. A checkResult of 1 means an
 * upgrade is available. checkSavedPurchase sets it when a non-blank token is stored and, before
 * any check has completed, reports it to the registered listener through notifyVersionChecked.
 * Subclasses implement startUpgrade and finishUpgrade and use the token and check helpers.
 */
package app.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

abstract class UpgradeManager(context: Context, private val appVersionCode:Int)  {
    protected var lastCheckTime: Long = 0

    private val tag: String = "UpgradeManager"
    var checkResult = 0
        protected set
    private var listener: VersionCheckListener? = null
    private val appContext: Context
    protected val billing = BillingManager.getInstance(context)
    private val secretPart1 = "<secret-part-1>"
    private val secretPart2 = "<secret-part-2>"
    private val secretPart3 = "<secret-part-3>"
    private val secretPart4 = "<secret-part-4>"
    private val prefs:PreferenceStore
    // Key handed to the preference store
    private fun secretKey():String{return secretPart1 + secretPart2 + secretPart3 + secretPart4}
    protected fun checkSavedPurchase():Boolean {
        var isSaved= false
        val sToken = prefs.getString("purchaseToken",null)
        Log.w(tag, "Check saved purchase")
        // A blank token counts as no purchase here, while hasSavedPurchase only tests for null.
        if (sToken != null && sToken.isNotBlank()) {
            Firebase.crashlytics.log("Found local saved purchase")
            checkResult = 1
            if(!checkedOnce)
                notifyVersionChecked(1)
            else if(isUpgradeAvailable)
                refreshCheckResult()
            isSaved = true
        }
        return isSaved
    }
    protected var checkedOnce = false
        private set
    /**
     * Stores the given value as checkResult even with no listener; the listener, when set,
     * receives it.
     */
    protected fun notifyVersionChecked(version: Int) {
        Log.d("IabUpgradeManager", "doVersionChecked")
        this.checkResult = version
        val currentListener = listener
        if (currentListener != null) {
            currentListener.onVersionChecked(checkResult)
        }
    }
    protected fun refreshCheckResult(){ this.checkResult = checkResult }
    protected fun hasSavedPurchase():Boolean{
        return prefs.getString("purchaseToken",null) != null
    }
    val isUpgradeAvailable: Boolean
        get() = checkResult == 1

    protected fun savePurchaseToken(purchaseToken: String){
        prefs.edit().putString("purchaseToken", purchaseToken).commit()
    }

    fun setListener(listener: VersionCheckListener) {
        this.listener = listener
    }
    /**
     * Runs a billing check on resume only when BillingManager.shouldCheck allows it.
     */
    open fun onActivityResume(context: Activity) {if(BillingManager.shouldCheck(context)) BillingManager.check(context)}
    abstract fun startUpgrade()
    abstract fun finishUpgrade()
    interface VersionCheckListener {
        fun onVersionChecked(version: Int)
    }
    /**
     * Init blocks run after the property initializers above them, so all four key parts are set
     * when secretKey builds the store key.
     */
    init{
        this.appContext = context.applicationContext
        val prefsDefault = PreferenceManager.getDefaultSharedPreferences(context)
        this.prefs = PreferenceStore(context,prefsDefault,secretKey())
    }

    companion object
}
