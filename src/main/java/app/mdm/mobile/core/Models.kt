package app.mdm.mobile.core

import org.json.JSONArray
import org.json.JSONObject

// Readers for optional fields: a missing key or a JSON null gives null.

fun JSONObject.textOrNull(key: String): String? = if (isNull(key)) null else optString(key)
/**
 * A present but non-numeric value reads as 0, not null.
 */
fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else optLong(key)
fun JSONObject.boolOrNull(key: String): Boolean? = if (isNull(key)) null else optBoolean(key)

fun <T> JSONArray?.objects(read: (JSONObject) -> T): List<T> {
    // A missing array gives an empty list.
    if (this == null) return emptyList()
    val out = ArrayList<T>(length())
    // Throws if an element is not an object.
    for (i in 0 until length()) out += read(getJSONObject(i))
    return out
}
