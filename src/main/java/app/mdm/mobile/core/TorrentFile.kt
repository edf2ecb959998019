/*
 * Describes one file of a torrent as read from JSON, with its completion state and a path-aware
 * sort order.
 */
package app.mdm.mobile.core

import org.json.JSONObject
import java.util.Comparator

data class TorrentFile(
    val index: Int,
    val name: String,
    val path: String?,
    val size: Long,
    val done: Long?,
    val wanted: Boolean,
) {
    /**
     * Unknown progress (null done) counts as incomplete, while a zero-size file with done 0 counts
     * as complete.
     */
    val complete get() = done != null && done >= size

    companion object {
        /**
         * Compares names part by part, split on '/'; when one name is a prefix of the other, the
         * shorter sorts first, so "a" comes before "a/b".
         */
        val BY_PATH = Comparator<TorrentFile> { a, b ->
            val x = a.name.split('/')
            val y = b.name.split('/')
            val n = minOf(x.size, y.size)
            for (i in 0 until n) {
                val c = x[i].compareTo(y[i])
                if (c != 0) return@Comparator c
            }
            x.size - y.size
        }

        fun from(o: JSONObject) = TorrentFile(
            o.optInt("index"),
            o.optString("name"),
            o.textOrNull("path"),
            o.optLong("size"),
            o.longOrNull("done"),
            o.optBoolean("wanted", true),
        )
    }
}
