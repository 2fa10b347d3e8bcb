/*
 * Draws a full background ring and a foreground arc that sweeps clockwise from the top. A
 * ValueAnimator drives sweepAngle from 0 to 360 over animationDuration milliseconds, invalidating
 * on each step. When the animation ends, the registered CloseCallback is told, unless
 * cancelAnimation ran first.
 */
package garmerio.vpn.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.animation.LinearInterpolator

import androidx.appcompat.widget.AppCompatImageView

import garmerio.vpn.utils.DensityUtils

import net.marsvpn.vpn.R

class CloseAnimationView : AppCompatImageView {
    private var strokeWidth = 0
    private lateinit var backgroundPaint: Paint
    private lateinit var foregroundPaint: Paint

    private var arcBounds: RectF? = null
    private var sweepAngle: Int = 0
    private var callback: CloseCallback? = null

    private var animator: ValueAnimator? = null
    private var cancelled: Boolean = false

    constructor(context: Context) : super(context) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaints()
    }

    private fun initPaints() {
        // Both paints stroke with the same 1.5 dp width, which onDraw also uses to inset the ring
        // and the arc.
        strokeWidth = DensityUtils.dpToPx(1.5f)

        foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = resources.getColor(R.color.close_fg_color)
            strokeWidth = this@CloseAnimationView.strokeWidth.toFloat()
            style = Paint.Style.STROKE
        }

        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = resources.getColor(R.color.close_bg_color)
            strokeWidth = this@CloseAnimationView.strokeWidth.toFloat()
            style = Paint.Style.STROKE
        }
    }

    fun setCallback(callback: CloseCallback) {
        this.callback = callback
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // draw bg circle
        canvas.drawCircle(
            (this.width / 2).toFloat(),
            (this.height / 2).toFloat(),
            ((this.width - strokeWidth) / 2).toFloat(),
            backgroundPaint
        )

        // The bounds are computed once, at the first draw. They are inset by half the stroke on
        // every side so the stroke stays inside the view, and later size changes do not update
        // them.
        if (arcBounds == null) {
            val strokeWidthHalf = strokeWidth / 2
            arcBounds = RectF(
                strokeWidthHalf.toFloat(),
                strokeWidthHalf.toFloat(),
                this.width.toFloat() - strokeWidthHalf,
                this.height.toFloat() - strokeWidthHalf
            )
        }

        // draw fg arc
        canvas.drawArc(
            arcBounds as RectF,
            startAngle.toFloat(),
            sweepAngle.toFloat(),
            false,
            foregroundPaint
        )
    }

    fun startAnimation() {
        animator = ValueAnimator.ofInt(0, 360).apply {
            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    // Each frame stores the current sweep and requests a redraw. At 3000 ms for
                    // 360 degrees, the arc grows by 0.12 degrees per millisecond.
                    sweepAngle = animation.animatedValue as Int
                    invalidate()
                }

            })

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    // ValueAnimator.cancel also delivers onAnimationEnd, so this flag keeps a
                    // cancelled run from reporting completion.
                    if (cancelled) {
                        return
                    }

                    callback?.onAnimationFinished()
                }

                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {
                    Log.e("s_ad", "cancel:")
                }

                override fun onAnimationStart(animation: Animator) {

                }

            })

            duration = animationDuration.toLong()
            interpolator = LinearInterpolator()
            start()
        }
    }

    /**
     * Clears the callback and sets the flag before cancelling, because the cancel call triggers
     * onAnimationEnd right away.
     */
    fun cancelAnimation() {
        callback = null
        cancelled = true
        animator?.cancel()
    }

    fun pauseAnimation() {
        // Pausing keeps the current sweep on screen without ending the animation, so no callback
        // fires.
        animator?.pause()
    }

    interface CloseCallback {
        fun onAnimationFinished()
    }

    /**
     * Shared by all instances: a duration in milliseconds, and a start angle of -90 degrees, which
     * in Android canvas angles is the top of the circle.
     */
    companion object {
        private var animationDuration = 3000
        private var startAngle = -90
    }
}
