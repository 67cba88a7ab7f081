/*
 * Captures a finger-drawn signature into an offscreen ARGB bitmap, and onDraw only copies that
 * bitmap to the screen. Touch events become Points, which widen a crop box and are appended to a
 * list. Whenever four points are available from pointIndex, drawPoints renders a Bezier curve
 * whose end width comes from the velocity between its first and last point. The curve starts at
 * the previous curve's end width. onMeasure must run before the first touch, because addPoint
 * dereferences the crop corners. The draw, clear and cancel listeners are dereferenced without a
 * null check, so each must be set before its event can fire.
 */
package com.cynovio.holmes.commons.ui.widget.signature

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.R

/**
 * Drawing surface for capturing a signature.
 * The stroke width of each curve is derived from the pointer velocity.
 */
class SignatureView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    companion object {
        val TAG: String = SignatureView::class.java.simpleName
        /**
         * NaN marks that no stroke is in progress; currentX and currentY return to it on ACTION_UP
         * or ACTION_CANCEL.
         */
        var X_INITIAL = Float.NaN
            private set
        var Y_INITIAL = Float.NaN
            private set
    }

    private val penPaint: Paint
    private var onClearListener: OnClearListener? = null
    private var onDrawListener: OnDrawListener? = null
    private var onCancelListener: OnCancelListener? = null
    var color: Int = Color.BLACK
        set(color) {
            field = Color.BLACK
        }
    var bitmap: Bitmap? = null
    private var bitmapCanvas: Canvas? = null
    /**
     * Starts false and becomes true only when clear() erases a canvas; each drawn curve sets it
     * back to false.
     */
    var isEmpty = false; private set
    /**
     * Bounding box of the touched points. onMeasure resets it inverted, to (width, height) and (0,
     * 0), so the first in-range point collapses both corners onto itself.
     */
    var cropTopLeft: Point? = null; private set
    var cropBotRight: Point? = null; private set
    // VELOCITY-BASED WIDTH CALCULATION: //
    private val points = ArrayList<Point>()
    /**
     * Base width: the numerator of the velocity formula, and the minimum width while the view is
     * empty.
     */
    private val strokeWidth: Float = ResourceManager.getFloat(context, R.dimen.signature_stroke_width)
    private val desiredDash: Float
    private val borderPaint: Paint
    /**
     * End width of the previous curve, used as the start width of the next curve so consecutive
     * segments join without a jump.
     */
    private var lastWidth: Float
    private val maxStrokeWidth: Float = ResourceManager.getFloat(context, R.dimen.signature_stroke_width_max)
    private var currentX: Float
    private var currentY: Float
    /**
     * Index of the first point of the next curve. It advances by one per curve, so consecutive
     * curves share three points.
     */
    private var pointIndex = 0

    init {
        // Indicate the view can accept keystrokes
        isFocusable = true
        // Initialize variables
        currentX = X_INITIAL
        currentY = Y_INITIAL
        // Initialize desired dash
        val metrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        // Dash length in pixels, used by onSizeChanged to space the border dashes.
        desiredDash = 15f
        lastWidth = strokeWidth

        // Initialize the Paint object used to draw the touches.
        penPaint = Paint()
        penPaint.isAntiAlias = true

        // Set default color
        penPaint.color = Color.BLACK

        // Set stroke size
        penPaint.strokeWidth = strokeWidth

        penPaint.strokeJoin = Paint.Join.ROUND
        penPaint.strokeCap = Paint.Cap.ROUND

        // Setup border
        borderPaint = Paint()
        borderPaint.color = Color.BLACK
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = strokeWidth
    }


    /**
     * Creates a bitmap of the current view size on demand if onSizeChanged has not provided one,
     * then hands both widths to the curve for drawing.
     */
    fun addBezier(curve: Bezier, startWidth: Float, endWidth: Float) {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmapCanvas = Canvas(bitmap!!)
        }
        bitmapCanvas?.let {
            curve.draw(it, penPaint, startWidth, endWidth)
        }
    }


    /**
     * Only coordinates within 0 and the canvas size grow the crop box, but every point is still
     * added. Example: on a 400x200 canvas the box starts at (400,200)-(0,0), and point (50,30)
     * turns it into (50,30)-(50,30).
     */
    fun addPoint(p: Point) {
        if (p.x < cropTopLeft!!.x && p.x >= 0) {
            cropTopLeft!!.x = p.x
        }
        if (p.y < cropTopLeft!!.y && p.y >= 0) {
            cropTopLeft!!.y = p.y
        }
        if (p.x > cropBotRight!!.x && p.x <= bitmapCanvas!!.width) {
            cropBotRight!!.x = p.x
        }
        if (p.y > cropBotRight!!.y && p.y <= bitmapCanvas!!.height) {
            cropBotRight!!.y = p.y
        }
        points.add(p)
        drawPoints()
    }

    /**
     * Does nothing without a canvas or when already empty; otherwise it erases to transparent and
     * notifies the clear listener.
     */
    fun clear() {
        if (bitmapCanvas == null)
            return
        if (!isEmpty) {
            bitmapCanvas!!.drawColor(0, PorterDuff.Mode.CLEAR)
            isEmpty = true
            invalidate()
            onClearListener!!.onClear()
        }
    }

    /**
     * Draw points
     */
    fun drawPoints() {
        // Once four points are available from pointIndex, draw a Bezier curve through them
        if (pointIndex + 4 <= points.size) {
            val p0 = points[pointIndex]
            val p1 = points[pointIndex + 1]
            val p2 = points[pointIndex + 2]
            val p3 = points[pointIndex + 3]

            val curve = Bezier(p0, p1, p2, p3)
            // Example: with base 4 and a velocity of 2, the raw width is 2, which strokeWidth()
            // then clamps. A zero velocity makes the float division infinite, and the clamp
            // reduces that to maxStrokeWidth.
            val widthStart = strokeWidth(this.strokeWidth / p3.velocityFrom(p0))
            addBezier(curve, lastWidth, widthStart)
            invalidate()

            lastWidth = widthStart
            // Sliding by one point means each further point yields one more curve.
            pointIndex++
            isEmpty = false
            onDrawListener!!.onDraw()
        }
    }

    public override fun onDraw(canvas: Canvas) {
        bitmap?.let {
            canvas.drawBitmap(it, 0f, 0f, null)
        }
    }

    /**
     * Takes the spec sizes as they are, whatever the mode. The crop box is reset whenever it is
     * unset or the view is empty.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = MeasureSpec.getSize(widthMeasureSpec)
        val desiredHeight = MeasureSpec.getSize(heightMeasureSpec)
        if (cropTopLeft == null || cropBotRight == null || isEmpty) {
            cropTopLeft = Point(desiredWidth.toFloat(), desiredHeight.toFloat())
            cropBotRight = Point(0f, 0f)
        }
        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w > 0 && h > 0) {
            // Create rendering Bitmap
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val bitmapCanvas = Canvas(bitmap)
            this.bitmapCanvas = bitmapCanvas
            val bitmapWidth = bitmapCanvas.width.toFloat()
            val bitmapHeight = bitmapCanvas.height.toFloat()
            // Example: 400x200 with strokeWidth 4 gives length (600-8)*2=1184, desired count
            // 1184/60≈19.7, rounded to 20, so intervals=1184*15/(60*20)=14.8, and 40 dash-gap
            // pairs fill the length exactly.
            val borderLength = (bitmapWidth + bitmapHeight - strokeWidth * 2) * 2
            val desiredDashCount = borderLength / (desiredDash * 4)
            val dashCount = Math.round(desiredDashCount).toFloat()
            val intervals = borderLength * desiredDash / (desiredDash * 4 * dashCount)
            val borderIntervals = floatArrayOf(intervals, intervals)
            this.borderPaint.pathEffect = DashPathEffect(borderIntervals, intervals / 2)
            // Saved because clear() forces isEmpty to true.
            val wasEmpty = isEmpty
            clear()
            // The old bitmap is still held here, so its content is scaled onto the new canvas
            // before being replaced; the signature keeps the emptiness it had before.
            this@SignatureView.bitmap?.let {
                bitmapCanvas.drawBitmap(
                    it, null, Rect(
                        0, 0,
                        bitmapCanvas.width, bitmapCanvas.height
                    ), null
                )
                isEmpty = wasEmpty
            }
            this@SignatureView.bitmap = bitmap
        } else {
            // With a zero dimension no bitmap can be created, so the view reports cancellation
            // instead.
            Logger.e(TAG, "Error while rendering SignatureView. Width and height must be > 0")
            onCancelListener!!.onCancel()
        }
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        // ACTION_MASK strips the pointer-index bits, so multi-touch actions compare by kind.
        val action = event.action and MotionEvent.ACTION_MASK

        if (action == MotionEvent.ACTION_DOWN) {
            currentX = event.x
            currentY = event.y
            // A new stroke drops the previous points so no curve bridges two separate strokes.
            points.clear()
            pointIndex = 0
            addPoint(Point(currentX, currentY, event.eventTime))
            // Keep the parent from intercepting touches while drawing
            parent.requestDisallowInterceptTouchEvent(true)
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            currentY = Y_INITIAL
            currentX = X_INITIAL
            points.clear()
            pointIndex = 0
            // Let the parent intercept touches again
            parent.requestDisallowInterceptTouchEvent(false)
        }

        // Runs for every event; after ACTION_UP or ACTION_CANCEL the list is empty, so nothing is
        // drawn.
        drawPoints()

        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            var i = 0
            // Samples batched since the previous event are added oldest first, before the current
            // position, so fast strokes keep their shape.
            val count = event.historySize
            while (i < count) {
                addPoint(
                    Point(
                        event.getHistoricalX(i), event.getHistoricalY(i),
                        event.getHistoricalEventTime(i)
                    )
                )
                i++
            }

            addPoint(Point(event.x, event.y, event.eventTime))
        }

        // Consuming every event keeps the rest of the gesture coming to this view.
        return true
    }

    fun setOnCancelListener(onCancelListener: OnCancelListener) {
        this.onCancelListener = onCancelListener
    }

    fun setOnClearListener(onClearListener: OnClearListener) {
        this.onClearListener = onClearListener
    }

    fun setOnDrawListener(onDrawListener: OnDrawListener) {
        this.onDrawListener = onDrawListener
    }

    /**
     * Caps the width at maxStrokeWidth and, while the view is empty, raises it to at least the
     * base width. Example with base 4 and max 10: 15 becomes 10, and 2 becomes 4 when empty but
     * stays 2 otherwise.
     */
    fun strokeWidth(unlimitedStrokeWidth: Float): Float {
        var width = unlimitedStrokeWidth
        if (width > maxStrokeWidth) {
            width = maxStrokeWidth
        }
        if (this.isEmpty && width < this.strokeWidth) {
            width = this.strokeWidth
        }
        return width
    }

    object ResourceManager {
        /**
         * Resolves references and returns the value's float interpretation.
         */
        fun getFloat(context: Context, resId: Int): Float {
            val resources = context.resources
            val value = TypedValue()
            resources.getValue(resId, value, true)
            return value.float
        }
    }

    // Events listeners
    fun interface OnDrawListener {
        /**
         * Called after each curve is drawn onto the bitmap.
         */
        fun onDraw()
    }

    fun interface OnClearListener {
        /**
         * Called only when clear() actually erased a non-empty canvas.
         */
        fun onClear()
    }

    fun interface OnCancelListener {
        /**
         * Called when onSizeChanged receives a zero width or height.
         */
        fun onCancel()
    }
}
