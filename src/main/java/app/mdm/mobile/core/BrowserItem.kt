/*
 * Holds one saved page: its title, URL and epoch-millisecond time.
 */
package app.mdm.mobile.core

data class BrowserItem(
    val title: String,
    val url: String,
    val timestamp: Long = System.currentTimeMillis()
)
