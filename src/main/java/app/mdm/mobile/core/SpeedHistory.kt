/*
 * Keeps a rolling speed history for each running item. record stores at most one sample per item
 * every EVERY ms in a ring of KEEP slots and forgets items that aren't running. of copies the ring
 * out oldest first. All three methods synchronize on the object.
 */
package app.mdm.mobile.core

import android.os.SystemClock

object SpeedHistory {

    private const val EVERY = 950L

    const val KEEP = 120

    // Ring buffer of the last KEEP speed samples of one item.
    private class Track {
        val values = LongArray(KEEP)

        var next = 0

        var count = 0

        var at = 0L
    }

    private val tracks = HashMap<Long, Track>()

    @Synchronized
    fun record(items: List<Item>, now: Long = SystemClock.elapsedRealtime()) {

        val running = HashSet<Long>()
        for (item in items) {
            if (item.status != Status.RUNNING) continue
            running.add(item.id)
            val track = tracks.getOrPut(item.id) { Track() }
            // A new track takes its first sample at once; later samples wait until EVERY ms have
            // passed.
            if (track.count > 0 && now - track.at < EVERY) continue
            track.values[track.next] = item.speed.coerceAtLeast(0L)
            track.next = (track.next + 1) % KEEP
            if (track.count < KEEP) track.count++
            track.at = now
        }
        tracks.keys.retainAll(running)
    }

    // Samples of the item, oldest first.
    @Synchronized
    fun of(id: Long): LongArray {
        val track = tracks[id] ?: return LongArray(0)
        val out = LongArray(track.count)
        // Once the ring is full, next points at the oldest slot.
        val start = if (track.count < KEEP) 0 else track.next
        for (i in out.indices) out[i] = track.values[(start + i) % KEEP]
        return out
    }

    @Synchronized
    fun clear() = tracks.clear()
}
