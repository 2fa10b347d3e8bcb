/*
 * Wraps a Play Billing client to track whether the user has a premium subscription. The flag
 * starts from PrefsStore, is recomputed from purchase updates and subscription queries, written
 * back to PrefsStore and pushed to the listener. Construction builds the client and connects,
 * querying purchases once setup succeeds. Later calls go through runWhenConnected, which
 * reconnects first when the connection is down. release() ends the connection, after which
 * subscription support reports false.
 */
package garmerio.vpn.ad

import android.app.Activity
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import garmerio.vpn.App
import garmerio.vpn.utils.PrefsStore

class BillingManager(private val listener: PremiumListener?) : PurchasesUpdatedListener {
    private var connected: Boolean = false
    private var billingClient: BillingClient? = null
    /**
     * The cached value lets isPremium answer before the first query completes.
     */
    private var premium: Boolean = PrefsStore.obtain(App.context).isSubscribeVpn()

    val isPremium: Boolean
        get() = premium

    val isSubscriptionSupported: Boolean
        get() {
            if (billingClient == null) return false
            // The string is the Play Billing feature name for subscriptions; any response other
            // than OK counts as unsupported.
            val isSupport = billingClient!!.isFeatureSupported("subscriptions")
            Log.i(logTag, "isSupport:$isSupport")
            return isSupport == BillingClient.BillingResponse.OK
        }

    interface PremiumListener {
        fun onPremiumChanged(premium: Boolean)
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            Log.e(logTag, "purchases.size=" + purchases!!.size)
            // Recomputed from scratch: one purchase whose SKU contains the keyword is enough, so a
            // list with one matching SKU and one other SKU yields true.
            premium = false
            for (purchase in purchases) {

                if (purchase.sku.contains(premiumSkuKeyword)) {
                    premium = true
                }
            }
            if (premium) {
                PrefsStore.obtain(App.context).subscribeVpn()
            } else {
                PrefsStore.obtain(App.context).unsubscribeVpn()
            }
            if (listener != null) {
                listener.onPremiumChanged(premium)
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // A cancel with no purchases tells the listener false but leaves the cached flag and
            // PrefsStore unchanged; other failure codes are ignored.
            if (purchases == null || purchases.isEmpty()) {
                if (listener != null) {
                    listener.onPremiumChanged(false)
                }
            }
        }
    }

    init {
        billingClient = BillingClient.newBuilder(App.context).setListener(this).build()
        startConnection(Runnable {
            Log.d(logTag, "Setup successful. Querying inventory.")
            refreshPurchases()
        })
    }

    private fun startConnection(runnable: Runnable?) {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                Log.e(logTag, "responseCode=$responseCode")
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // The runnable runs before connected is set; on a failed setup the runnable is
                    // dropped and connected stays as it was.
                    if (runnable != null) {
                        runnable.run()
                    }
                    connected = true
                }
            }

            override fun onBillingServiceDisconnected() {
                connected = false
            }
        })
    }

    private fun runWhenConnected(runnable: Runnable) {
        // When disconnected, the runnable waits for a new setup and is lost if that setup fails.
        if (connected) {
            runnable.run()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.

            startConnection(runnable)
        }
    }

    fun launchPurchaseFlow(activity: Activity, sku: String) {
        runWhenConnected(Runnable {
            // Always requests a subscription flow; its results arrive through onPurchasesUpdated.
            val flowParams = BillingFlowParams.newBuilder().setSku(sku).setType(
                BillingClient.SkuType.SUBS
            ).build()
            billingClient!!.launchBillingFlow(activity, flowParams)
        })
    }

    /**
     * Queries the subscriptions once connected and reports the premium state to the listener
     */
    fun refreshPurchases() {
        runWhenConnected(
            Runnable { queryPurchases() })
    }

    private fun queryPurchases() {
        if (!isSubscriptionSupported) {
            Log.e(logTag, "isSubscriptionsSupport:" + isSubscriptionSupported)
            return
        }
        Log.e(logTag, "isMainThread:=" + (Looper.myLooper() == Looper.getMainLooper()))
        val purchasesResult = billingClient!!.queryPurchases(BillingClient.SkuType.SUBS)
        if (purchasesResult.responseCode == BillingClient.BillingResponse.OK) {
            val purchaseList = purchasesResult.purchasesList
            Log.e(logTag, "purchases.size=" + purchaseList.size)
            // An empty list clears premium, and otherwise each purchase whose SKU contains the
            // keyword sets it; a non-OK response leaves the state and the listener untouched.
            if (purchaseList.isEmpty()) {
                premium = false
            } else {
                for (purchase in purchaseList) {

                    if (purchase.sku.contains(premiumSkuKeyword)) {
                        premium = true
                    }
                }
            }
            if (premium) {
                PrefsStore.obtain(App.context).subscribeVpn()
            } else {
                PrefsStore.obtain(App.context).unsubscribeVpn()
            }
            if (listener != null) {
                listener.onPremiumChanged(isPremium)
            }
        }
    }

    /** Release all resources  */
    fun release() {
        // The client is cleared only if it was ready; otherwise it is kept and the connection is
        // not ended.
        if (billingClient != null && billingClient!!.isReady) {
            billingClient!!.endConnection()
            billingClient = null
        }
    }

    companion object {
        private var logTag = "Pay"
        /**
         * Each subscription SKU id contains premiumSkuKeyword, so buying any of them counts as
         * premium.
         */
        val weeklySku = "marsvpn_weekly"
        val monthlySku = "marsvpn_monthly"
        val yearlySku = "marsvpn_yearly"
        private val premiumSkuKeyword = "marsvpn"
    }
}
