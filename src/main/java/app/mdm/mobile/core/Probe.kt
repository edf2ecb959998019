package app.mdm.mobile.core

data class Probe(
    val name: String,
    val size: Long?,
    val finalUrl: String,
    val category: String,
    /** MIME type of the resource (e.g. "text/html"), if known. */
    val type: String?,
) {
    /** True when the resource is an HTML page, not a downloadable file. */
    val isPage: Boolean get() = type == "text/html" || type == "application/xhtml+xml"

    /**
     * Exact string match, so a type with parameters such as a charset matches neither check.
     */
    val isTorrent: Boolean get() = type == "application/x-bittorrent"
}
