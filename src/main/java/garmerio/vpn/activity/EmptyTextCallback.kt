/*
 * Text callback that ignores whatever text it receives.
 */
package garmerio.vpn.activity

object EmptyTextCallback : ((CharSequence) -> Unit) {
  override fun invoke(text: CharSequence) {
    // No-op.
  }
}
