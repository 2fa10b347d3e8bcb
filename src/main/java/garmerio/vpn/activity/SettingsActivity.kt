/*
 * Settings screen for choosing between two connection modes and opening the per-app VPN manager.
 * Mode radio buttons are kept mutually exclusive by hand. A real change to the mode opens a
 * confirm dialog with a native ad, and the new mode is stored only when OK is pressed. Cancelling
 * resets the buttons from the stored mode. The interstitial and native ads used on a mode change
 * are prefetched in onCreate so they are ready when a button is tapped.
 */
package garmerio.vpn.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import garmerio.vpn.App
import garmerio.vpn.ad.AdEntry
import garmerio.vpn.ad.AdManager
import garmerio.vpn.utils.ConnectionMode
import garmerio.vpn.utils.PrefsStore
import net.marsvpn.vpn.R

class SettingsActivity : BaseActivity() {
  private var ssRadio: RadioButton? = null
  private var openVpnRadio: RadioButton? = null
  private var appsModeSwitch: SwitchCompat? = null
  /**
   * Matched in onActivityResult to refresh the apps-mode switch after the app manager closes.
   */
  val appManagerRequestCode: Int = 1

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.settings_layout)

    val adManager = AdManager.obtain(this)
    if (adManager != null) {
      adManager.showAd("input_invitation_interstial_ad_config")
    }

    findViewById<View>(R.id.close_btn).setOnClickListener {
      setResult(RESULT_OK)
      finish()
    }

    // Passed through to the app manager so it knows the VPN state; defaults to false when the
    // caller omits it.
    val vpnConnected = intent.getBooleanExtra("vpn_connected", false)

    AdManager.obtain(this)?.prefetchAds("change_vpn_mode_interstital_ad_config")
    AdManager.obtain(this)?.preload("vpn_mode_change_native_ad_config")

    ssRadio = findViewById(R.id.ss_radiobutton)
    openVpnRadio = findViewById(R.id.openvpn_radiobutton)
    // Runs after both radio fields are assigned, since it only touches the non-null ones.
    updateRadioButtons()

    appsModeSwitch = findViewById<SwitchCompat>(R.id.apps_mode_vpn)
    appsModeSwitch?.isChecked = PrefsStore.obtain(this).isProxyAppState()
    findViewById<View>(R.id.vpn_mode_btn).setOnClickListener {
      val appManagerIntent = Intent(this@SettingsActivity, AppManager::class.java)
      appManagerIntent.putExtra("vpn_connected", vpnConnected)
      // The switch's current state is sent as the requested mode; the switch itself is resynced
      // from preferences on return.
      appManagerIntent.putExtra("vpn_mode", appsModeSwitch!!.isChecked)
      startActivityForResult(appManagerIntent, appManagerRequestCode)
      // The apps-mode-changed flag is raised only when the switch is off at click time.
      if (!appsModeSwitch!!.isChecked) {
        App.setAppsModeChanged(true)
      }
    }
  }

  /**
   * Views that are not radio buttons are ignored, and no ad is shown for them.
   */
  fun onRadioButtonClicked(view: View) {
    if (view is RadioButton) {
      val adManager = AdManager.obtain(this)
      if (adManager != null) {
        adManager.showAd("change_vpn_mode_interstital_ad_config")
      }

      // Stays -1 when the tapped button ends up unchecked; after then equals before, so no dialog
      // is shown.
      var newMode = -1
      val checked = view.isChecked
      val before = ConnectionMode.getMode()
      var after = before
      // For example, with the stored mode 1, checking the ss button sets after to 0, so the dialog
      // asks to confirm mode 0. Tapping the button that is already selected leaves before equal to
      // after, so nothing happens.
      when (view.id) {
        R.id.ss_radiobutton -> {
          if (checked) {
            openVpnRadio?.isChecked = false
            newMode = 0
            after = newMode
          }
        }
        R.id.openvpn_radiobutton -> {
          if (checked) {
            ssRadio?.isChecked = false
            newMode = 1
            after = newMode
          }
        }
      }

      if (before != after) {
        showConnectConfirm(newMode)
      }
    }
  }

  /**
   * Derives both buttons from the stored mode, which lets cancel paths undo a tap that was not
   * confirmed.
   */
  fun updateRadioButtons() {
    if (ConnectionMode.isShadowsocksMode()) {
      ssRadio?.isChecked = true
      openVpnRadio?.isChecked = false
    } else {
      ssRadio?.isChecked = false
      openVpnRadio?.isChecked = true
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == appManagerRequestCode) {
      // Resyncs the switch from preferences, because the app manager may have changed the saved
      // state.
      appsModeSwitch?.isChecked = PrefsStore.obtain(this).isProxyAppState()
    }
  }

  override fun onBackPressed() {
    // RESULT_OK is returned on back as well as on the close button.
    setResult(RESULT_OK)
    super.onBackPressed()
  }

  private fun showConnectConfirm(newMode: Int) {
    // Skips the dialog while the activity is finishing, because showing a dialog on a finishing
    // window can fail.
    if (isFinishing) {
      return
    }

    val dialog = MaterialDialog(this)
    // Filled in once the native ad loads, so either button or a cancel can release it if present.
    var adEntry: AdEntry? = null
    dialog.customView(R.layout.disconnect_confirm_layout, null, false, true)

    val dialogView = dialog.getCustomView()
    val title = dialogView?.findViewById<TextView>(R.id.title)
    title?.let {
      it.text = resources.getString(R.string.connect_using, ConnectionMode.getModeNameFor(newMode))
    }

    val okBtn = dialogView?.findViewById<Button>(R.id.ok_btn)
    okBtn?.setText(android.R.string.ok)
    okBtn?.setOnClickListener {
      dialog.dismiss()
      // The mode is stored only on confirmation; the buttons already show the new choice from the
      // click.
      ConnectionMode.setMode(newMode)
      adEntry?.releaseAds()
    }

    dialogView?.findViewById<Button>(R.id.cancel_btn)?.setOnClickListener {
      dialog.dismiss()
      adEntry?.releaseAds()

      // Restores the radio buttons to the stored mode, which undoes the user's tap.
      updateRadioButtons()
    }
    // Covers back presses and outside taps, which bypass both buttons.
    dialog.setOnCancelListener {
      adEntry?.releaseAds()
      updateRadioButtons()
    }

    val adManager = AdManager.obtain(this)
    val native_ad_container = dialogView?.findViewById<View>(R.id.native_ad_container)
    adManager?.displayNativeAd(
      "vpn_mode_change_native_ad_config",
      native_ad_container!!,
      object : AdManager.NativeAdLoadListener {
        override fun onNativeAdLoaded(nativeAdEntry: AdEntry) {
          // Writes into the local variable captured by the button and cancel handlers, so a later
          // dismissal can release this ad.
          adEntry = nativeAdEntry
        }
      }
    )

    dialog.show()
  }
}
