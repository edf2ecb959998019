package app.mdm.mobile.util

import android.content.Context
import app.mdm.mobile.R
import app.mdm.mobile.core.Item
import app.mdm.mobile.core.Status

/** The one-line status of a download, shown in its row, its notification and its detail sheet. */
object StatusText {

    /** [blocked]: the Wi-Fi-only rule holds the downloads that wait or queue. */
    fun line(context: Context, item: Item, blocked: Boolean): String {
        val have = item.size?.takeIf { it > 0 }
            ?.let { context.getString(R.string.status_of, Format.size(item.downloaded), Format.size(it)) }
            ?: Format.size(item.downloaded)
        val parts = when {
            item.status == Status.DONE -> listOf(Format.size(item.size ?: item.downloaded))
            item.status == Status.FAILED -> listOf(item.error ?: context.getString(R.string.status_failed))
            item.isChoosing -> listOf(context.getString(R.string.notify_choose))
            item.status == Status.PAUSED -> listOf(context.getString(R.string.status_paused), have)
            (blocked && (item.status == Status.QUEUED || item.status == Status.WAITING)) || item.waitReason == "wifi" -> listOf(context.getString(R.string.status_wifi))
            item.status == Status.QUEUED -> listOf(context.getString(R.string.status_queued), have)
            item.status == Status.WAITING -> listOf(
                when (item.waitReason) {
                    "offline" -> context.getString(R.string.status_offline)
                    "retry" -> item.retryIn?.let { context.getString(R.string.status_retry_in, Format.duration(it)) }
                        ?: context.getString(R.string.status_retrying)
                    null, "" -> context.getString(R.string.status_waiting)
                    else -> item.waitReason
                },
                item.error,
            )
            item.phase == "verifying" ->
                listOf(context.getString(R.string.status_checking), item.checkedFraction?.let(Format::percent))
            item.isUnknownTorrent -> listOf(
                context.getString(R.string.status_lookup, item.torrent?.lookup?.trackers ?: 0, item.torrent?.lookup?.dhtNodes ?: 0),
            )
            item.phase != "downloading" -> listOf(item.phase.ifEmpty { context.getString(R.string.status_starting) })
            else -> listOf(
                item.fraction?.let(Format::percent),
                have,
                Format.speed(item.speed),
                item.eta?.let { context.getString(R.string.status_left, Format.duration(it)) },
                item.torrent?.let { context.resources.getQuantityString(R.plurals.peers_title, it.peers, it.peers) },
            )
        }
        return parts.filterNotNull().filter { it.isNotEmpty() }.joinToString(" • ")
    }
}
