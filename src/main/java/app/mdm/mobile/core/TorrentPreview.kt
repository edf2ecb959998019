/*
 * Parses a torrent preview JSON object into its name, size, file entries and file count.
 */
package app.mdm.mobile.core

import org.json.JSONObject

data class TorrentPreview(
    val name: String,
    val total: Long,
    val files: List<TorrentFile>,
    val filesTotal: Int,
    val listed: String?
) {
    companion object {
        fun from(o: JSONObject): TorrentPreview {
            // With no array, files is empty and filesTotal falls back to 0. With three entries and
            // no files_total, it falls back to 3.
            val array = o.optJSONArray("files")
            return TorrentPreview(
                name = o.optString("name"),
                total = o.optLong("total"),
                files = array?.let { arr ->
                    List(arr.length()) { i -> TorrentFile.from(arr.getJSONObject(i)) }
                }.orEmpty(),
                filesTotal = o.optInt("files_total", array?.length() ?: 0),
                listed = o.textOrNull("listed")
            )
        }
    }
}
