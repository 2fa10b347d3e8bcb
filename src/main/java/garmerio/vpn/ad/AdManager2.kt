/*
 * Singleton front for BillingManager that exposes purchase, refresh and premium queries. It relays
 * premium changes to one listener held weakly, so that listener, such as an Activity, is not kept
 * alive by it. setListener replaces any earlier listener. release() drops the singleton, so the
 * next getInstance() builds a fresh instance with a new billing connection.
 */
package garmerio.vpn.ad

import android.app.Activity
import garmerio.vpn.ad.BillingManager.PremiumListener
import java.lang.ref.WeakReference

class AdManager2 private constructor() : PremiumListener {

    private val billingManager: BillingManager


    private var listener: WeakReference<PremiumListener>? = null

    init {
        // Passing this routes every BillingManager premium update to onPremiumChanged below.
        billingManager = BillingManager(this)
    }

    val isSubscriptionSupported: Boolean
        get() = this.billingManager.isSubscriptionSupported

    fun setListener(listener: PremiumListener) {
        this.listener = WeakReference<PremiumListener>(listener)
    }

    override fun onPremiumChanged(premium: Boolean) {
        if (listener != null) {
            val activityWeakReference = listener
            if (activityWeakReference != null) {
                val activity = activityWeakReference.get()
                // If the listener has already been collected, the change is dropped silently.
                activity?.onPremiumChanged(premium)
            }
        }
    }

    fun launchPurchase(activity: Activity, skuId: String) {
        this.billingManager.launchPurchaseFlow(activity, skuId)
    }

    fun refreshPurchases() {
        this.billingManager.refreshPurchases()
    }

    fun isPremium(): Boolean = this.billingManager.isPremium

    fun release() {
        instance = null
        this.billingManager.release()
    }

    companion object {
        @Volatile
        private var instance: AdManager2? = null

        private val lock = Any()

        fun getInstance(): AdManager2? {
                if (instance == null) {
                    synchronized(lock) {
                        instance =
                            AdManager2()
                    }
                }
                return instance
            }
    }
}
