/*
 * Immutable user preference set, built from JSON with a fallback for every missing field; the last
 * three constructor parameters also have Kotlin defaults.
 */
package app.mdm.mobile.core

import org.json.JSONObject

/** User preferences. */
data class Settings(
    val connections: Int,
    val maxActive: Int,
    val speedLimit: Long,
    val wifiOnly: Boolean,
    val autoRetry: Boolean,
    val downloadDir: String,
    val userAgent: String,
    val uploadLimit: Long = 0L,
    val dns: String = "",
    val publicTrackers: Boolean = true,
) {
    companion object {
        /**
         * Missing longs read as 0 and missing strings as empty through org.json's opt defaults, so
         * an absent speed or upload limit becomes 0.
         */
        fun from(o: JSONObject): Settings = Settings(
            connections = o.optInt("connections", 8),
            maxActive = o.optInt("max_active", 3),
            speedLimit = o.optLong("speed_limit"),
            wifiOnly = o.optBoolean("wifi_only", false),
            autoRetry = o.optBoolean("auto_retry", true),
            downloadDir = o.optString("download_dir"),
            userAgent = o.optString("user_agent"),
            uploadLimit = o.optLong("upload_limit"),
            dns = o.optString("dns"),
            publicTrackers = o.optBoolean("public_trackers", true),
        )
    }
}
