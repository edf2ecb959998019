package app.mdm.mobile.core

import app.mdm.mobile.ui.ArtBar

/** An item's chunk map for the parts design: how full each of ArtBar.PARTS equal slices is. */
class Parts(val values: FloatArray, val downloaded: Long) {
    companion object {
        /** The filled fraction (0..1) of each slice of [0, size), from the done part start..cursor of each segment. */
        fun of(segments: List<Segment>, size: Long): FloatArray {
            val out = FloatArray(ArtBar.PARTS)
            if (size <= 0) return out
            for (i in out.indices) {
                val from = size * i / out.size
                val to = size * (i + 1) / out.size
                if (to <= from) continue
                val have = segments.sumOf { s -> (minOf(s.cursor, to) - maxOf(s.start, from)).coerceAtLeast(0) }
                out[i] = (have.toFloat() / (to - from)).coerceIn(0f, 1f)
            }
            return out
        }
    }
}
