/*
 * Draws a filled line chart of a speed series passed to show(). show() stores the array, records
 * its maximum as peak and requests a redraw. onDraw paints a baseline and a peak label. Given at
 * least two values, it places points on a fixed grid anchored at the right edge and scales them so
 * the peak reaches the label band. The two Path fields are reset and reused on each draw.
 */
package app.mdm.mobile.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import app.mdm.mobile.R
import app.mdm.mobile.util.Format
import com.google.android.material.color.MaterialColors
import kotlin.math.max

/**
 * A line chart of recent download speeds, drawn by hand on one canvas.
 */
class SpeedChart @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MaterialColors.getColor(this@SpeedChart, R.attr.colorPrimary)
        style = Paint.Style.STROKE
        strokeWidth = dp(2f)
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val area = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MaterialColors.getColor(this@SpeedChart, R.attr.colorPrimary)
        // Alpha 40 of 255 keeps the fill faint beneath the solid line.
        alpha = 40
        style = Paint.Style.FILL
    }
    private val base = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MaterialColors.getColor(this@SpeedChart, R.attr.colorOutlineVariant)
        strokeWidth = dp(1f)
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MaterialColors.getColor(this@SpeedChart, R.attr.colorOnSurfaceVariant)
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics,
        )
    }

    private var values = LongArray(0)
    private val curve = Path()
    private val below = Path()
    var peak = 0L
        private set

    private fun dp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    /** Hand the chart the recorded speeds. The largest value is printed as the peak. */
    fun show(speeds: LongArray) {
        values = speeds
        // An empty array gives a peak of 0, which onDraw treats as 1 when scaling, so it never
        // divides by zero.
        peak = speeds.maxOrNull() ?: 0L
        // Lets screen readers announce the peak speed.
        contentDescription = context.getString(R.string.chart_description, Format.speed(peak))
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width.toFloat()
        val height = height.toFloat()
        if (width <= 0f || height <= 0f) return

        // Top band reserved for the peak label, so plotted values never overlap it.
        val pad = label.textSize + dp(6f)
        val bottom = height - dp(1f)
        canvas.drawLine(0f, bottom, width, bottom, base)
        canvas.drawText(context.getString(R.string.chart_peak, Format.speed(peak)), 0f, label.textSize, label)

        val count = values.size
        if (count < 2 || bottom <= pad) return

        // The chart has room for 120 points and fills from the right.
        val stride = width / 119
        val scale = (bottom - pad) / max(peak, 1L)
        curve.reset()
        below.reset()
        val offset = (width - (count - 1) * stride)
        for (index in 0 until count) {
            val x = offset + index * stride
            // Negative speeds are clamped onto the baseline.
            val y = bottom - values[index].coerceAtLeast(0) * scale
            if (index == 0) {
                curve.moveTo(x, y)
                below.moveTo(x, bottom)
                below.lineTo(x, y)
            } else {
                curve.lineTo(x, y)
                below.lineTo(x, y)
            }
        }
        // The last point sits at x = width, so this drops straight to the baseline, and close()
        // returns to the start, enclosing the area under the curve.
        below.lineTo(width, bottom)
        below.close()
        canvas.drawPath(below, area)
        canvas.drawPath(curve, line)
    }
}
