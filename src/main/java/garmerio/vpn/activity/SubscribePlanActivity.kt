/*
 * Lets the user pick a weekly, monthly or yearly subscription and start a purchase through
 * AdManager2. Tapping a plan container or a radio button calls selectPlan to update the three
 * icons and container states, and stores the matching BillingManager SKU in selectedProductId,
 * which starts as yearly. The subscribe button checks that a SKU is set and that subscriptions are
 * supported before launching the purchase. The activity registers itself as the premium listener
 * and moves to SubscribeResultActivity once premium turns true.
 */
package garmerio.vpn.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Toast
import garmerio.vpn.App
import garmerio.vpn.ad.AdManager2
import garmerio.vpn.ad.BillingManager
import garmerio.vpn.utils.AnalyticsTracker
import garmerio.vpn.widget.CustomToast
import net.marsvpn.vpn.R

class SubscribePlanActivity : BaseActivity(), View.OnClickListener, BillingManager.PremiumListener {
    private var weeklyIcon: ImageView? = null
    private var monthlyIcon: ImageView? = null
    private var yearlyIcon: ImageView? = null
    private var weekContainer: View? = null
    private var monthContainer: View? = null
    private var yearContainer: View? = null
    /**
     * Obtained from AdManager2.getInstance in onCreate and used for the support check, the
     * purchase launch and listener registration.
     */
    private var billingManager: AdManager2? = null
    /**
     * SKU passed to launchPurchase and sent with analytics events; every selection path keeps it
     * in step with the highlighted plan.
     */
    private var selectedProductId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.subscribe_plan)
        weeklyIcon = findViewById(R.id.weekly_radiobutton)
        monthlyIcon = findViewById(R.id.monthly_radiobutton)
        yearlyIcon = findViewById(R.id.year_radiobutton)
        weekContainer = findViewById(R.id.week_container)
        weekContainer?.setOnClickListener(this)
        monthContainer = findViewById(R.id.month_container)
        monthContainer?.setOnClickListener(this)
        yearContainer = findViewById(R.id.year_container)
        yearContainer?.setOnClickListener(this)
        findViewById<View>(R.id.close_btn).setOnClickListener(this)
        findViewById<View>(R.id.subscribe_btn).setOnClickListener(this)
        billingManager = AdManager2.getInstance()
        // Registering here means onPremiumChanged reports purchase results back to this screen.
        billingManager?.setListener(this)
        // Yearly is pre-selected so the subscribe button has a SKU even if the user picks nothing.
        selectPlan(SELECT_ID_YEARLY)
        selectedProductId = BillingManager.yearlySku
    }

    /**
     * Acts only on RadioButton views that end up checked, so a click that unchecks leaves the
     * selection as it was.
     */
    fun onRadioButtonClicked(view: View) {
        if (view is RadioButton) {
            val checked = view.isChecked
            when (view.getId()) {
                R.id.weekly_radiobutton -> if (checked) {
                    selectPlan(SELECT_ID_WEEKLY)
                    selectedProductId = BillingManager.weeklySku
                }
                R.id.monthly_radiobutton -> if (checked) {
                    selectPlan(SELECT_ID_MONTHLY)
                    selectedProductId = BillingManager.monthlySku
                }
                R.id.year_radiobutton -> if (checked) {
                    selectPlan(SELECT_ID_YEARLY)
                    selectedProductId = BillingManager.yearlySku
                }
            }
        }
    }

    /**
     * Highlights exactly one plan. Example: selectPlan(1) gives the monthly icon select_active and
     * the other two default_active, and marks only monthContainer selected; an id outside 0 to 2
     * clears all three.
     */
    private fun selectPlan(selectId: Int) {
        weeklyIcon?.setImageResource(if (selectId == SELECT_ID_WEEKLY) R.drawable.select_active else R.drawable.default_active)
        monthlyIcon?.setImageResource(if (selectId == SELECT_ID_MONTHLY) R.drawable.select_active else R.drawable.default_active)
        yearlyIcon?.setImageResource(if (selectId == SELECT_ID_YEARLY) R.drawable.select_active else R.drawable.default_active)
        weekContainer?.isSelected = selectId == SELECT_ID_WEEKLY
        monthContainer?.isSelected = selectId == SELECT_ID_MONTHLY
        yearContainer?.isSelected = selectId == SELECT_ID_YEARLY
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.subscribe_btn -> {
                // Guards the non-null assertion in the launchPurchase call below.
                if (TextUtils.isEmpty(selectedProductId)) {
                    return
                }
                // When subscriptions are unsupported, the attempt is logged with its SKU and a
                // toast is shown instead of a purchase.
                if (!billingManager!!.isSubscriptionSupported) {
                    AnalyticsTracker.logEvent("subscribe_page", "subscribe_unavilable", selectedProductId)
                    CustomToast.factory.makeText(this, R.string.subscribe_unavilable, Toast.LENGTH_SHORT).show()
                    return
                }
                AnalyticsTracker.logEvent("subscribe_page", "purchase_action", selectedProductId)
                AnalyticsTracker.logEvent("subscribe_click", "purchase_action")
                billingManager?.launchPurchase(this, selectedProductId!!)
            }
            R.id.close_btn -> finish()
            // Container taps log the plan, then update the UI and SKU the same way the radio
            // buttons do.
            R.id.week_container -> {
                AnalyticsTracker.logEvent("subscribe_page", "weekly")
                selectPlan(SELECT_ID_WEEKLY)
                selectedProductId = BillingManager.weeklySku
            }
            R.id.month_container -> {
                AnalyticsTracker.logEvent("subscribe_page", "monthly")
                selectPlan(SELECT_ID_MONTHLY)
                selectedProductId = BillingManager.monthlySku
            }
            R.id.year_container -> {
                AnalyticsTracker.logEvent("subscribe_page", "yearly")
                selectPlan(SELECT_ID_YEARLY)
                selectedProductId = BillingManager.yearlySku
            }
        }
    }

    override fun onPremiumChanged(premium: Boolean) {
        // A false value is ignored. For true, the navigation is posted to App.handler rather than
        // run inline, and this screen then finishes so back does not return to the plan list.
        if (premium) {
            App.handler.post {
                AnalyticsTracker.logEvent("subscribe_page", "subscribe_result", selectedProductId)
                AnalyticsTracker.logEvent("subscribe_ok", "subscribe_result")
                val intent = Intent(this@SubscribePlanActivity, SubscribeResultActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        /**
         * These values are only compared with each other in selectPlan and carry no meaning beyond
         * being distinct.
         */
        private const val SELECT_ID_WEEKLY = 0
        private const val SELECT_ID_MONTHLY = 1
        private const val SELECT_ID_YEARLY = 2
    }
}
