/*
 * Builds a torrent status snapshot from a JSON object through the companion factory. Absent keys
 * become defaults rather than errors.
 */
package app.mdm.mobile.core

import org.json.JSONObject

data class TorrentInfo(
    val hash: String,
    val files: Int,
    val folder: Boolean,
    val peers: Int,
    val peersSeen: Int,
    val upSpeed: Long,
    val uploaded: Long,
    val checked: Long?,
    val lookup: Lookup?,
    val choosing: Boolean = false,
    val rarestFirst: Boolean = false,
    val askedAgain: Int = 0
) {
    companion object {
        /**
         * Missing keys take org.json defaults: an empty hash, zero counts and speeds, and false
         * flags, so an incomplete payload never throws here.
         */
        fun from(o: JSONObject): TorrentInfo {
            // This is null when the key is absent or not an object, and lookup is then null.
            val lk = o.optJSONObject("lookup")
            // rarestFirst is true only for the exact string "rarest". Any other order value, or
            // none, gives false.
            return TorrentInfo(
                hash = o.optString("hash"),
                files = o.optInt("files"),
                folder = o.optBoolean("folder"),
                peers = o.optInt("peers"),
                peersSeen = o.optInt("peers_seen"),
                upSpeed = o.optLong("up_speed"),
                uploaded = o.optLong("uploaded"),
                checked = o.longOrNull("checked"),
                lookup = lk?.let {
                    // The arguments are positional, so their order must match Lookup's
                    // constructor.
                    Lookup(
                        it.optInt("trackers"),
                        it.optBoolean("dht"),
                        it.optInt("dht_nodes"),
                        it.optInt("peers"),
                        it.optInt("connected")
                    )
                },
                choosing = o.optBoolean("choosing"),
                rarestFirst = o.optString("order") == "rarest",
                askedAgain = o.optInt("asked_again")
            )
        }
    }
}
