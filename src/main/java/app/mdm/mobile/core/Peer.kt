package app.mdm.mobile.core

import org.json.JSONObject

/** A torrent peer in a detail reply. */
data class Peer(val client: String?, val address: String, val received: Long) {
    companion object {
        fun from(o: JSONObject) = Peer(o.textOrNull("client"), o.optString("address"), o.optLong("received"))
    }
}
