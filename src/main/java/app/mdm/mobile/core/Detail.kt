/*
 * Turns one JSON object into a Detail that holds the base item with its segments, log lines,
 * optional span, torrent files and peers. Instances are built here by the companion factory, and
 * any missing array becomes an empty list.
 */
package app.mdm.mobile.core

import org.json.JSONArray
import org.json.JSONObject

/** Estado detallado de un ítem. */
data class Detail(
    val item: Item,
    val segments: List<Segment>,
    val log: List<String>,
    val span: Long?,
    val files: List<TorrentFile> = emptyList(), // torrents
    val filesTotal: Int = 0,
    val peers: List<Peer> = emptyList(),        // P2P
) {
    companion object {
        fun from(o: JSONObject): Detail {
            val segsArr = o.optJSONArray("segments")
            val segs = buildList {
                if (segsArr != null) for (i in 0 until segsArr.length()) {
                    // Entries that are not arrays are skipped. Each segment is read as three
                    // positional longs, and optLong gives 0 for any missing position.
                    val a = segsArr.optJSONArray(i) ?: continue
                    add(Segment(a.optLong(0), a.optLong(1), a.optLong(2)))
                }
            }
            val logArr = o.optJSONArray("log")
            val log = buildList {
                if (logArr != null) for (i in 0 until logArr.length()) add(logArr.optString(i))
            }
            val filesArr = o.optJSONArray("files")
            // Unlike segments, an entry in files or peers that is not an object makes
            // getJSONObject throw instead of being skipped.
            val files = if (filesArr == null) emptyList()
            else List(filesArr.length()) { TorrentFile.from(filesArr.getJSONObject(it)) }
            val peersArr = o.optJSONArray("peers")
            val peers = if (peersArr == null) emptyList()
            else List(peersArr.length()) { Peer.from(peersArr.getJSONObject(it)) }
            // When files_total is absent, filesTotal falls back to the number of parsed files, so
            // three entries and no key give 3.
            return Detail(
                item = Item.from(o),
                segments = segs,
                log = log,
                span = o.longOrNull("span"),
                files = files,
                filesTotal = o.optInt("files_total", files.size),
                peers = peers,
            )
        }
    }
}
