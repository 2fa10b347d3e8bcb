package garmerio.vpn.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import garmerio.vpn.utils.DeviceUtils

/**
 * Prize wheel of the free-traffic screen. It has one slot per prize value (in KB, slot 7 wins
 * nothing) and a pointer at the top. A tap goes to the lottery click listener, which picks the slot
 * and calls spin; when the wheel stops under the pointer the result listener gets that slot.
 */
class LotteryDisk @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnResultListener {
        fun onResult(position: Int)
    }

    private val slotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }
    private val pointerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F5B700") }
    private val bounds = RectF()
    private val pointer = Path()
    private var rotation = 0f
    private var spinning = false
    private var clickListener: OnClickListener? = null
    private var resultListener: OnResultListener? = null

    init {
        super.setOnClickListener {
            if (!spinning) {
                clickListener?.onClick(it)
            }
        }
    }

    fun setLotteryClickListener(listener: OnClickListener) {
        clickListener = listener
    }

    fun setAnimationEndListener(listener: OnResultListener) {
        resultListener = listener
    }

    /**
     * Prize of a slot in KB; 0 for the empty slot.
     */
    fun getPrizeValue(position: Int): Long {
        return prizes[position]
    }

    /**
     * Turns the wheel a few full rounds and stops with the middle of the given slot under the
     * pointer. A tap while the wheel turns is ignored.
     */
    fun spin(position: Int) {
        if (spinning) {
            return
        }
        spinning = true
        val sweep = 360f / prizes.size
        // Slot i is drawn from -90 + i * sweep, so its middle sits under the pointer when the
        // wheel is turned by -(i + 0.5) * sweep.
        val stop = 360f - (position + 0.5f) * sweep
        val start = rotation % 360f
        val animator = ValueAnimator.ofFloat(start, 360f * rounds + stop)
        animator.duration = spinMillis
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener {
            rotation = it.animatedValue as Float
            invalidate()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                rotation %= 360f
                spinning = false
                resultListener?.onResult(position)
            }
        })
        animator.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (size <= 0) {
            return
        }
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val radius = size / 2f
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius)
        textPaint.textSize = radius / 7f
        val sweep = 360f / prizes.size
        canvas.save()
        canvas.rotate(rotation, cx, cy)
        for (i in prizes.indices) {
            slotPaint.color = slotColors[i % slotColors.size]
            canvas.drawArc(bounds, -90f + i * sweep, sweep, true, slotPaint)
            canvas.save()
            canvas.rotate((i + 0.5f) * sweep, cx, cy)
            val label = if (prizes[i] > 0) DeviceUtils.formatFileSize(prizes[i] * 1024L) else "0"
            canvas.drawText(label, cx, cy - radius * 0.65f, textPaint)
            canvas.restore()
        }
        canvas.restore()
        pointer.reset()
        pointer.moveTo(cx - radius / 10f, cy - radius - 1f)
        pointer.lineTo(cx + radius / 10f, cy - radius - 1f)
        pointer.lineTo(cx, cy - radius * 0.8f)
        pointer.close()
        canvas.drawPath(pointer, pointerPaint)
        canvas.drawCircle(cx, cy, radius / 5f, pointerPaint)
    }

    companion object {
        /**
         * Prizes in KB by slot. The rarer a slot is in the draw, the bigger its prize; slot 7 is
         * the empty one.
         */
        private val prizes = longArrayOf(51200, 512000, 204800, 102400, 1048576, 20480, 10240, 0)
        private val slotColors = intArrayOf(Color.parseColor("#3949AB"), Color.parseColor("#5C6BC0"))
        private const val rounds = 5
        private const val spinMillis = 3000L
    }
}
