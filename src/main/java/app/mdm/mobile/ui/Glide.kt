package app.mdm.mobile.ui

/**
 * Carries a drawn value to a freshly reported one over [millis], instead of
 * stepping. Pure: the caller supplies the clock on every call.
 */
class Glide(private val millis: Long = 450L) {

    /** What is on screen now. */
    var shown = 0f
        private set

    private var from = 0f
    private var to = 0f
    private var moving = false
    private var start = 0L

    /**
     * Carry on towards [value]. [jump] snaps instead, for when there was
     * nothing to carry over.
     */
    fun set(value: Float, jump: Boolean, now: Long) {
        if (jump) {
            to = value
            shown = value
            moving = false
            return
        }
        // A repeated report must not restart the glide, or steady reports would keep it from
        // arriving.
        if (value == to) return
        // It starts from what is shown, so a change mid-way carries on smoothly. For example, if
        // it is halfway from 0 to 1 at 0.5, a new value of 0.8 glides 0.5 to 0.8 over the full
        // time.
        from = shown
        to = value
        start = now
        moving = true
    }

    /** Land on the target and stop, for pictures that must be exact at once. */
    fun finish() {
        shown = to
        moving = false
    }

    /** Move towards the target. True means it has not got there yet, so ask again. */
    fun step(now: Long): Boolean {
        if (!moving) return false
        // At 225 ms into 450, t is 0.5. A clock before start clamps to 0.
        val t = ((now - start).toFloat() / millis).coerceIn(0f, 1f)
        shown = from + (to - from) * t
        if (t >= 1f) moving = false
        return moving
    }
}
