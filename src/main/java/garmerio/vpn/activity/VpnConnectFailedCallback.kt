package garmerio.vpn.activity

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Singleton dialog callback that ignores the dialog and holds no state.
 */
object VpnConnectFailedCallback : ((MaterialDialog) -> Unit) {
  override fun invoke(dialog: MaterialDialog) {
    // Nothing to do when the dialog callback fires.
  }
}
