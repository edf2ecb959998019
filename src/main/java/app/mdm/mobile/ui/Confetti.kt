/*
 * Draws short confetti bursts over whatever is beneath the view. Each burst adds a fixed batch of
 * pieces with random velocity, spin, size and a small start delay. onDraw derives each piece's
 * position from its age since start, removes expired pieces, and keeps requesting animation frames
 * while any remain. The pieces list is the only state shared between the two.
 */
package app.mdm.mobile.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.random.Random

class Confetti @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : View(context, attrs) {

  /**
   * A piece stores only its launch point and total displacement; its position for each frame comes
   * from age alone, so there is no per-frame state to update.
   */
  private class Piece(
    val x: Float,
    val y: Float,
    val dx: Float,
    val dy: Float,
    val turn: Float,
    val colour: Int,
    val start: Long,
    val wide: Float,
    val high: Float,
  )

  private val pieces = ArrayList<Piece>()
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  /**
   * Counts only bursts that actually added pieces; an empty colour array is not counted.
   */
  var bursts = 0
    private set

  private fun dp(value: Float) = value * resources.displayMetrics.density

  // Pieces spray mostly upwards and towards the end side, then fall under
  // gravity. In right-to-left layouts the horizontal spread is mirrored.
  fun burst(x: Float, y: Float, colours: IntArray) {
    if (colours.isEmpty()) return
    bursts += 1
    val now = SystemClock.uptimeMillis()
    val side = if (layoutDirection == LAYOUT_DIRECTION_RTL) -1f else 1f
    // Colours cycle by index, so with three colours pieces 0, 3, 6 and so on share the first one.
    repeat(PIECES) { n ->
      pieces += Piece(
        x = x,
        y = y,
        dx = side * dp(-40f + Random.nextFloat() * 280f),
        dy = dp(-130f + Random.nextFloat() * 190f),
        turn = -540f + Random.nextFloat() * 1080f,
        colour = colours[n % colours.size],
        start = now + Random.nextLong(120),
        wide = dp(5f + Random.nextFloat() * 3f),
        high = dp(8f + Random.nextFloat() * 3f),
      )
    }
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (pieces.isEmpty()) return

    val now = SystemClock.uptimeMillis()
    val iter = pieces.iterator()
    while (iter.hasNext()) {
      val p = iter.next()
      // Age runs from 0 to 1 over 1100 ms, so 550 ms after start gives 0.5.
      val age = (now - p.start).toFloat() / MILLIS
      if (age < 0f) continue
      if (age >= 1f) {
        iter.remove()
        continue
      }

      // Cubic ease-out for the launch plus a quadratic gravity drop; pieces
      // fade out over the last 30% of their life.
      val eased = 1f - (1f - age).let { it * it * it }
      val cx = p.x + p.dx * eased
      // At age 0.5, eased is 0.875 of the launch offset and gravity adds 90 × 0.25 = 22.5 dp.
      val cy = p.y + p.dy * eased + dp(90f) * age * age

      paint.color = ColorUtils.setAlphaComponent(
        p.colour,
        (255 * if (age < 0.7f) 1f else (1f - age) / 0.3f).toInt().coerceIn(0, 255),
      )

      // Saving and restoring keeps each piece's translate and rotate from affecting the pieces
      // drawn after it.
      val save = canvas.save()
      canvas.translate(cx, cy)
      canvas.rotate(p.turn * age)
      canvas.drawRoundRect(
        -p.wide / 2,
        -p.high / 2,
        p.wide / 2,
        p.high / 2,
        dp(1.5f),
        dp(1.5f),
        paint,
      )
      canvas.restoreToCount(save)
    }
    // Frames keep coming while pieces remain, including delayed ones; once the list is empty
    // drawing stops until the next burst invalidates.
    if (pieces.isNotEmpty()) postInvalidateOnAnimation()
  }

  companion object {
    private const val PIECES = 26
    private const val MILLIS = 1_100L
  }
}
