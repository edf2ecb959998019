/*
 * Draws a rounded progress bar, either as one pill-shaped fill with a percentage label or as PARTS
 * separate segments, depending on the design. Callers push all state through show, which stores it
 * and retargets one glide for the whole fraction plus one glide per segment. onDraw then steps
 * those glides against uptime, paints from their shown values, and keeps requesting animation
 * frames while any glide moves or the running animation is on. The paint, paths, matrix and
 * gradients are reused across draws, so each drawing helper sets the shader and colour it needs
 * before painting.
 */
package app.mdm.mobile.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.abs

/**
 * A single custom-drawn view that renders every progress variant (see [Art]).
 * [show] tells the glides to snap when the item ([key]) changed, motion is off,
 * there was no previous fraction or the view isn't laid out yet; otherwise
 * refreshing the same item moves smoothly to the new values.
 */
class ArtBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var design: Art.Design = Art.Design.GLOW
        private set

    fun show(design: Art.Design, colour: Int, fraction: Float?, busy: Boolean,
             running: Boolean, parts: FloatArray?, motion: Art.Motion, key: Long) {
        val now = SystemClock.uptimeMillis()
        // Computed before the fields are overwritten, because it compares the incoming key with
        // the one stored by the previous call.
        val changed = key != this.key || motion == Art.Motion.OFF || this.fraction == null || !isLaidOut
        if (design != this.design) {
            this.design = design
            // The measured height depends on the design, so switching between PARTS and the other
            // designs needs a new layout pass.
            requestLayout()
        }
        this.colour = colour
        this.fraction = fraction
        this.busy = busy
        this.running = running
        this.parts = parts
        this.motion = motion
        this.key = key
        // A null fraction is treated as 0, so the glide still has a target. drawGlow returns
        // before drawing the fill or label when fraction is null, so the value goes unused.
        glide.set(fraction ?: 0f, changed, now)
        for (i in 0 until PARTS) {
            // Explicit per-segment values win; otherwise the fraction is spread across the
            // segments. For example, fraction 0.4 gives 8 × 0.4 = 3.2, so segments 0–2 get 1,
            // segment 3 gets 0.2 and segments 4–7 get 0 after clamping.
            val target = parts?.getOrNull(i)
                ?: (PARTS * (fraction ?: 0f) - i).coerceIn(0f, 1f)
            partGlides[i].set(target, changed, now)
        }
        invalidate()
    }

    override fun jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState()
        // May run from View's constructor, before these fields are initialised
        glide?.finish()
        partGlides?.let { for (g in it) g.finish() }
        invalidate()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // The segmented bar is a fixed 10dp tall. The other designs are as tall as the label's
        // font (descent minus ascent) plus 3dp, but never shorter than 18dp.
        val height = if (design == Art.Design.PARTS) dp(10f)
        else {
            val metrics = label.fontMetrics
            maxOf(dp(18f), metrics.descent - metrics.ascent + dp(3f))
        }
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthSpec),
            resolveSize(height.toInt(), heightSpec))
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        outline.reset()
        // A corner radius of half the height makes this outline a full pill shape. drawGlow clips
        // to it so that stripes and fills stay inside the channel.
        outline.addRoundRect(0f, 0f, w.toFloat(), h.toFloat(), h / 2f, h / 2f, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        val now = SystemClock.uptimeMillis()
        val moving = glide.step(now)
        var movingAny = moving
        // Every part glide is stepped even after one reports movement, so all of them advance to
        // the same timestamp.
        for (g in partGlides) if (g.step(now) || moving) movingAny = true
        // Time-based effects (stripe scrolling, shine, lit segment, pulse) only animate when
        // motion is FULL and the bar is running. Otherwise they are drawn frozen or left out.
        val alive = motion == Art.Motion.FULL && running
        if (design == Art.Design.PARTS) drawParts(canvas, now, alive)
        else drawGlow(canvas, now, alive)
        // Frames are requested only while something still changes, so an idle bar stops redrawing.
        if (movingAny || alive) postInvalidateOnAnimation()
    }

    private fun drawGlow(canvas: Canvas, now: Long, alive: Boolean) {
        val w = width.toFloat()
        val h = height.toFloat()
        val radius = h / 2f

        // Channel
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = Art.tint(colour, 0.16f)
        canvas.drawRoundRect(0f, 0f, w, h, radius, radius, paint)

        // The busy state draws only hatching across the whole channel, with no fill and no label.
        if (busy) {
            val save = canvas.save()
            canvas.clipPath(outline)
            drawStripes(canvas, w, h, now, alive, Art.tint(colour, 0.38f))
            canvas.restoreToCount(save)
            return
        }

        val fraction = fraction ?: return
        val displayed = glide.shown
        // A non-zero value is given a visible minimum of 7dp. For example, at density 2 on a 300px
        // bar, 0.02 × 300 = 6px is raised to 14px.
        val fillWidth = if (displayed <= 0f) 0f
        else maxOf(displayed * w, minOf(w, dp(7f)))
        if (fillWidth > 0f) {
            val save = canvas.save()
            canvas.clipPath(outline)
            if (running) {
                // Wake behind the leading edge
                paint.color = Art.tint(colour, 0.20f)
                canvas.drawRoundRect(0f, 0f, fillWidth + dp(7f), h, radius, radius, paint)
                paint.color = Art.tint(colour, 0.26f)
                canvas.drawRoundRect(0f, 0f, fillWidth + dp(3.5f), h, radius, radius, paint)
            }
            // Bar body
            shape.reset()
            shape.addRoundRect(0f, 0f, fillWidth, h, radius, radius, Path.Direction.CW)
            // Clipping to the body shape keeps the gradient, stripes and shine inside the fill's
            // rounded end.
            canvas.clipPath(shape)
            if (gradient == null || gradientColour != colour) {
                gradientColour = colour
                // The gradient is built across unit width and stretched to fillWidth by the matrix
                // below. It is cached and rebuilt only when the colour changes.
                gradient = LinearGradient(0f, 0f, 1f, 0f,
                    Art.tint(colour, 0.74f), colour, Shader.TileMode.CLAMP)
            }
            matrix.setScale(fillWidth, 1f)
            gradient!!.setLocalMatrix(matrix)
            // With a shader set, only the paint's alpha applies, so an opaque colour draws the
            // gradient at full strength.
            paint.color = Color.BLACK
            paint.shader = gradient
            canvas.drawRect(0f, 0f, fillWidth, h, paint)
            paint.shader = null
            // Polish + running energy on top (clipped to the bar's body)
            drawStripes(canvas, fillWidth, h, now, alive, Color.argb(56, 255, 255, 255))
            if (alive) {
                // Within each 2400ms cycle, the sweep crosses during the first 60% (1440ms) and is
                // absent for the remaining 960ms.
                val t = (now % SHINE_MILLIS).toFloat() / SHINE_MILLIS
                if (t < 0.6f) {
                    val sweepW = dp(46f)
                    // x moves linearly from -sweepW, fully left of the fill, to fillWidth, fully
                    // past its right end.
                    val x = -sweepW + (fillWidth + sweepW) * (t / 0.6f)
                    matrix.setScale(sweepW, 1f)
                    matrix.postTranslate(x, 0f)
                    shine.setLocalMatrix(matrix)
                    paint.color = Color.BLACK
                    paint.shader = shine
                    canvas.drawRect(x, 0f, x + sweepW, h, paint)
                    paint.shader = null
                }
            }
            canvas.restoreToCount(save)
        }

        // Percentage label: inside the fill when it fits, otherwise just past it
        val text = "${Art.whole(fraction)}%"
        val textWidth = label.measureText(text)
        val pad = dp(7f)
        // Ascent is negative, so this shifts the baseline until the text's vertical middle sits on
        // the bar's centre line.
        val baseline = radius - (label.fontMetrics.ascent + label.fontMetrics.descent) / 2f
        // The label goes inside only when there is a pad on both sides of it. Otherwise it is
        // placed after the fill, clamped to end 2dp before the right edge.
        if (fillWidth >= textWidth + pad * 2) {
            label.color = Art.on(colour)
            canvas.drawText(text, fillWidth - pad - textWidth, baseline, label)
        } else {
            label.color = colour
            canvas.drawText(text, minOf(fillWidth + pad, w - textWidth - dp(2f)), baseline, label)
        }
    }

    /** Scrolling diagonal hatch; used for the busy state and the polish on
     *  the filled bar. Callers clip to the bar shape. */
    private fun drawStripes(canvas: Canvas, w: Float, h: Float, now: Long, alive: Boolean, colour: Int) {
        val period = dp(22f)
        val band = period / 2
        // The offset grows from 0 to one full period every 800ms. Because the hatch repeats each
        // period, the loop has no visible jump.
        val offset = if (alive) (now % STRIPE_MILLIS).toFloat() / STRIPE_MILLIS * period else 0f
        stripes.reset()
        // Starting at -h - period means that, whatever the offset, the slanted bands already cover
        // x = 0. Each band is a parallelogram half a period wide, leaning right by h.
        var x = -h - period + offset
        while (x < w) {
            stripes.moveTo(x, h)
            stripes.lineTo(x + band, h)
            stripes.lineTo(x + band + h, 0f)
            stripes.lineTo(x + h, 0f)
            stripes.close()
            x += period
        }
        paint.shader = null
        paint.color = colour
        canvas.drawPath(stripes, paint)
    }

    private fun drawParts(canvas: Canvas, now: Long, alive: Boolean) {
        val w = width.toFloat()
        val h = height.toFloat()
        val gap = dp(3f)
        // For example, a 300px width at density 2 has a 6px gap: (300 − 7 × 6) / 8 = 32.25px per
        // segment.
        val segWidth = (w - gap * (PARTS - 1)) / PARTS
        if (segWidth <= 0f) return
        val radius = dp(3.5f)
        paint.shader = null
        paint.style = Paint.Style.FILL
        // While busy and animating, the highlight steps to the next segment every 140ms, a full
        // cycle of 8 × 140 = 1120ms. It is -1 (no segment lit) otherwise.
        val lit = if (busy && alive) ((now / 140) % PARTS).toInt() else -1
        for (i in 0 until PARTS) {
            val left = i * (segWidth + gap)
            paint.color = Art.tint(colour, if (i == lit) 0.55f else 0.17f)
            canvas.drawRoundRect(left, 0f, left + segWidth, h, radius, radius, paint)
            if (busy) continue
            val displayed = partGlides[i].shown
            if (displayed <= 0f) continue
            val save = canvas.save()
            shape.reset()
            shape.addRoundRect(left, 0f, left + segWidth, h, radius, radius, Path.Direction.CW)
            canvas.clipPath(shape)
            paint.color = colour
            // Any visible progress shows at least a 1.5dp sliver.
            val fillRight = left + maxOf(segWidth * displayed, dp(1.5f))
            canvas.drawRect(left, 0f, fillRight, h, paint)
            if (running && displayed > 0.02f && displayed < 0.995f) {
                // Pulsing leading edge while running
                val pulse = if (alive) 0.25f +
                    abs(kotlin.math.cos((now % BLINK_MILLIS) * Math.PI / BLINK_MILLIS)).toFloat() * 0.65f
                else 0.9f
                paint.color = Art.tint(Art.on(colour), pulse)
                canvas.drawRect(fillRight - dp(3f), 0f, fillRight, h, paint)
            }
            canvas.restoreToCount(save)
        }
    }

    var fraction: Float? = null
        private set
    private var parts: FloatArray? = null
    var busy = false
        private set
    private var running = false
    private var colour = Color.BLUE
    private var motion = Art.Motion.FULL
    /**
     * Initial key before any show call. The first show snaps anyway, because fraction is still
     * null.
     */
    private var key = Long.MIN_VALUE
    private val glide = Glide()
    private val partGlides = Array(PARTS) { Glide() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f,
            resources.displayMetrics)
        // Tabular figures give digits equal widths, so the label's measured width doesn't jitter
        // as the percentage changes.
        fontFeatureSettings = "tnum"
    }
    private val outline = Path()
    private val shape = Path()
    private val stripes = Path()
    private val matrix = Matrix()
    /**
     * A transparent–white–transparent band across unit width, scaled and translated per frame by
     * the matrix in drawGlow.
     */
    private val shine: Shader = LinearGradient(0f, 0f, 1f, 0f,
        intArrayOf(Color.TRANSPARENT, Color.argb(190, 255, 255, 255), Color.TRANSPARENT),
        null, Shader.TileMode.CLAMP)
    private var gradient: Shader? = null
    private var gradientColour = 0

    /**
     * Converts density-independent pixels to pixels using the current display density.
     */
    private fun dp(value: Float) = value * resources.displayMetrics.density

    companion object {
        const val PARTS = 8
        private const val BLINK_MILLIS = 700L
        private const val SHINE_MILLIS = 2_400L
        private const val STRIPE_MILLIS = 800L
    }
}
