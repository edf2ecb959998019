package app.mdm.mobile.core

import org.json.JSONObject

/** Something the engine reports as having happened. */
data class Event(
    val kind: String,
    val id: Long,
    val name: String,
    val path: String?,
    val error: String?,
    /** What the event concerns is a folder rather than a file. */
    val folder: Boolean = false,
    val files: List<String> = emptyList(),
) {
    companion object {
        fun from(o: JSONObject): Event {
            val files = o.optJSONArray("files")
            // Absent kind or name become empty strings and an absent id becomes 0, so missing keys
            // never throw here.
            return Event(
                kind = o.optString("kind"),
                id = o.optLong("id"),
                name = o.optString("name"),
                path = o.textOrNull("path"),
                error = o.textOrNull("error"),
                folder = o.optBoolean("folder"),
                files = files?.let { a -> List(a.length()) { i -> a.optString(i) } }
                    ?: emptyList(),
            )
        }
    }
}
