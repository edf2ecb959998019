/*
 * Parses one JSON entry for a playable video stream into an immutable VideoChoice. It turns the
 * raw refusal value into a display string and derives the stream format from the MIME type and
 * quality. VideoDiscovery.from calls from once for each element of its choices array.
 */
package app.mdm.mobile.core

import org.json.JSONObject

data class VideoChoice(
    val url: String,
    val quality: String,
    val mimeType: String,
    val bandwidth: Long = 0L,
    val estimatedBytes: Long? = null,
    val format: String = "hls",
    val representationId: String? = null,
    val audioUrl: String? = null,
    val audioId: String? = null,
    val refusal: String? = null
) {
    companion object {
        fun from(o: JSONObject): VideoChoice {
            val refusalObj = o.opt("refusal")
            // Cases are tried in order, so an object with both drm and live keys reports DRM. An
            // object with neither key, or a non-string value such as a number, falls through to
            // toString.
            val refusal = when {
                refusalObj == null || refusalObj == JSONObject.NULL -> null
                refusalObj is JSONObject && refusalObj.has("drm") -> "DRM: ${refusalObj.optString("drm")}"
                refusalObj is JSONObject && refusalObj.has("live") -> "Live stream"
                refusalObj is String && refusalObj == "live" -> "Live stream"
                refusalObj is String -> refusalObj
                else -> refusalObj.toString()
            }
            // DASH when the MIME type says so, "direct" for the original file, HLS otherwise.
            val mime = o.optString("mime_type")
            // Reads the raw fields, not the defaulted ones below: a missing quality still gives
            // quality original but format hls.
            val format = when {
                "dash" in mime -> "dash"
                o.optString("quality") == "original" -> "direct"
                else -> "hls"
            }
            return VideoChoice(
                url = o.optString("url"),
                quality = o.optString("quality", "original"),
                mimeType = o.optString("mime_type", "application/octet-stream"),
                bandwidth = o.optLong("bandwidth"),
                estimatedBytes = o.longOrNull("estimated_bytes"),
                format = format,
                representationId = o.textOrNull("representation_id"),
                audioUrl = o.textOrNull("audio_url"),
                audioId = o.textOrNull("audio_id"),
                refusal = refusal
            )
        }
    }
}
