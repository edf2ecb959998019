/*
 * Item holds one download record parsed from a JSON object by from, which leaves absent or
 * JSON-null optional keys as null and fills defaults for phase (empty) and category ("other").
 * Nested torrent and stream_progress objects become TorrentInfo and StreamProgress, while the
 * stream object supplies only its format. The getters derive progress from the parsed fields, and
 * measured picks which progress figure applies to the current phase.
 */
package app.mdm.mobile.core

import org.json.JSONObject

/** A single download as reported by the core: a file, a torrent or a stream. */
data class Item(
    val id: Long,
    val url: String,
    val name: String,
    val path: String?,
    val dir: String,
    val size: Long?,
    val downloaded: Long,
    val status: Status,
    val phase: String,
    val speed: Long,
    val eta: Long?,
    val connections: Int,
    val resumable: Boolean?,
    val error: String?,
    val waitReason: String?,
    val retryIn: Long?,
    val addedAt: Long,
    val finishedAt: Long?,
    val category: String,
    val torrent: TorrentInfo? = null,
    val checksum: String? = null,
    val kind: String = if (torrent != null) "torrent" else "file",
    val streamFormat: String? = null,
    val streamProgress: StreamProgress? = null,
) {
    val isTorrent: Boolean get() = torrent != null

    val isStream: Boolean get() = kind == "stream"

    val isFolder: Boolean get() = torrent?.folder == true

    /**
     * True only when a torrent is present and its files count is exactly 0, since a null torrent
     * makes the comparison false.
     */
    val isUnknownTorrent: Boolean get() = torrent?.files == 0

    /**
     * Needs both the torrent's choosing flag and a PAUSED status; either alone gives false.
     */
    val isChoosing: Boolean get() = torrent?.choosing == true && status == Status.PAUSED

    /**
     * A size of 200 with 50 downloaded gives 0.25; a null or zero size gives null instead of
     * dividing by zero, and overshoot is clamped to 1.
     */
    val fraction: Float?
        get() = size?.takeIf { it > 0 }?.let { (downloaded.toDouble() / it).coerceIn(0.0, 1.0).toFloat() }

    val checkedFraction: Float?
        get() {
            // Null when there is no torrent or it reports no checked count.
            val checked = torrent?.checked ?: return null
            return size?.takeIf { it > 0 }?.let { (checked.toDouble() / it).coerceIn(0.0, 1.0).toFloat() }
        }

    /**
     * Any phase other than these two yields null.
     */
    val measured: Float?
        get() = when (phase) {
            "downloading" -> fraction
            "verifying" -> checkedFraction
            else -> null
        }

    companion object {
        fun from(o: JSONObject): Item {
            val torrentObj = o.optJSONObject("torrent")
            val streamObj = o.optJSONObject("stream")
            val streamProgressObj = o.optJSONObject("stream_progress")
            // When kind is absent, it falls back to torrent whenever the torrent key exists,
            // otherwise file.
            return Item(
                id = o.getLong("id"),
                url = o.optString("url"),
                name = o.optString("name"),
                path = o.textOrNull("path"),
                dir = o.optString("dir"),
                size = o.longOrNull("size"),
                downloaded = o.optLong("downloaded"),
                status = Status.of(o.textOrNull("status")),
                phase = o.textOrNull("phase") ?: "",
                speed = o.optLong("speed"),
                eta = o.longOrNull("eta"),
                connections = o.optInt("connections"),
                resumable = o.boolOrNull("resumable"),
                error = o.textOrNull("error"),
                waitReason = o.textOrNull("wait_reason"),
                retryIn = o.longOrNull("retry_in"),
                addedAt = o.optLong("added_at"),
                finishedAt = o.longOrNull("finished_at"),
                category = o.textOrNull("category") ?: "other",
                torrent = torrentObj?.let { TorrentInfo.from(it) },
                checksum = o.textOrNull("checksum"),
                kind = o.optString("kind", if (!o.has("torrent")) "file" else "torrent"),
                streamFormat = streamObj?.textOrNull("format"),
                streamProgress = streamProgressObj?.let {
                    // Missing counters inside stream_progress read as 0.
                    StreamProgress(
                        segmentsDone = it.optInt("segments_done"),
                        segmentsTotal = it.optInt("segments_total"),
                        bytes = it.optLong("bytes"),
                    )
                },
            )
        }
    }
}
