/*
 * Draws a circular button: a centre bitmap that switches to a pressed image while touched, ripple
 * rings that grow outward, and, in the active state, a blurred circle and a two-segment line drawn
 * on top. setState picks one of three states and starts or stops the ValueAnimators that drive
 * ring radii, ring alpha and line offsets. Each animator update writes fields that onDraw reads,
 * and redraws are throttled through invalidateIfDue. A one-shot layout listener fills in the sizes
 * that depend on the measured view, so drawing and touch handling rely on it having run. A Handler
 * message starts the second ring after a delay, and cancelAnimators clears both ring animators and
 * that pending message.
 */
package garmerio.vpn.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import garmerio.vpn.utils.DensityUtils
import net.marsvpn.vpn.R

/**
 * Clicks are detected here rather than through View's own listener: setOnClickListener stores the
 * listener in clickListener, and onTouchEvent calls it.
 */
class CircleAnimationView : View {
    private var normalBitmap: Bitmap? = null
    private var pressedBitmap: Bitmap? = null
    /**
     * Chooses which bitmap onDraw uses; it is set on a down inside touchBounds and cleared on up
     * or cancel.
     */
    private var pressed = false
    /**
     * Used both as the target of the first segment's growth on each axis and as how far above the
     * centre the line starts.
     */
    private var pressOffset = 0
    /**
     * How far the second segment grows on each axis, from the end of the first segment.
     */
    private var releaseOffset = 0
    private var hardwareLayer = false
    private var callback: Callback? = null
    /**
     * A no-argument Handler uses the Looper of the thread that builds the view, so delayed border
     * starts are handled on that thread.
     */
    private val animationHandler: AnimationHandler = AnimationHandler()
    /**
     * Time in milliseconds of the last redraw that invalidateIfDue let through.
     */
    private var lastInvalidateTime: Long = 0
    /**
     * Width and height are still 0 while a constructor runs, so this starts at 0 until the layout
     * listener sets it to half the normal bitmap's width.
     */
    private var centerRadius: Float
    private var clickListener: OnClickListener? = null
    /**
     * Animator update listeners check this on every frame, so once it becomes STATE_NORMAL,
     * running animators stop changing radii and alpha.
     */
    private var state = STATE_NORMAL
    /**
     * Half the side of the square the centre bitmap is scaled into; it is set to width / 3 on
     * layout.
     */
    private var centerOffset = 0
    /**
     * shiftX and shiftY always receive the same value, so the first segment runs at 45 degrees,
     * down and to the right.
     */
    private var shiftX = 0
    private var shiftY = 0
    /**
     * The end of the second segment, relative to the line's start point.
     */
    private var tailX = 0
    private var tailY = 0

    private var haloPaint: Paint? = null
    private var outerBorderPaint: Paint? = null
    private var blurPaint: Paint? = null
    private var ringPaint: Paint? = null
    private var borderRingPaint: Paint? = null
    /**
     * The bounds of the ring radius. Both stay 0 until the first layout.
     */
    private var maxRadius = 0f
    private var minRadius = 0f
    private var ringRadius = 0f
    private var borderRadius = 0f
    private var ringAlpha = 255
    private var borderAlpha = 255
    private var ringAnimator: ValueAnimator? = null
    private var borderAnimator: ValueAnimator? = null
    private var linePaint: Paint? = null
    /**
     * Null until the first layout; onTouchEvent dereferences it, so touches need that layout to
     * have happened.
     */
    private var touchBounds: RectF? = null
    /**
     * Pulls the second segment's start back along x. initPaints sets it to 0, so both segments
     * meet at the same point.
     */
    private var lineInset = 5
    private var touching = false

    /**
     * The layer type that enableHardwareLayer read before it forced a hardware layer.
     */
    internal var savedLayerType = 0

    constructor(context: Context) : super(context) {
        centerRadius = Math.min(width, height) / 4f
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        centerRadius = Math.min(width, height) / 4f
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        centerRadius = Math.min(width, height) / 4f
        initPaints()
    }

    /**
     * Half the shorter side, so a ring at full size touches the nearest edge; a 300 x 400 view
     * gives 150.
     */
    private fun getMaxRadius(): Float {
        return Math.min(width, height) / 2f
    }

    /**
     * Runs from every constructor. It creates the paints, decodes both bitmaps, converts the dp
     * offsets and registers the layout listener that sets every size-dependent field.
     */
    private fun initPaints() {
        ringPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        ringPaint?.strokeWidth = DensityUtils.dpToPxFloat(1.5f)
        ringPaint?.style = Paint.Style.STROKE
        ringPaint?.setAntiAlias(true)
        ringPaint?.color = resources.getColor(R.color.circlr_line_color)

        borderRingPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        borderRingPaint?.strokeWidth = DensityUtils.dpToPxFloat(1.5f)
        borderRingPaint?.style = Paint.Style.STROKE
        borderRingPaint?.setAntiAlias(true)
        borderRingPaint?.color = resources.getColor(R.color.circlr_line_color)

        linePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        linePaint?.setAntiAlias(true)
        linePaint?.color = resources.getColor(android.R.color.white)
        linePaint?.style = Paint.Style.STROKE
        linePaint?.strokeCap = Paint.Cap.ROUND
        linePaint?.strokeWidth = DensityUtils.dpToPxFloat(3f)

        haloPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        haloPaint?.setAntiAlias(true)
        haloPaint?.strokeWidth = DensityUtils.dpToPxFloat(10f)
        haloPaint?.style = Paint.Style.STROKE
        haloPaint?.color = resources.getColor(R.color.bg_outer_color)
        // Overrides the field's initial 5, so the two segments join with no gap.
        lineInset = 0

        outerBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        outerBorderPaint?.setAntiAlias(true)
        outerBorderPaint?.style = Paint.Style.STROKE
        outerBorderPaint?.strokeWidth = DensityUtils.dpToPxFloat(1f)
        outerBorderPaint?.color = resources.getColor(R.color.bg_outer_border_color)

        blurPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        blurPaint?.setAntiAlias(true)
        blurPaint?.color = resources.getColor(R.color.bg_blur_color)
        // The 50 dp blur radius spreads the blurred circle well past the radius it is drawn with.
        blurPaint?.setMaskFilter(
            BlurMaskFilter(
                DensityUtils.dpToPxFloat(50f),
                BlurMaskFilter.Blur.NORMAL
            )
        )

        // onDraw needs both bitmaps to be non-null, and the normal bitmap's pixel width later
        // becomes minRadius.
        normalBitmap = BitmapFactory.decodeResource(resources, R.drawable.circle_normal)
        pressedBitmap = BitmapFactory.decodeResource(resources, R.drawable.circle_pressed)
        pressOffset = DensityUtils.dpToPx(20f)
        releaseOffset = DensityUtils.dpToPx(35f)
        hardwareLayer = DensityUtils.isXxhdpi

        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first means this runs only on the first layout; later size
                // changes do not recompute the radii, bounds or offset.
                getViewTreeObserver().removeOnGlobalLayoutListener(this)
                maxRadius = getMaxRadius()
                centerRadius = normalBitmap!!.width / 2f
                minRadius = centerRadius
                // The middle half of the view; a 400 x 400 view gives (100, 100) to (300, 300).
                touchBounds = RectF(
                    (getWidth() / 4).toFloat(),
                    (getHeight() / 4).toFloat(),
                    (getWidth() * 3 / 4).toFloat(),
                    (getHeight() * 3 / 4).toFloat()
                )
                // Only the width is used, so the bitmap is drawn into a square even in a
                // non-square view. A width of 300 gives a 200 px square around the centre.
                centerOffset = getWidth() / 3
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This stops the ring animators and the pending border start. The line AnimatorSet is not
        // stored, so it runs to its end.
        cancelAnimators()
    }

    /**
     * The current layer type is read before anything changes, and setLayerType is called only when
     * the view is not already hardware-layered.
     */
    private fun enableHardwareLayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            savedLayerType = getLayerType()
            if (getLayerType() != View.LAYER_TYPE_HARDWARE) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
        }
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * Draw order sets the stacking. The active blur comes first, and ripple-state rings go under
     * the bitmap. Active-state rings and the line are drawn over it.
     */
    override fun onDraw(canvas: Canvas) {
        val w: Int = getWidth()
        val h: Int = getHeight()
        val cx = w / 2
        val cy = h / 2
        val left = cx / 3
        // Starts the line an eighth of the half-width left of centre, using integer division; cx
        // 150 gives 150 - 18 = 132.
        val lineX = cx - (cx / 8)
        val lineY = cy - pressOffset
        val x = cx - centerOffset
        val y = cy - centerOffset

        // The radius is cx / 2 in integer pixels less 10 dp; cx 150 gives 75 minus 10 dp.
        if ((state == STATE_ACTIVE) && blurPaint != null) {
            canvas.drawCircle(
                cx.toFloat(),
                cy.toFloat(),
                (cx / 2 - DensityUtils.dpToPxFloat(10f)).toFloat(),
                blurPaint!!
            )
        }
        if (state == STATE_RIPPLE) {
            canvas.drawCircle(cx.toFloat(), cy.toFloat(), ringRadius, ringPaint!!)
            canvas.drawCircle(cx.toFloat(), cy.toFloat(), borderRadius, borderRingPaint!!)
        }
        // center circle
        val bitmap = (if (pressed) pressedBitmap else normalBitmap)!!
        // A null source rect scales the whole bitmap into the square that reaches centerOffset on
        // each side of the centre.
        canvas.drawBitmap(
            bitmap,
            null,
            Rect(x, y, cx + centerOffset, cy + centerOffset),
            null
        )
        if (state == STATE_ACTIVE) {
            canvas.drawCircle(cx.toFloat(), cy.toFloat(), ringRadius, ringPaint!!)
            canvas.drawCircle(cx.toFloat(), cy.toFloat(), borderRadius, borderRingPaint!!)
            canvas.drawLine(
                lineX.toFloat(),
                lineY.toFloat(),
                (lineX + shiftX).toFloat(),
                (lineY + shiftY).toFloat(),
                linePaint!!
            )
            // The second segment appears only once the first animation has reached pressOffset.
            // With pressOffset 60 px and releaseOffset 105 px, the finished line runs from (lineX,
            // lineY) to (lineX+60, lineY+60), then up to (lineX+165, lineY-45).
            if (shiftX >= pressOffset) {
                canvas.drawLine(
                    (lineX + shiftX - lineInset).toFloat(),
                    (lineY + shiftY).toFloat(),
                    (lineX + tailX).toFloat(),
                    (lineY + tailY).toFloat(),
                    linePaint!!
                )
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Records whether the gesture began inside touchBounds; a touch that starts
                // outside never presses or clicks.
                touching = touchBounds!!.contains(x, y)
                if (touching) {
                    pressed = true
                    invalidateIfDue(System.currentTimeMillis())
                }
            }

            MotionEvent.ACTION_UP -> {
                // A click needs both the down and the up inside the bounds. Returning true here
                // skips View's own up handling.
                if (touching && touchBounds!!.contains(x, y)
                ) {
                    if (clickListener != null) {
                        clickListener!!.onClick(this)
                    }
                    pressed = false
                    invalidateIfDue(System.currentTimeMillis())
                    return true
                }
                touching = false
                pressed = false
                invalidateIfDue(System.currentTimeMillis())
            }

            MotionEvent.ACTION_CANCEL -> {
                touching = false
                pressed = false
                invalidateIfDue(System.currentTimeMillis())
            }
        }

        // Once setOnClickListener has made the view clickable, View returns true for the down, so
        // the rest of the gesture is delivered here.
        return super.onTouchEvent(event)
    }

    /**
     * Values other than the three state constants are ignored.
     */
    fun setState(state: Int) {
        if (state == STATE_ACTIVE) {
            this.state = STATE_ACTIVE
            ringRadius = 0f
            borderRadius = 0f

            // This sets both ring animators to null, which startRingAnimation needs before it
            // builds new ones at the end of this branch.
            cancelAnimators()

            // Grows the first segment from 0 to pressOffset in 250 ms, speeding up.
            val shiftAnimator = ValueAnimator.ofInt(0, pressOffset)
            shiftAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val value = animation.getAnimatedValue() as Int
                    shiftX = value
                    shiftY = value
                    invalidateIfDue(System.currentTimeMillis())
                }
            })
            shiftAnimator.interpolator = AccelerateInterpolator()
            shiftAnimator.duration = 250

            // The value is added to x and subtracted from y, so the second segment rises to the
            // right from the first one's end.
            val tailAnimator = ValueAnimator.ofInt(0, releaseOffset)
            tailAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val value = animation.getAnimatedValue() as Int
                    tailX = shiftX + value
                    tailY = shiftY - value
                    invalidateIfDue(System.currentTimeMillis())
                }
            })
            tailAnimator.interpolator = AccelerateDecelerateInterpolator()
            tailAnimator.duration = 300
            tailAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                // Fires about 550 ms after the start (250 + 300). It does not check state, and the
                // set cannot be cancelled from this class.
                override fun onAnimationEnd(animation: Animator) {
                    if (callback != null) {
                        callback!!.onRippleFinished()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })

            val set = AnimatorSet()
            // after() makes the tail start only when the shift has ended.
            set.play(tailAnimator).after(shiftAnimator)
            set.start()

            // Delayed, so the rings begin 1500 ms in, after the line has been drawn.
            startRingAnimation(true)
        } else if (state == STATE_NORMAL) {
            // Saves the current layer type into savedLayerType before forcing a hardware layer.
            enableHardwareLayer()
            this.state = STATE_NORMAL
            ringRadius = 0f
            borderRadius = 0f
            cancelAnimators()
            // Calls invalidate directly rather than through the throttle, so the reset is always
            // redrawn.
            invalidate()
        } else if (state == STATE_RIPPLE) {
            // Existing animators are not cancelled here. If a ring animator already exists,
            // startRingAnimation leaves it running.
            this.state = STATE_RIPPLE
            ringRadius = 0f
            borderRadius = 0f
            startRingAnimation(false)
        }
    }

    /**
     * end() is used rather than cancel(), so the onAnimationCancel listeners do not run. end()
     * jumps to fraction 1.0, where the update listeners compute alpha 0. Removing MSG_ANIMATE
     * stops a border ring that has not started yet.
     */
    private fun cancelAnimators() {
        ringRadius = 0f
        borderRadius = 0f
        if (ringAnimator != null) {
            ringAnimator!!.end()
            ringAnimator = null
        }
        if (borderAnimator != null) {
            borderAnimator!!.end()
            borderAnimator = null
        }
        animationHandler.removeMessages(MSG_ANIMATE)
    }

    // Redraws at most once per INVALIDATE_INTERVAL milliseconds.
    private fun invalidateIfDue(now: Long) {
        // A call within 10 ms of the last redraw is dropped, not queued.
        if (now - lastInvalidateTime >= INVALIDATE_INTERVAL) {
            invalidate()
            lastInvalidateTime = now
        }
    }

    // Starts the border ring some time after the first ring has started.
    inner class AnimationHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_ANIMATE -> {
                    val anim = msg.arg1
                    // An arg1 of 0 means the ring was delayed, so the border also gets a start
                    // delay.
                    startBorderAnimation(anim == 0)
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    private fun startRingAnimation(delayed: Boolean) {
        // The animator is built only when it is null, so repeated calls while it runs neither
        // restart nor duplicate it.
        if (state == STATE_RIPPLE || state == STATE_ACTIVE) {
            ringRadius = 0f
            if (ringAnimator == null) {
                ringAnimator = ValueAnimator.ofFloat(0.0f, 0.5f, 1.0f)
                ringAnimator!!.duration = ANIMATION_DURATION
                ringAnimator!!.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        if (state == STATE_RIPPLE || state == STATE_ACTIVE) {
                            val fraction = animation.getAnimatedValue() as Float
                            // The radius runs from minRadius to maxRadius; with 100 and 150,
                            // fraction 0.5 gives 125.
                            ringRadius = minRadius + (maxRadius - minRadius) * fraction
                            // Alpha rises and falls in a triangle: fraction 0.25 gives 127, 0.5
                            // gives 255, 0.75 gives 127 and 1.0 gives 0.
                            if (fraction < 0.5f) {
                                ringAlpha = (510 * fraction).toInt()
                            } else {
                                ringAlpha = (255 * (2 - (fraction * 2))).toInt()
                            }
                            ringPaint!!.setAlpha(ringAlpha)
                            invalidateIfDue(System.currentTimeMillis())
                        }
                    }
                })
                ringAnimator!!.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                    }

                    // Reached through release's cancel(). It clears the radius and alpha fields
                    // and drops any pending border start.
                    override fun onAnimationCancel(animation: Animator?) {
                        animationHandler.removeMessages(MSG_ANIMATE)
                        ringRadius = 0f
                        ringAlpha = 0
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }
                })
                ringAnimator!!.interpolator = AccelerateDecelerateInterpolator()
                // Restarts from 0 each cycle and repeats until end() or cancel().
                ringAnimator!!.setRepeatMode(ValueAnimator.RESTART)
                ringAnimator!!.setRepeatCount(ValueAnimator.INFINITE)
                if (delayed) {
                    ringAnimator!!.startDelay = 1500
                }
                ringAnimator!!.start()

                val message = Message.obtain()
                message.what = MSG_ANIMATE
                if (delayed) {
                    message.arg1 = 0
                } else {
                    message.arg1 = 1
                }
                // With ANIMATION_DURATION 3500 and delayed, the ring starts at 1500 ms and the
                // border at 1750 + 2000 = 3750 ms, 2250 ms behind. Otherwise the ring starts at 0
                // and the border at 3500 ms, with the ring's second cycle.
                animationHandler.sendMessageDelayed(
                    message,
                    if (delayed) (ANIMATION_DURATION / 2) else ANIMATION_DURATION
                )
            }
        }
    }

    @SuppressLint("WrongConstant")
    private fun startBorderAnimation(delayed: Boolean) {
        // Uses the same state check and keeps the animator for as long as it is not null.
        if (state == STATE_RIPPLE || state == STATE_ACTIVE) {
            if (borderAnimator == null) {
                borderRadius = 0f
                borderAnimator = ValueAnimator.ofFloat(0.0f, 0.5f, 1.0f)
                borderAnimator!!.duration = ANIMATION_DURATION
                borderAnimator!!.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        if (state == STATE_RIPPLE || state == STATE_ACTIVE) {
                            val fraction = animation.getAnimatedValue() as Float
                            borderRadius = minRadius + (maxRadius - minRadius) * fraction
                            // At exactly 0.5 both branches give 255, so this <= draws the same as
                            // the ring's <.
                            if (fraction <= 0.5f) {
                                borderAlpha = (510 * fraction).toInt()
                            } else {
                                borderAlpha = (255 * (2 - (fraction * 2))).toInt()
                            }
                            borderRingPaint!!.setAlpha(borderAlpha)
                            invalidateIfDue(System.currentTimeMillis())
                        }
                    }
                })
                borderAnimator!!.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                        borderRadius = 0f
                        borderAlpha = 0
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }
                })
                borderAnimator!!.interpolator = AccelerateDecelerateInterpolator()
                borderAnimator!!.setRepeatMode(ValueAnimator.RESTART)
                borderAnimator!!.setRepeatCount(ValueAnimator.INFINITE)
                if (delayed) {
                    borderAnimator!!.startDelay = 2000
                }
                borderAnimator!!.start()
            }
        }
    }

    /**
     * It builds a ring only when ringAnimator is null, as after stopAnimations or detaching;
     * otherwise it does nothing. The border follows through the handler message.
     */
    fun resumeAnimations() {
        if ((state == STATE_RIPPLE) || (state == STATE_ACTIVE)) {
            startRingAnimation(true)
        }
    }

    fun stopAnimations() {
        cancelAnimators()
    }

    /**
     * super is not called, so View's own click listener stays unset, and clicks come only from
     * onTouchEvent.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        if (!isClickable()) {
            setClickable(true)
        }
        clickListener = listener
    }

    /**
     * Afterwards the view must not be drawn, since onDraw needs both bitmaps. Clearing callback
     * stops onRippleFinished from being delivered.
     */
    fun release() {
        if (normalBitmap != null && !normalBitmap!!.isRecycled()) {
            normalBitmap!!.recycle()
            normalBitmap = null
        }
        if (pressedBitmap != null && !pressedBitmap!!.isRecycled()) {
            pressedBitmap!!.recycle()
            pressedBitmap = null
        }
        shiftX = 0
        shiftY = 0
        tailX = 0
        tailY = 0
        callback = null

        // cancel() runs the onAnimationCancel listeners, which zero radius and alpha. The
        // animators stay assigned, so startRingAnimation does not rebuild them until
        // cancelAnimators clears them.
        if (ringAnimator != null && ringAnimator!!.isStarted()) {
            ringAnimator!!.cancel()
        }
        if (borderAnimator != null && borderAnimator!!.isStarted()) {
            borderAnimator!!.cancel()
        }
    }

    /**
     * Receives the end of the active-state line animation.
     */
    interface Callback {
        /**
         * Called when the active-state line animation has ended.
         */
        fun onRippleFinished()
    }

    fun getCenterBitmapWidth(): Int {
        // Gives 0 when there is no bitmap, as after release.
        return if (normalBitmap != null) normalBitmap!!.width else 0
    }

    companion object {
        /**
         * The only message kind AnimationHandler acts on.
         */
        private const val MSG_ANIMATE = 1
        private const val ANIMATION_DURATION = 3500L
        /**
         * Public so callers can pass them to setState.
         */
        val STATE_NORMAL = 0
        val STATE_RIPPLE = 1
        val STATE_ACTIVE = 2
        /**
         * Limits redraws to at most one per 10 ms, about 100 per second.
         */
        private const val INVALIDATE_INTERVAL = 10L
    }
}
