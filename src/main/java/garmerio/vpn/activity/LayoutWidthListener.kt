/*
 * One-shot layout listener that sizes views on the main screen once real widths are known. It
 * copies the free-traffic button's width onto the "get more" container. It copies the circle
 * animation's center bitmap width onto the two connection text views, or falls back to wrapping
 * their content.
 */
package garmerio.vpn.activity

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import net.marsvpn.vpn.R

class LayoutWidthListener(private val activity: MainActivity) : ViewTreeObserver.OnGlobalLayoutListener {
  override fun onGlobalLayout() {
    // Unregistering first makes the sizing run only on the first layout pass; later passes would
    // otherwise keep rewriting the widths.
    activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    val buttonWidth = MainActivity.getFreeTrafficBtn(activity).width

    val moreParent = activity.findViewById<View>(R.id.get_more_parent)
    moreParent.layoutParams.width = buttonWidth

    val circleWidth = MainActivity.getCircleAnimationView(activity).getCenterBitmapWidth()
    // A width of zero or less means the bitmap has no usable size yet, so the text views size to
    // their content instead of collapsing.
    if (circleWidth > 0) {
      MainActivity.getConnectStatusTv(activity).layoutParams.width = circleWidth
      MainActivity.getConnectActionTv(activity).layoutParams.width = circleWidth
    } else {
      MainActivity.getConnectStatusTv(activity).layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
      MainActivity.getConnectActionTv(activity).layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
    }
  }
}
