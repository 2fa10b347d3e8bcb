/*
 * Draws the line_divider drawable under each visible child of the list, stretched between the
 * list's left and right padding.
 */
package garmerio.vpn.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import net.marsvpn.vpn.R

class LineDividerDecoration(context: Context) :
	RecyclerView.ItemDecoration() {
	private val divider: Drawable =
		context.resources.getDrawable(R.drawable.line_divider)

	override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
		val left: Int = parent.paddingLeft
		val right: Int = parent.width - parent.paddingRight
		val childCount: Int = parent.childCount
		for (i in 0 until childCount) {
			val child: View = parent.getChildAt(i)
			val params: RecyclerView.LayoutParams =
				child.layoutParams as RecyclerView.LayoutParams
			// The line starts past the child's bottom margin and takes the drawable's intrinsic
			// height, so a child ending at 100 with margin 4 and a 2px drawable gets a line from
			// 104 to 106.
			val top: Int = child.bottom + params.bottomMargin
			val bottom: Int = top + divider.getIntrinsicHeight()
			divider.setBounds(left, top, right, bottom)
			divider.draw(c)
		}
	}
}
