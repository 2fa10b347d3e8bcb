package garmerio.vpn.activity

import garmerio.vpn.ad.AdEntry
import garmerio.vpn.ad.AdManager
import kotlin.jvm.internal.Ref

/**
 * Stores the loaded ad so a later click listener can release it.
 */
class NativeAdCapture(private val holder: Ref.ObjectRef<AdEntry?>) : AdManager.NativeAdLoadListener {
  override fun onNativeAdLoaded(nativeAdEntry: AdEntry) {
    holder.element = nativeAdEntry
  }
}
