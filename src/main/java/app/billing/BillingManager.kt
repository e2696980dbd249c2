package app.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import com.android.billingclient.api.BillingClient

/**
 * Checks for the remove-ads purchase through the app store's billing service and buys it. The
 * version it reports is 1 when the purchase is owned and 0 when it is not.
 */
class BillingManager(context: Context, appVersionCode: Int) : UpgradeManager(context, appVersionCode) {

    init {
        // A purchase completed from the menu is saved, so the next start finds it without the store.
        billing.purchasesUpdatedListener = { responseCode, purchases ->
            val purchase = purchases.find { PRODUCT_REMOVE_ADS in it.products }
            if (responseCode == BillingClient.OK && purchase != null) {
                savePurchaseToken(purchase.purchaseToken)
                notifyVersionChecked(1)
            }
        }
    }

    override fun startUpgrade() {
        if (checkSavedPurchase()) return
        billing.startConnection {
            billing.queryPurchases { purchases ->
                val purchase = purchases.find { PRODUCT_REMOVE_ADS in it.products }
                purchase?.let { savePurchaseToken(it.purchaseToken) }
                notifyVersionChecked(if (purchase != null) 1 else 0)
            }
        }
    }

    override fun finishUpgrade() {
        billing.endConnection()
    }

    companion object {
        private const val PRODUCT_REMOVE_ADS = "remove_ads"

        fun getInstance(context: Context): BillingClient = BillingClient.getInstance(context)

        fun getPackageInfo(context: Context): PackageInfo =
            context.packageManager.getPackageInfo(context.packageName, 0)

        fun openStore(context: Context) {
            val uri = Uri.parse("market://details?id=${context.packageName}")
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        fun openFeedback(context: Context) {
            val appName = context.applicationInfo.loadLabel(context.packageManager)
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, "$appName ${getPackageInfo(context).versionName}")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** The app's own identity, from which PreferenceStore makes its key. */
        fun getAppSecret(context: Context): String = context.packageName

        /** A purchase can start once the store connection is up. */
        fun shouldCheck(context: Activity): Boolean = getInstance(context).isReady

        fun check(context: Activity) {
            getInstance(context).launchBillingFlow(context, PRODUCT_REMOVE_ADS)
        }
    }
}
