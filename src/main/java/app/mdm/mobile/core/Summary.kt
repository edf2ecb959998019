/*
 * Holds counts of items by state, a speed and an optional blocked text, all read from a
 * JSONObject.
 */
package app.mdm.mobile.core

import org.json.JSONObject

data class Summary(
    val running: Int = 0,
    val queued: Int = 0,
    val waiting: Int = 0,
    val paused: Int = 0,
    val failed: Int = 0,
    val done: Int = 0,
    val active: Int = 0,
    val speed: Long = 0,
    val blocked: String? = null,
) {
    companion object {
        /**
         * optInt and optLong give 0 for absent keys, matching the constructor defaults.
         */
        fun from(o: JSONObject) = Summary(
            o.optInt("running"),
            o.optInt("queued"),
            o.optInt("waiting"),
            o.optInt("paused"),
            o.optInt("failed"),
            o.optInt("done"),
            o.optInt("active"),
            o.optLong("speed"),
            o.textOrNull("blocked"),
        )
    }
}
