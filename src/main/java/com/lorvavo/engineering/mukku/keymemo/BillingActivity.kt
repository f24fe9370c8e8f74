/*
 * Runs a subscription purchase screen on the Play Billing Library. onResume builds one
 * BillingClient, and once its setup finishes the activity shows subscription history in one text
 * view and owned subscriptions in another, remembering the owned plan and its purchase token. Each
 * plan button, once that owned plan is known, fetches that plan's details off the main thread and
 * launches the billing flow, replacing the owned plan when it differs. New purchases arrive in the
 * purchases-updated listener and are acknowledged; an acknowledgement with an OK code refreshes
 * both views and stores a premium flag in shared preferences, which checkPremium can also set
 * through BillingManager.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The activity is its own CoroutineScope, so bare launch calls start on the main dispatcher as
 * children of job.
 */
class BillingActivity  : AppCompatActivity(), CoroutineScope {
    private lateinit var billingClient: BillingClient
    private lateinit var clientStateListener: BillingClientStateListener
    private lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    private lateinit var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener
    private lateinit var purchaseHistoryResponseListener:PurchaseHistoryResponseListener
    private lateinit var statusText: TextView
    private lateinit var historyText: TextView
    private lateinit var googleBilling: BillingManager

    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Empty until showActivePurchases runs, "none" when nothing is owned, otherwise the SKU of the
     * last listed purchase; the plan buttons ignore taps while it is empty.
     */
    private var currentSku = ""
    /**
     * Token of the same purchase as currentSku, used to name the old subscription when switching
     * plans.
     */
    private var purchaseToken = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        this.setSupportActionBar(toolbar)

        // Logs an event named after this screen with an empty parameter bundle.
        val bundle = Bundle()
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("BillingActivity", bundle)

        statusText = findViewById(R.id.billing_status_text)
        historyText = findViewById(R.id.billing_history_text)

        // Opens the store's subscription management page with a view intent, since cancelling
        // happens outside the app.
        findViewById<TextView>(R.id.billing_cancel).setOnClickListener {
            val uri = Uri.parse("https://play.google.com/store/account/subscriptions")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            startActivity(intent)
        }

        val buttonBilling = findViewById<Button>(R.id.button_billing)
        val buttonBilling6 = findViewById<Button>(R.id.button_billing6m)
        val buttonBilling12 = findViewById<Button>(R.id.button_billing12m)

        // All three buttons share this list; each click clears it and adds one plan id, so
        // showBillingDialog always reads that id at index 0, and the four starting entries are
        // discarded on the first click.
        val skuList = arrayListOf<String>()
        skuList.add("android.test.purchased")
        skuList.add("premium")
        skuList.add("premium6m")
        skuList.add("premium12m")

        // Example: with currentSku "none" this buys "premium" outright; with currentSku
        // "premium6m" it replaces that plan.
        buttonBilling.setOnClickListener {
            if (currentSku != "") {
                skuList.clear()
                skuList.add("premium")
                showBillingDialog(skuList, this, this)
            }
        }

        buttonBilling6.setOnClickListener {
            if (currentSku != "") {
                skuList.clear()
                skuList.add("premium6m")
                showBillingDialog(skuList, this, this)
            }
        }

        buttonBilling12.setOnClickListener {
            if (currentSku != "") {
                skuList.clear()
                skuList.add("premium12m")
                showBillingDialog(skuList, this, this)
            }
        }

        clientStateListener = object : BillingClientStateListener {
            // Both queries run whatever the setup result code is, filling the history and status
            // views.
            override fun onBillingSetupFinished(result: BillingResult) {
                queryPurchaseHistory()
                showActivePurchases()
            }

            // Only a toast is shown here; this class makes no reconnection attempt.
            override fun onBillingServiceDisconnected() {
                Toast.makeText(
                    this@BillingActivity,
                    R.string.msg_error_billing_connect, Toast.LENGTH_SHORT
                ).show()
            }
        }

        purchasesUpdatedListener = object : PurchasesUpdatedListener {
            override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
                // Cancelled and already-owned results are deliberately silent; any other failure
                // toasts the localized message with the numeric code appended, e.g. code 6 shows
                // the message followed by "6".
                if(result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for(purchase in purchases) {
                        acknowledgePurchase(purchase)
                    }
                } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
                    // User cancelled
                } else if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // Item already owned
                } else {
                    val errorMessage = "error" + result.responseCode
                    val pref = this@BillingActivity.resources.getString(R.string.msg_error_payment)
                    Toast.makeText(this@BillingActivity,pref + result.responseCode,Toast.LENGTH_LONG).show()
                }
            }
        }

        acknowledgePurchaseResponseListener = object : AcknowledgePurchaseResponseListener {
            // Both views are refreshed after every acknowledgement, but the premium flag is set
            // only when the response is OK.
            override fun onAcknowledgePurchaseResponse(result: BillingResult) {
                result.responseCode.toString()
                queryPurchaseHistory()
                showActivePurchases()
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    savePremium(this@BillingActivity,true)
                }
            }
        }

        purchaseHistoryResponseListener = object : PurchaseHistoryResponseListener {
            override fun onPurchaseHistoryResponse(
                result: BillingResult,
                purchaseHistory: MutableList<PurchaseHistoryRecord>?
            ) {
                val ret = result.responseCode
                if(ret == BillingClient.BillingResponseCode.OK) {
                    // A null or empty list counts as no history rather than an error.
                    if(purchaseHistory == null || purchaseHistory.isEmpty()) {
                        val noHistory = this@BillingActivity.resources.getString(R.string.billing_no_history)
                        historyText.text = noHistory
                    } else {
                        val dateFmt = SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.getDefault())
                        var history = ""
                        // Shows at most the first five records, one "sku-yyyy/MM/dd-HH:mm:ss" line
                        // each, with purchaseTime in epoch milliseconds formatted in the default
                        // time zone.
                        for(item in purchaseHistory.take(5)) {
                            val buyDt = Date(item.purchaseTime)
                            item.toString()
                            history = history + item.sku + "-" + dateFmt.format(buyDt) + "\n"
                        }
                        historyText.text = history
                    }
                } else {
                    Toast.makeText(this@BillingActivity,R.string.msg_error_history_connect,Toast.LENGTH_SHORT).show()
                }

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the connection opened by createBillingClient.
        billingClient.endConnection()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Building only once keeps a return from the billing flow or another app from opening a
        // second connection; the listeners it reads are assigned in onCreate, which runs first.
        if(!::billingClient.isInitialized)
            billingClient = createBillingClient()
    }

    private fun queryPurchaseHistory() {
        // Asynchronous; the result reaches purchaseHistoryResponseListener.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS,purchaseHistoryResponseListener)
    }

    private fun showActivePurchases() {
        // Returns a result object directly instead of through a callback.
        val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        if(result.responseCode == BillingClient.BillingResponseCode.OK) {
            val purchases = result.purchasesList
            if (purchases == null || purchases.isEmpty()) {
                val noHistory = resources.getString(R.string.billing_no_item)
                statusText.text = noHistory
                currentSku = "none"
            } else {
                var purchaseList = ""
                // Every owned subscription is listed in the text, but currentSku and purchaseToken
                // keep only the last one.
                for(item in purchases) {
                    purchaseList += "PlanID: " + item.sku + "\n" + "OrderID: " + item.orderId + "\n\n"
                    currentSku = item.sku
                    purchaseToken = item.purchaseToken
                }
                statusText.text = purchaseList
            }
        } else {
            Toast.makeText(this,R.string.msg_error_query_connect,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The listener and pending-purchase support must be set before build; startConnection returns
     * at once and later calls clientStateListener.
     */
    private fun createBillingClient(): BillingClient {
        val builder = BillingClient.newBuilder(this)
        builder.setListener(purchasesUpdatedListener)
        builder.enablePendingPurchases()
        val client = builder.build()
        client.startConnection(clientStateListener)
        return client
    }

    /**
     * Turns the SKU-details callback into a coroutine resume, passing the list through whatever
     * the response code, so callers treat null as failure.
     */
    private class SkuDetailsCallback(private val continuation: Continuation<List<SkuDetails>?>):
        SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(result: BillingResult, skuDetails: MutableList<SkuDetails>?) {
            skuDetails.toString()
            continuation.resume(skuDetails)
        }
    }

    /**
     * Suspends until the SKU-details query for these subscription ids calls back.
     */
    suspend fun querySkuDetails(skuList: List<String>) = suspendCoroutine<List<SkuDetails>?> { continuation ->
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        skuList.toString()
        billingClient.querySkuDetailsAsync(params.build(), SkuDetailsCallback(continuation))
    }

    private fun showBillingDialog(skuList: List<String>,scope: CoroutineScope,activity: Activity) {
        // Runs on an IO worker, waiting there for the details, and stops silently on a null or
        // empty result.
        scope.launch(Dispatchers.IO) {
            val skuDetails = runBlocking{querySkuDetails(skuList)} ?: return@launch
            val billingFlowParams : BillingFlowParams
            skuDetails.toString()
            if(skuDetails.isEmpty()) return@launch
            // Example: currentSku "premium" with skuList ["premium12m"] takes the replacement
            // branch, passing "premium" and its token; that mode makes the switch take effect at
            // once, with the new price applying from the next renewal.
            if(currentSku == "none" || currentSku == skuList[0]) {
                billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails[0]).build()
            } else {
                // Replace the current subscription
                billingFlowParams = BillingFlowParams.newBuilder()
                    .setOldSku(currentSku, purchaseToken)
                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION)
                    .setSkuDetails(skuDetails[0]).build()
            }
            // launchBillingFlow has to run on the main thread, so only this call leaves the IO
            // worker.
            withContext(Dispatchers.Main) {
                billingClient.launchBillingFlow(activity,billingFlowParams)
            }
            skuDetails.toString()
        }
    }

    /**
     * Launched on this activity's scope, not on the scope argument, which is only handed to
     * connect; a fresh BillingManager replaces googleBilling each call.
     */
    fun checkPremium(context: Context,scope: CoroutineScope) {
        var premium = false
        launch(Dispatchers.IO) {
            googleBilling = BillingManager(context)
            withContext(Dispatchers.Default) {
                googleBilling.connect(scope)
            }

            // When the manager is not connected, nothing is saved and the stored flag keeps its
            // previous value.
            if (googleBilling.getConnected()) {
                premium = googleBilling.hasActiveSubscription()
                premium.toString()
                // Waits two seconds before closing the manager's connection, then stores the
                // result.
                delay(2000L)
                googleBilling.endConnection()
                savePremium(context,premium)
            }
        }
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        // Only completed purchases are acknowledged; pending ones fall through without action
        // until a later update.
        if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if(!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder()
                params.setPurchaseToken(purchase.purchaseToken)
                val acknowledgeParams = params.build()
                billingClient.acknowledgePurchase(acknowledgeParams,acknowledgePurchaseResponseListener)
            } else {
                Toast.makeText(this,R.string.msg_error_acknowledge,Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun savePremium(context: Context,isPremium: Boolean) {
        // Stores the flag under a fixed key in the private "user_data" preferences; commit writes
        // synchronously and runs both from the main thread and from the IO worker in checkPremium.
        val pref = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putBoolean("pref_key_premium", isPremium)
        editor.commit()
        isPremium.toString()
    }
}
