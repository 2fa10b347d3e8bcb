package garmerio.vpn.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import garmerio.vpn.utils.PrefsStore
import net.marsvpn.vpn.R

/**
 * Per-app proxy screen: whether only chosen apps go through the VPN. The switch starts from the
 * "vpn_mode" extra; the choice is stored when the screen closes and the caller re-reads it.
 */
class AppManager : BaseActivity() {
    private lateinit var appsModeSwitch: SwitchCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_manager)
        appsModeSwitch = findViewById(R.id.apps_mode_vpn)
        appsModeSwitch.isChecked = intent.getBooleanExtra("vpn_mode", PrefsStore.obtain(this).isProxyAppState())
        findViewById<View>(R.id.close_btn).setOnClickListener { finish() }
    }

    override fun finish() {
        PrefsStore.obtain(this).setProxyAppState(appsModeSwitch.isChecked)
        setResult(RESULT_OK)
        super.finish()
    }
}
