/*
 * Wraps a Play Billing client built on the given context and records in a flag whether setup has
 * finished. connect suspends the caller until setup finishes, starting the connection on the main
 * dispatcher of the passed scope. ConnectionListener then sets the flag and resumes the caller,
 * while a later disconnect clears the flag and shows a toast. hasActiveSubscription reads the
 * client's subscription purchases and matches them against three product ids.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.content.Context
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BillingManager @Suppress("UNUSED")
constructor(context: Context){
    private val appContext: Context = context
    private val listener: PurchaseListener = PurchaseListener()
    private val billingClient: BillingClient = BillingClient.newBuilder(appContext)
        .enablePendingPurchases()
        .setListener(listener)
        .build()
    private var connected = false
    fun setConnected(value: Boolean) {
        connected = value
    }
    fun getConnected() : Boolean {
        return connected
    }

    suspend fun connect(scope: CoroutineScope){
       // The caller resumes only when onBillingSetupFinished calls resume on this continuation, so
       // connect stays suspended until setup reports back.
       suspendCoroutine<Unit> { continuation ->
            scope.launch(Dispatchers.Main) {
                billingClient.startConnection(ConnectionListener(continuation, this@BillingManager))
            }
        }
    }

    class ConnectionListener(private val continuation: Continuation<Unit>, private val manager: BillingManager) : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            manager.setConnected(true)
            continuation.resume(Unit)
        }

        override fun onBillingServiceDisconnected() {
            manager.setConnected(false)
            Toast.makeText(manager.appContext, R.string.msg_error_billing_connect, Toast.LENGTH_SHORT).show()
        }
    }

    class PurchaseListener : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(
            billingResult: BillingResult,
            purchases: MutableList<Purchase>?
        ) {
        }

    }

    @Suppress("UNUSED")
    fun endConnection() {
        billingClient.endConnection()
    }

    /**
     * Returns true only when the query reports OK and at least one purchase has one of the three
     * listed skus; a non-OK code, a null list or an empty list all give false.
     */
    fun hasActiveSubscription(): Boolean {
        val result =  billingClient.queryPurchases("subs")
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // The isNullOrEmpty check just before guarantees that the !! here does not throw.
            if (!result.purchasesList.isNullOrEmpty()) return result.purchasesList!!.any {
                it.sku == "premium" || it.sku == "premium6m" || it.sku == "premium12m"
            }
        } else {
            result.toString()
        }
        return false
    }
}
