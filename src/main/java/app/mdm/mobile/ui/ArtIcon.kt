/*
 * Draws a round status icon whose look is picked in onDraw, first by mode and then by design.
 * show() stores the item's state and hands the value to a Glide, and each frame reads Glide.shown
 * so the ring sweep or liquid level eases toward the target. The number itself always shows the
 * target value. Redraws keep being requested while the glide is moving or a live animation runs.
 * pop() and pulse() scale the whole view with one ObjectAnimator kept in effect, which settle()
 * cancels and resets. All shapes share one Paint, so each draw path sets its style and colour
 * first and leaves it in FILL.
 */
package app.mdm.mobile.ui

import android.animation.Animator
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import app.mdm.mobile.R
import com.google.android.material.color.MaterialColors
import kotlin.math.sin

/**
 * A round status icon drawn in one of several [Art.Design]s: a tinted disc with the item's icon,
 * a progress ring ([Art.Design.RING]) or a rising liquid level ([Art.Design.LIQUID]). It also
 * draws a done badge ([Mode.DONE]) and a selection tick ([Mode.TICK]).
 *
 * While a value is shown, the number floats above the fill, drawn in one colour above the level
 * and another below it, so it reads on both sides of the line.
 */
class ArtIcon @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * TICK and DONE take precedence over design in onDraw; PROGRESS lets the design decide.
     */
    enum class Mode { PROGRESS, DONE, TICK }

    var design: Art.Design = Art.Design.GLOW
        private set
    var colour: Int = Color.BLUE
        private set
    var mode: Mode = Mode.PROGRESS
        private set
    /**
     * Null means no value to show; the glide target then becomes 0.
     */
    var fraction: Float? = null
        private set
    var busy: Boolean = false
        private set

    /**
     * A drawable resource id for the item's icon; 0 draws no icon.
     */
    private var kind = 0
    private var motion: Art.Motion = Art.Motion.FULL
    private var running = false
    /**
     * Starts at Long.MIN_VALUE so the first show() normally counts as a new item and jumps.
     */
    private var key = Long.MIN_VALUE
    /**
     * The single scale animation currently playing, if any.
     */
    private var effect: Animator? = null
    private val glide = Glide()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val number = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
        // Tabular figures keep every digit the same width, so the centred number does not shift
        // sideways as it changes.
        fontFeatureSettings = "tnum"
    }

    /**
     * Reused on every frame instead of being allocated in onDraw.
     */
    private val oval = RectF()
    private val shape = Path()
    private val wave = Path()
    private val tick = Path()
    private val icons = HashMap<Int, Drawable?>()

    /**
     * Theme colours are read once, when the view is constructed.
     */
    private val onSurface = MaterialColors.getColor(this, R.attr.colorOnSurface)
    private val surface = MaterialColors.getColor(this, R.attr.colorSurface)
    private val selectedBack = MaterialColors.getColor(this, R.attr.colorSecondaryContainer)
    private val selectedFront = MaterialColors.getColor(this, R.attr.colorOnSecondaryContainer)

    private fun dp(value: Float) = value * resources.displayMetrics.density

    /**
     * Show a state. [key] identifies the item, not the state: while it matches, the value glides to
     * where it is going. When it changes, any running effect is cancelled and the value jumps
     * straight to its target.
     */
    fun show(
        design: Art.Design, colour: Int, kind: Int, mode: Mode,
        fraction: Float?, busy: Boolean, running: Boolean, motion: Art.Motion, key: Long,
    ) {
        // A glide happens only when the same item is shown again with motion on, a previous value
        // and a laid-out view. For example, a change from 0.3 to 0.5 under the same key glides,
        // while a new key or a first value jumps.
        val jump = key != this.key || motion == Art.Motion.OFF || this.fraction == null || !isLaidOut
        // Effects from the previous item are cancelled before the key is overwritten.
        if (key != this.key) settle()
        this.design = design
        this.colour = colour
        this.kind = kind
        this.mode = mode
        this.fraction = fraction
        this.busy = busy
        this.running = running
        this.motion = motion
        this.key = key
        glide.set(fraction ?: 0f, jump, SystemClock.uptimeMillis())
        invalidate()
    }

    /** Grows in from small, overshoots and settles. */
    fun pop() = play(700L, 0f to 0.55f, 0.55f to 1.22f, 1f to 1f)

    /** One small beat. */
    fun pulse() = play(450L, 0f to 1f, 0.4f to 1.16f, 1f to 1f)

    private fun play(time: Long, vararg steps: Pair<Float, Float>) {
        // Cancelling first means a new effect never fights the old one and starts from scale 1.
        settle()
        val scaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X, *frames(steps))
        val scaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y, *frames(steps))
        effect = ObjectAnimator.ofPropertyValuesHolder(this, scaleX, scaleY).apply {
            duration = time
            start()
        }
    }

    private fun frames(list: Array<out Pair<Float, Float>>) =
        list.map { Keyframe.ofFloat(it.first, it.second) }.toTypedArray()

    /**
     * Cancelling an ObjectAnimator leaves the view at its mid-animation scale, so the scale is
     * reset by hand.
     */
    fun settle() {
        effect?.cancel()
        effect = null
        scaleX = 1f
        scaleY = 1f
    }

    override fun onDetachedFromWindow() {
        // A view detached in mid-effect would otherwise come back still scaled.
        settle()
        super.onDetachedFromWindow()
    }

    override fun jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState()
        // The value lands on its target at once instead of gliding.
        glide?.finish()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Uses the shorter side so the disc fits; nothing is drawn before the view has a size.
        val size = minOf(width, height).toFloat()
        if (size <= 0f) return

        val cx = width / 2f
        val cy = height / 2f
        val now = SystemClock.uptimeMillis()
        val moving = glide.step(now)

        // Continuous animation runs only for a running item in PROGRESS mode, with full motion and
        // a design that has inIcon set.
        val live = motion == Art.Motion.FULL && running && mode == Mode.PROGRESS && design.inIcon
        // inIcon designs leave a 3 dp margin, so a 48 px view at density 1 gets a radius of 21
        // instead of 24.
        val inset = if (design.inIcon) size / 2f - dp(3f) else size / 2f
        paint.shader = null

        when {
            mode == Mode.TICK -> {
                canvas.drawCircle(cx, cy, inset, solid(selectedBack))
                icon(canvas, R.drawable.ic_check, selectedFront, 24f, cx, cy)
            }
            mode == Mode.DONE -> drawDone(canvas, cx, cy, inset)
            design == Art.Design.RING -> drawRing(canvas, cx, cy, inset, now, live)
            design == Art.Design.LIQUID -> drawLiquid(canvas, cx, cy, inset, now, live)
            else -> {
                paint.style = Paint.Style.FILL
                // FILL gets a stronger tint amount than the other designs.
                paint.color = Art.tint(colour, if (design == Art.Design.FILL) 0.22f else 0.16f)
                canvas.drawCircle(cx, cy, inset, paint)
                icon(canvas, kind, colour, 22f, cx, cy)
            }
        }

        // Another frame is posted while the glide is still moving or a live animation is running;
        // otherwise drawing stops.
        if (moving || live) postInvalidateOnAnimation()
    }

    /**
     * Returns the shared paint after changing it, so any earlier style or colour on it is lost.
     */
    private fun solid(colour: Int) = paint.apply {
        style = Paint.Style.FILL
        color = colour
    }

    private fun drawDone(canvas: Canvas, cx: Float, cy: Float, inset: Float) {
        canvas.drawCircle(cx, cy, inset, solid(colour))
        icon(canvas, kind, Art.on(colour), 22f, cx, cy)

        val radius = dp(8f)
        // The badge centre sits one radius in from the disc's bounding corner, at the lower right.
        val badgeX = cx + inset - radius
        val badgeY = cy + inset - radius
        paint.color = surface
        canvas.drawCircle(badgeX, badgeY, radius, paint)

        tick.reset()
        tick.moveTo(badgeX - dp(3.6f), badgeY + dp(0.2f))
        tick.lineTo(badgeX - dp(1.1f), badgeY + dp(2.7f))
        tick.lineTo(badgeX + dp(3.8f), badgeY - dp(2.6f))
        paint.apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(2f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = colour
        }
        canvas.drawPath(tick, paint)
        paint.style = Paint.Style.FILL
    }

    private fun drawRing(canvas: Canvas, cx: Float, cy: Float, inset: Float, now: Long, live: Boolean) {
        val weight = dp(5f)
        // Pulling the radius in by half the stroke keeps the ring inside inset. For inset 21 and a
        // weight of 5, the radius is 18.5 and the stroke spans 16 to 21.
        val radius = inset - weight / 2f
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
        paint.apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = weight
            color = Art.tint(colour, 0.18f)
        }
        canvas.drawCircle(cx, cy, radius, paint)

        val shown = fraction
        if (busy) {
            paint.color = colour
            if (live) {
                // One full turn every 1100 ms starting at the top. For example, 275 ms into a
                // cycle gives 0°, the three o'clock position.
                val turn = (now % 1100L) * 360f / 1100f - 90f
                canvas.drawArc(oval, turn, 90f, false, paint)
            } else {
                // With motion off, a still sign of work is shown instead: three 36° dashes, 120°
                // apart.
                repeat(3) { i -> canvas.drawArc(oval, -90f + i * 120f, 36f, false, paint) }
            }
            paint.style = Paint.Style.FILL
            icon(canvas, kind, colour, 20f, cx, cy)
        } else if (shown != null) {
            // The arc follows the glided value clockwise from the top, so a shown value of 0.25
            // sweeps 90°.
            val sweep = 360f * glide.shown
            if (sweep > 0f) {
                if (live) {
                    // beat swings from 0 to 1 and back every 1600 ms, widening a halo arc by 2 to
                    // 5.5 dp and its tint amount from 0.1 to 0.26.
                    val beat = 0.5f + 0.5f * sin(2.0 * Math.PI * (now % 1600L) / 1600L).toFloat()
                    paint.strokeWidth = weight + dp(2f + 3.5f * beat)
                    paint.color = Art.tint(colour, 0.1f + 0.16f * beat)
                    canvas.drawArc(oval, -90f, sweep, false, paint)
                    paint.strokeWidth = weight
                }
                paint.color = colour
                canvas.drawArc(oval, -90f, sweep, false, paint)
            }
            paint.style = Paint.Style.FILL
            // The text shows the target fraction, not the glided one.
            percent(canvas, shown, onSurface, cx, cy)
        } else {
            paint.style = Paint.Style.FILL
            icon(canvas, kind, colour, 20f, cx, cy)
        }
        paint.style = Paint.Style.FILL
    }

    private fun drawLiquid(canvas: Canvas, cx: Float, cy: Float, inset: Float, now: Long, live: Boolean) {
        val shown = fraction
        paint.apply { style = Paint.Style.FILL; color = Art.tint(colour, 0.1f) }
        canvas.drawCircle(cx, cy, inset, paint)

        // While it is working there is no level to read, so the surface settles low.
        val level = when {
            busy -> 0.16f
            shown != null -> glide.shown
            else -> 0f
        }
        // The level maps to a height inside the disc: 0 gives the bottom edge, 0.5 the centre and
        // 1 the top.
        val top = cy + inset - 2f * inset * level
        if (level > 0f) {
            val save = canvas.save()
            shape.reset()
            shape.addCircle(cx, cy, inset, Path.Direction.CW)
            // The waves are built across the full square, so the clip keeps the liquid round.
            canvas.clipPath(shape)

            // The amplitude peaks mid-fill and is capped. Level 0.5 gives 2.4 dp and level 0.1
            // gives about 1.58 dp, and both are halved when not running.
            val height = dp(2.4f) * (0.3f + 4f * level * (1f - level)).coerceAtMost(1f) *
                (if (running) 1f else 0.5f)
            val turn = if (live) (now % 2600L) / 2600f else 0.15f
            paint.color = Art.tint(colour, 0.42f)
            // The back wave sits 1.2 dp higher and its phase runs the other way at 1.5× speed. It
            // is drawn first so the front wave covers it.
            canvas.drawPath(waves(cx, cy, inset, top - dp(1.2f), height, 0.4f - 1.5f * turn), paint)
            paint.color = Art.tint(colour, 0.94f)
            // waves() resets and returns the same Path, so each result must be drawn before the
            // next call.
            canvas.drawPath(waves(cx, cy, inset, top, height, turn), paint)
            canvas.restoreToCount(save)
        }

        paint.apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(2f)
            color = Art.tint(colour, 0.42f)
        }
        // Inset by 1 dp so the outer edge of the 2 dp stroke lands on the disc edge.
        canvas.drawCircle(cx, cy, inset - dp(1f), paint)
        paint.style = Paint.Style.FILL

        // The number is drawn twice, each time clipped to one side of the surface line at top.
        if (shown != null && !busy) {
            val save = canvas.save()
            canvas.clipRect(cx - inset, cy - inset, cx + inset, top)
            percent(canvas, shown, onSurface, cx, cy)
            canvas.restoreToCount(save)
            val save2 = canvas.save()
            canvas.clipRect(cx - inset, top, cx + inset, cy + inset)
            percent(canvas, shown, Art.on(colour), cx, cy)
            canvas.restoreToCount(save2)
        } else {
            icon(canvas, kind, colour, 20f, cx, cy)
        }
    }

    private fun waves(cx: Float, cy: Float, inset: Float, top: Float, height: Float, turn: Float): Path {
        val left = cx - inset
        val right = cx + inset
        // The wavelength is 1.8 × the radius, so just over one wave spans the diameter.
        val length = inset * 1.8f
        wave.reset()
        // The path starts at the bottom left, follows the wave and closes along the bottom, so it
        // fills everything below the surface.
        wave.moveTo(left, cy + inset)
        var x = left
        while (x <= right) {
            val phase = (x / length + turn) * 2.0 * Math.PI
            wave.lineTo(x, top + height * sin(phase).toFloat())
            x += dp(2f)
        }
        // Stepping by 2 dp can stop short of the right edge, so the last point is placed exactly
        // there.
        val end = (right / length + turn) * 2.0 * Math.PI
        wave.lineTo(right, top + height * sin(end).toFloat())
        wave.lineTo(right, cy + inset)
        wave.close()
        return wave
    }

    /** A percentage with its sign small, the number and the sign centred together. */
    private fun percent(canvas: Canvas, fraction: Float, colour: Int, cx: Float, cy: Float) {
        val value = Art.whole(fraction).toString()
        number.color = colour
        // Three-character values such as "100" get smaller text.
        number.textSize = dp(if (value.length > 2) 12.5f else 14.5f)
        val widthA = number.measureText(value)
        val metrics = number.fontMetrics
        // ascent is negative, so this centres the glyphs' ascent-to-descent span on cy.
        val baseline = cy - (metrics.ascent + metrics.descent) / 2f
        val size = number.textSize
        number.textSize = dp(8.5f)
        val widthB = number.measureText("%")
        // The number, a 1 dp gap and the sign are measured together and centred on cx. The
        // number's size is restored before it is drawn.
        val left = cx - (widthA + widthB + dp(1f)) / 2f
        canvas.drawText("%", left + widthA + dp(1f), baseline, number)
        number.textSize = size
        canvas.drawText(value, left, baseline, number)
    }

    private fun icon(canvas: Canvas, res: Int, colour: Int, size: Float, cx: Float, cy: Float) {
        // Resource id 0 means there is no icon to draw.
        if (res == 0) return
        val drawable = icons.getOrPut(res) {
            // mutate() gives this view its own drawable state, so tinting does not spill onto
            // other users of the resource.
            AppCompatResources.getDrawable(context, res)?.mutate()
        } ?: return
        val half = dp(size) / 2f
        // The cached drawable is drawn in different colours, so the tint is set on every draw.
        drawable.setTint(colour)
        drawable.setBounds((cx - half).toInt(), (cy - half).toInt(), (cx + half).toInt(), (cy + half).toInt())
        drawable.draw(canvas)
    }
}
