/*
 * Click handler that dismisses a dialog and then releases an ad entry, reading both from shared
 * mutable references at click time.
 */
package garmerio.vpn.activity

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import garmerio.vpn.ad.AdEntry
import kotlin.jvm.internal.Ref

internal class DialogDismissClickListener(
  private val dialog: Ref.ObjectRef<MaterialDialog>,
  private val adHolder: Ref.ObjectRef<AdEntry?>,
) : View.OnClickListener {
  override fun onClick(v: View?) {
    dialog.element.dismiss()
    val ad = adHolder.element
    // The ad reference may still be null if no native ad was stored before the click, in which
    // case only the dismissal happens.
    ad?.releaseAds()
  }
}
