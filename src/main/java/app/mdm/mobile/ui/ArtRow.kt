package app.mdm.mobile.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

/**
 * The row behind [ArtIcon]: a rounded band of the row's own colour, filling from the leading edge
 * as the value goes up, with a shine running across the filled part while it works.
 *
 * [key] is an opaque identity the holder passes in; the fill only glides while it stays the same.
 */
class ArtRow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    var filled = false
        private set
    var fraction: Float? = null
        private set

    private var colour = Color.BLUE
    private var running = false
    private var motion: Art.Motion = Art.Motion.FULL
    private var key = Long.MIN_VALUE
    private val glide = Glide()

    private val dark = Art.isDark(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var line: Shader? = null
    private var shaded = 0
    private val shape = Path()
    private val matrix = Matrix()
    private val lit = if (dark) 0x28FFFFFF else 0x80FFFFFF.toInt()
    private val shine = LinearGradient(
        0f, 0f, 1f, 0f, intArrayOf(Color.TRANSPARENT, lit, Color.TRANSPARENT), null, Shader.TileMode.CLAMP,
    )
    private var effect: Animator? = null

    init {
        // LinearLayout skips onDraw unless this is cleared, and the band would never appear.
        setWillNotDraw(false)
    }

    private fun dp(value: Float) = value * resources.displayMetrics.density

    /**
     * Fill to [fraction], in [colour]. [key] is the identity of the item: the fill only glides while
     * it matches, so one item can never be seen starting from another's level through a recycle.
     */
    fun fill(colour: Int, fraction: Float?, running: Boolean, motion: Art.Motion, key: Long) {
        // Coming back from plain also snaps, so the fill never glides up from a level it had
        // before.
        val jump = key != this.key || motion == Art.Motion.OFF || this.fraction == null || !filled || !isLaidOut
        took(key)
        filled = true
        this.colour = colour
        this.fraction = fraction
        this.running = running
        this.motion = motion
        glide.set(fraction ?: 0f, jump, SystemClock.uptimeMillis())
        invalidate()
    }

    fun plain(key: Long) {
        took(key)
        // Already plain: the key is still taken, but no redraw is needed.
        if (!filled) return
        filled = false
        // Clearing the value makes the next fill snap.
        fraction = null
        invalidate()
    }

    /** Holding a new item stops anything still playing for the one it replaced. */
    private fun took(key: Long) {
        if (key != this.key) settle()
        this.key = key
    }

    /** A quick horizontal shake, once, then still. */
    fun shake() {
        settle()
        effect = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0f, dp(-7f), dp(6f), dp(-4f), dp(3f), 0f).apply {
            duration = 500L
            start()
        }
    }

    /** Settles in from just above while scaling up into place. */
    fun enter() {
        settle()
        effect = ObjectAnimator.ofPropertyValuesHolder(
            this,
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -dp(16f), 0f),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.96f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.96f, 1f),
        ).apply {
            duration = 450L
            interpolator = DecelerateInterpolator(1.6f)
            start()
        }
    }

    fun settle() {
        effect?.cancel()
        effect = null
        translationX = 0f
        translationY = 0f
        scaleX = 1f
        scaleY = 1f
    }

    override fun onDetachedFromWindow() {
        settle()
        super.onDetachedFromWindow()
    }

    override fun jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState()
        glide?.finish()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Activated rows and rows with no size draw no band.
        if (!filled || isActivated || width <= 0 || height <= 0) return

        val now = SystemClock.uptimeMillis()
        val moving = glide.step(now)
        val live = motion == Art.Motion.FULL && running && fraction != null

        // The band is inset 8dp at each side and 2dp top and bottom, with 14dp corners.
        val left = dp(8f)
        val top = dp(2f)
        val right = width - dp(8f)
        val bottom = height - dp(2f)
        val radius = dp(14f)
        shape.reset()
        shape.addRoundRect(left, top, right, bottom, radius, radius, Path.Direction.CW)

        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = Art.tint(colour, if (dark) 0.11f else 0.08f)
        canvas.drawPath(shape, paint)

        // A null value shows no fill, even though the glide is aimed at 0.
        val shown = if (fraction != null) glide.shown else 0f
        if (shown > 0f) {
            // For example, a 360dp row spans 344dp between its edges, so at 0.5 the cut falls at
            // 180dp.
            val cut = left + (right - left) * shown
            val save = canvas.save()
            canvas.clipPath(shape)
            // The gradient is only rebuilt when the colour changes.
            if (line == null || shaded != colour) {
                shaded = colour
                line = LinearGradient(
                    0f, 0f, 1f, 0f,
                    Art.tint(colour, 0.14f), Art.tint(colour, 0.38f), Shader.TileMode.CLAMP,
                )
            }
            // The gradient is defined over 0..1, so scaling it to the filled width runs it from
            // 0.14 tint at the left edge to 0.38 at the cut.
            matrix.setScale(cut - left, 1f)
            matrix.postTranslate(left, 0f)
            line!!.setLocalMatrix(matrix)
            paint.shader = line
            // With a shader set, only the paint's alpha counts; opaque black draws the gradient at
            // full strength.
            paint.color = Color.BLACK
            canvas.drawRect(left, top, cut, bottom, paint)
            paint.shader = null

            if (live) {
                val period = SHINE_MILLIS
                val t = (now % period).toFloat() / period
                // The shine crosses during the first 60% of each 2600ms period, 1560ms, then rests
                // for 1040ms.
                if (t < 0.6f) {
                    // It starts one 70dp band before the left edge, so it slides in rather than
                    // popping in.
                    val x = left - dp(70f) + (cut - left + dp(70f)) * (t / 0.6f)
                    canvas.save()
                    canvas.clipRect(left, top, cut, bottom)
                    matrix.setScale(dp(70f), 1f)
                    matrix.postTranslate(x, 0f)
                    shine.setLocalMatrix(matrix)
                    paint.shader = shine
                    paint.color = Color.BLACK
                    canvas.drawRect(x, top, x + dp(70f), bottom, paint)
                    paint.shader = null
                    canvas.restore()
                }
            }
            // The leading edge, so the level is unmistakable where it stops.
            paint.color = colour
            // Drawn inside the clip, so the edge takes the band's rounded corners near the ends.
            canvas.drawRect(cut - dp(2.5f), top, cut, bottom, paint)
            canvas.restoreToCount(save)
        }

        if (moving || live) postInvalidateOnAnimation()
    }

    companion object {
        private const val SHINE_MILLIS = 2600L
    }
}
