/*
 * Groups a video URL with its format and MIME type.
 */
package app.mdm.mobile.core

data class VideoCandidate(
    val url: String,
    val format: String,
    val mimeType: String
)
