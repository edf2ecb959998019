/*
 * Persists bookmarks and recently visited pages in private SharedPreferences as JSON arrays of
 * title/url/timestamp objects. Every change reads the whole stored list, edits it in memory, and
 * rewrites it through saveItems. New entries go first, and an existing entry with the same URL is
 * replaced rather than duplicated. Bookmarks fall back to three built-in defaults whenever nothing
 * usable is stored. The recent list is capped at MAX_RECENT.
 */
package app.mdm.mobile.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object BrowserStorage {
    private const val PREFS_NAME = "mdm_browser_prefs"
    private const val KEY_BOOKMARKS = "bookmarks"
    private const val KEY_RECENT = "recent"
    /**
     * The cap is applied only when addRecent inserts an entry.
     */
    private const val MAX_RECENT = 60

    /**
     * Defaults are returned when the key is absent or parsing yields no items, including malformed
     * JSON or entries whose URLs are all blank.
     */
    fun getBookmarks(context: Context): List<BrowserItem> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_BOOKMARKS, null) ?: return defaultBookmarks()
        val parsed = parseItems(raw)
        return parsed.ifEmpty { defaultBookmarks() }
    }

    fun isBookmarked(context: Context, url: String): Boolean {
        if (url.isBlank()) return false
        val normalized = url.trimEnd(*charArrayOf())
        return getBookmarks(context).any { it.url.trimEnd(*charArrayOf()) == normalized }
    }

    fun addBookmark(context: Context, title: String, url: String) {
        // Blank URLs and about: URLs (case-insensitive) are never stored.
        if (url.isBlank() || url.startsWith("about:", true)) return
        // If nothing is stored yet, this list is the defaults, so the first addBookmark also
        // persists the three defaults behind the new entry.
        val next = getBookmarks(context)
            .filterNot { it.url.trimEnd(*charArrayOf()) == url.trimEnd(*charArrayOf()) }
            .toMutableList()
        // Re-adding a URL moves it to the top with a fresh title and time; a blank title falls
        // back to the URL.
        next.add(0, BrowserItem(title.ifBlank { url }, url, System.currentTimeMillis()))
        saveItems(context, KEY_BOOKMARKS, next)
    }

    fun removeBookmark(context: Context, url: String) {
        val normalized = url.trimEnd(*charArrayOf())
        // Removing the last bookmark saves an empty array, so the next getBookmarks returns the
        // defaults again.
        val next = getBookmarks(context).filterNot { it.url.trimEnd(*charArrayOf()) == normalized }
        saveItems(context, KEY_BOOKMARKS, next)
    }

    fun getRecent(context: Context): List<BrowserItem> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_RECENT, null) ?: return emptyList()
        return parseItems(raw)
    }

    fun addRecent(context: Context, title: String, url: String) {
        if (url.isBlank() || url.startsWith("about:", true)) return
        val next = getRecent(context)
            .filterNot { it.url.trimEnd(*charArrayOf()) == url.trimEnd(*charArrayOf()) }
            .toMutableList()
        next.add(0, BrowserItem(title.ifBlank { url }, url, System.currentTimeMillis()))
        // After the insert the list holds at most MAX_RECENT + 1 entries, so this drops the oldest
        // tail and leaves 60.
        if (next.size > MAX_RECENT) {
            next.subList(MAX_RECENT, next.size).clear()
        }
        saveItems(context, KEY_RECENT, next)
    }

    fun removeRecent(context: Context, url: String) {
        val normalized = url.trimEnd(*charArrayOf())
        val next = getRecent(context).filterNot { it.url.trimEnd(*charArrayOf()) == normalized }
        saveItems(context, KEY_RECENT, next)
    }

    fun clearRecent(context: Context) {
        // The empty array written here parses back as an empty list, the same result as a missing
        // key.
        saveItems(context, KEY_RECENT, emptyList())
    }

    /**
     * Items parsed before a failing element are kept, because out is also returned from the catch.
     * A missing title becomes an empty string, and a missing timestamp gets the read time, so it
     * changes on each read.
     */
    private fun parseItems(raw: String): List<BrowserItem> {
        val out = mutableListOf<BrowserItem>()
        return try {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val title = obj.optString("title")
                val url = obj.optString("url")
                val timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                if (url.isNotBlank()) {
                    out.add(BrowserItem(title, url, timestamp))
                }
            }
            out
        } catch (_: Throwable) {
            out
        }
    }

    private fun saveItems(context: Context, key: String, items: List<BrowserItem>) {
        val array = JSONArray()
        for (item in items) {
            val obj = JSONObject()
            obj.put("title", item.title)
            obj.put("url", item.url)
            obj.put("timestamp", item.timestamp)
            array.put(obj)
        }
        // The whole list overwrites the key; apply updates the in-memory preferences at once and
        // writes to disk asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, array.toString()).apply()
    }

    /**
     * The defaults are rebuilt on each call, so their timestamps are the time of that call.
     */
    private fun defaultBookmarks(): List<BrowserItem> {
        return listOf(
            BrowserItem("Google Search", "https://www.google.com"),
            BrowserItem("Internet Archive", "https://archive.org"),
            BrowserItem("Wikimedia Commons", "https://commons.wikimedia.org")
        )
    }
}
