/*
 * Confirms a finished subscription: it logs a view event, draws the layout under a transparent
 * status bar on KITKAT and later, and closes when the close button is tapped.
 */
package garmerio.vpn.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import garmerio.vpn.utils.AnalyticsTracker
import net.marsvpn.vpn.R

class SubscribeResultActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsTracker.logEvent("SubscribeResultActivity", "subscribe_result")
        // The window flags are set before setContentView; on earlier releases the default window
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val decorView = window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = uiOptions
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        setContentView(R.layout.subscribe_result)
        findViewById<View>(R.id.close_btn).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.close_btn -> finish()
        }
    }
}
