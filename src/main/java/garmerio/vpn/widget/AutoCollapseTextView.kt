/*
 * A text view that shows itself only while it holds text and collapses to GONE when the text is
 * null or empty. It also catches IndexOutOfBoundsException from the base focus and touch handling,
 * printing it and reporting it to Crashlytics instead of letting it propagate.
 */
package garmerio.vpn.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.crashlytics.android.Crashlytics

class AutoCollapseTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {


    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // GONE rather than INVISIBLE, so an empty view takes no layout space.
        setVisibility(if (text == null || text.isEmpty()) View.GONE else View.VISIBLE)
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        try {
            super.onFocusChanged(focused, direction, previouslyFocusedRect)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }

    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        try {
            return super.onTouchEvent(event)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
            Crashlytics.logException(e)
        }

        // Reached only after the base handler threw, so the event counts as not consumed.
        return false
    }
}
