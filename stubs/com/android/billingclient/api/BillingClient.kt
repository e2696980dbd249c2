/*
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid: nothing
 * is owned and a purchase flow ends cancelled, unless a test's own call to setPurchasedForTest has
 * marked the product as paid.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class Purchase(val products: List<String>, val purchaseToken: String)

class BillingClient private constructor() {
    /** Gets the response code and the purchases that a purchase flow completed. */
    var purchasesUpdatedListener: ((Int, List<Purchase>) -> Unit)? = null
    var isReady = false
        private set

    fun startConnection(onReady: () -> Unit) {
        isReady = true
        onReady()
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchases(onResult: (List<Purchase>) -> Unit) = onResult(paid.toList())

    fun launchBillingFlow(activity: Activity, productId: String) {
        val purchases = paid.filter { productId in it.products }
        purchasesUpdatedListener?.invoke(if (purchases.isEmpty()) USER_CANCELED else OK, purchases)
    }

    companion object {
        const val OK = 0
        const val USER_CANCELED = 1
        private val paid = mutableListOf<Purchase>()
        private val instance = BillingClient()

        fun getInstance(context: Context) = instance

        fun setPurchasedForTest(productId: String, purchased: Boolean) {
            paid.removeAll { productId in it.products }
            if (purchased) paid += Purchase(listOf(productId), "test-token-$productId")
        }
    }
}
