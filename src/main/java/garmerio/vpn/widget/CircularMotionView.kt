/*
 * Draws a fixed-size round button: a gradient-filled disc, three outlined rings whose centers sit
 * around the middle 120 degrees apart, three small filled dots on the first ring, and, when
 * showIndicator is set, a white two-segment line. A touch listener installed at construction swaps
 * the disc's gradient on press and release and invalidates, so the next onDraw repaints with the
 * new shader. A completed tap is passed to the registered TouchCallback. All geometry is computed
 * in onDraw from the angle field and fixed offsets, relative to a canvas moved to the view's
 * center.
 */
package garmerio.vpn.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import garmerio.vpn.utils.DensityUtils

import net.marsvpn.vpn.R

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class CircularMotionView : View {
    /**
     * Pixel sizes read from dimension resources: viewSize fixes both measured sides, ringRadius is
     * the disc radius, and dotOrbit is both the ring radius and the distance of the small dots
     * from the first ring's center.
     */
    private val viewSize = this.resources.getDimensionPixelSize(R.dimen.dp_240)
    private val ringRadius = this.resources.getDimensionPixelOffset(R.dimen.dp_90)
    private val dotOrbit = this.resources.getDimensionPixelOffset(R.dimen.dp_110)

    private val viewWidth = viewSize
    private val viewHeight = viewSize

    /**
     * Both are 4 dp in pixels: how far each ring center swings around its base offset, and the
     * radius of each small dot.
     */
    private val dotOrbitRadius = DensityUtils.dpToPx(4f)
    private val dotRadius = DensityUtils.dpToPx(4f)

    /**
     * Hex colors parsed at each use, with every pair being a gradient start and end. The press
     * pair is the idle pair reversed, and the active pair is the release pair reversed, so
     * pressing flips the gradient's direction.
     */
    private val accentColor = "#FF9E00"
    private val bgStartColor = "#FF8453"
    private val bgEndColor = "#FF5100"

    private val pressStartColor = "#FF5100"
    private val pressEndColor = "#FF8453"

    private val releaseStartColor = "#FFC355"
    private val releaseEndColor = "#FF9e00"

    private val activeStartColor = "#FF9e00"
    private val activeEndColor = "#FFC355"

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaints()
    }

    constructor(context: Context) : super(context) {
        initPaints()
    }

    /**
     * Runs from every constructor after all property initializers, so ringRadius and the color
     * fields are already set when the paints and gradients are built.
     */
    private fun initPaints() {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        this.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // On press the disc gets the active gradient if the indicator is shown, and the
                // press gradient otherwise. On release or cancel it gets the release or idle
                // gradient instead.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    if (showIndicator) {
                        backgroundPaint.shader = LinearGradient(0f, -ringRadius.toFloat(), 0f, ringRadius.toFloat(), Color.parseColor(activeStartColor), Color.parseColor(activeEndColor), Shader.TileMode.CLAMP)
                    } else {
                        backgroundPaint.shader = LinearGradient(0f, -ringRadius.toFloat(), 0f, ringRadius.toFloat(), Color.parseColor(pressStartColor), Color.parseColor(pressEndColor), Shader.TileMode.CLAMP)
                    }
                    invalidate()
                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    if (showIndicator) {
                        backgroundPaint.shader = LinearGradient(0f, -ringRadius.toFloat(), 0f, ringRadius.toFloat(), Color.parseColor(releaseStartColor), Color.parseColor(releaseEndColor), Shader.TileMode.CLAMP)
                    } else {
                        backgroundPaint.shader = LinearGradient(0f, -ringRadius.toFloat(), 0f, ringRadius.toFloat(), Color.parseColor(bgStartColor), Color.parseColor(bgEndColor), Shader.TileMode.CLAMP)
                    }
                    invalidate()
                    // Only a real release reports a tap; a cancelled gesture only restores the
                    // colors.
                    if (event.action == MotionEvent.ACTION_UP) touchCallback?.onTouched(event)
                }

                // Returning true consumes every event, so the view's own onTouchEvent is not
                // invoked for them.
                return true
            }
        })

        ringPaint = Paint().apply {
            strokeWidth = DensityUtils.dpToPxFloat(1f)
            style = Paint.Style.STROKE
            color = Color.parseColor(accentColor)
            isAntiAlias = true
        }

        backgroundPaint = Paint().apply {
            strokeWidth = 1f
            style = Paint.Style.FILL
            isAntiAlias = true

            // The gradient spans y from -ringRadius to ringRadius, which is the disc's full height
            // once the canvas origin sits at the center.
            shader = LinearGradient(0f, -ringRadius.toFloat(), 0f, ringRadius.toFloat(), Color.parseColor(bgStartColor), Color.parseColor(bgEndColor), Shader.TileMode.CLAMP)
        }

        dotPaint = Paint().apply {
            strokeWidth = 1f
            style = Paint.Style.FILL
            color = Color.parseColor(accentColor)
            isAntiAlias = true
        }

        indicatorPaint = Paint().apply {
            strokeWidth = DensityUtils.dpToPxFloat(6f)
            style = Paint.Style.FILL
            strokeCap = Paint.Cap.ROUND
            color = Color.WHITE
            isAntiAlias = true
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The parent's measure specs are overridden; the view is always viewSize by viewSize
        // pixels.
        setMeasuredDimension(viewWidth, viewHeight)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return super.onTouchEvent(event)
    }

    /**
     * The base angle in degrees; the second and third positions are placed 120 and 240 degrees
     * further on.
     */
    private var angle: Int = 0

    // dot position
    private var dot1X: Int = 0
    private var dot1Y: Int = 0
    private var dot2X: Int = 0
    private var dot2Y: Int = 0
    private var dot3X: Int = 0
    private var dot3Y: Int = 0

    private val sizeUnit = ringRadius / 6
    private val tripleSizeUnit = sizeUnit * 3

    /**
     * Fixed offsets from the center. Ring 1 is shifted up and left and ring 2 down and right by
     * the same amount, since canvas y grows downward.
     */
    private val dot1OffsetX = -this.resources.getDimensionPixelOffset(R.dimen.dp_6)
    private val dot1OffsetY = -this.resources.getDimensionPixelOffset(R.dimen.dp_6)

    private val dot2OffsetX = this.resources.getDimensionPixelOffset(R.dimen.dp_6)
    private val dot2OffsetY = this.resources.getDimensionPixelOffset(R.dimen.dp_6)

    private val lineStartX = -DensityUtils.dpToPx(22f)
    private val lineStartY = -DensityUtils.dpToPx(18f)

    private var dot3BaseX: Int = 0
    private val dot3OffsetY = this.resources.getDimensionPixelOffset(R.dimen.dp_6)

    private lateinit var ringPaint: Paint
    private lateinit var backgroundPaint: Paint
    private lateinit var dotPaint: Paint

    private var indicatorDx: Int = 0
    private var indicatorDy: Int = 0

    private var indicatorEndDx: Int = 0
    private var indicatorEndDy: Int = 0

    private var showIndicator: Boolean = false

    private lateinit var indicatorPaint: Paint

    private var touchCallback: TouchCallback? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Moves the origin to the view's center, so all later coordinates, shader ones included,
        // are relative to it.
        canvas.translate(
                ((viewWidth / 2).toFloat()),
                ((viewHeight / 2).toFloat())
        )

        canvas.drawCircle(
                0f,
                0f,
                ringRadius.toFloat(),
                backgroundPaint
        )

        val unit = 1

        val dot1MoveAngle = angle + 120
        val dot2MoveAngle = dot1MoveAngle + 120

        // Each ring center is its offset plus a point on a circle of radius dotOrbitRadius, and
        // toInt truncates toward zero. With angle 0, ring 1 sits at (dot1OffsetX + dotOrbitRadius,
        // dot1OffsetY). Ring 2, at 120 degrees, sits at about (dot2OffsetX - 0.5·dotOrbitRadius,
        // dot2OffsetY + 0.87·dotOrbitRadius).
        dot1X = dot1OffsetX + (dotOrbitRadius * cos(angle * unit * PI / 180)).toInt()
        dot1Y = dot1OffsetY + (dotOrbitRadius * sin(angle * unit * PI / 180)).toInt()

        dot2X = dot2OffsetX + (dotOrbitRadius * cos(dot1MoveAngle * unit * PI / 180)).toInt()
        dot2Y = dot2OffsetY + (dotOrbitRadius * sin(dot1MoveAngle * unit * PI / 180)).toInt()

        dot3X = dot3BaseX + (dotOrbitRadius * cos(dot2MoveAngle * unit * PI / 180)).toInt()
        dot3Y = dot3OffsetY + (dotOrbitRadius * sin(dot2MoveAngle * unit * PI / 180)).toInt()

        // All three dots are measured from ring 1's center at distance dotOrbit, so they lie on
        // ring 1's outline 120 degrees apart. With angle 0 the first dot is at (dot1X + dotOrbit,
        // dot1Y).
        val indicatorPrependNode = dot1X + (dotOrbit * cos(angle * PI / 180)).toInt()
        val indicatorPrependY = dot1Y + (dotOrbit * sin(angle * PI / 180)).toInt()

        val indicatorNextNode = dot1X + (dotOrbit * cos(dot1MoveAngle * PI / 180)).toInt()
        val indicatorNextY = dot1Y + (dotOrbit * sin(dot1MoveAngle * PI / 180)).toInt()

        val indicatorEndNode = dot1X + (dotOrbit * cos(dot2MoveAngle * PI / 180)).toInt()
        val indicatorEndY = dot1Y + (dotOrbit * sin(dot2MoveAngle * PI / 180)).toInt()

        // The rings are drawn after the disc so they stay on top of it.
        canvas.drawCircle(
                dot1X.toFloat(), dot1Y.toFloat(), dotOrbit.toFloat(),
                ringPaint
        )

        canvas.drawCircle(
                dot2X.toFloat(), dot2Y.toFloat(), dotOrbit.toFloat(),
                ringPaint
        )

        canvas.drawCircle(
                dot3X.toFloat(), dot3Y.toFloat(), dotOrbit.toFloat(),
                ringPaint
        )


        canvas.drawCircle(
                indicatorPrependNode.toFloat(), indicatorPrependY.toFloat(), dotRadius.toFloat(),
                dotPaint
        )

        canvas.drawCircle(
                indicatorNextNode.toFloat(), indicatorNextY.toFloat(), dotRadius.toFloat(),
                dotPaint
        )

        canvas.drawCircle(
                indicatorEndNode.toFloat(), indicatorEndY.toFloat(), dotRadius.toFloat(),
                dotPaint
        )

        if (showIndicator) {
            drawIndicator(canvas)
        }
    }

    /**
     * Draws two round-capped segments. The first runs from the start point to start +
     * (indicatorDx, indicatorDy); the second runs from one pixel past that corner to start +
     * (indicatorEndDx, indicatorEndDy). drawLine uses the paint's 6 dp stroke width even though
     * its style is FILL.
     */
    private fun drawIndicator(canvas: Canvas) {
        canvas.drawLine(lineStartX.toFloat(), lineStartY.toFloat(), (lineStartX + indicatorDx).toFloat(), (lineStartY + indicatorDy).toFloat(), indicatorPaint)
        canvas.drawLine((lineStartX + indicatorDx + 1).toFloat(), (lineStartY + indicatorDy + 1).toFloat(), (lineStartX + indicatorEndDx).toFloat(), (lineStartY + indicatorEndDy).toFloat(), indicatorPaint)
    }

    /**
     * Holds a single callback; a later call replaces the earlier one.
     */
    fun setOnTouchCallback(callback: TouchCallback) {
        this.touchCallback = callback
    }

    interface TouchCallback {
        fun onTouched(event: MotionEvent)
    }
}
