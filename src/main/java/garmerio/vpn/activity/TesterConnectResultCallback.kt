/*
 * Forwards connect-result messages and codes straight to the main activity's onConnectResult.
 */
package garmerio.vpn.activity

internal class TesterConnectResultCallback(private val activity: MainActivity) : ((CharSequence?, Int) -> Unit) {
  override fun invoke(message: CharSequence?, result: Int) {
    activity.onConnectResult(message, result)
  }
}
