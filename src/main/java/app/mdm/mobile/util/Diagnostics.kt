/*
 * Builds one plain-text report of the app and phone for troubleshooting. It reads the download
 * state once, then adds sections in a fixed order: the build and device, the settings, the network
 * and permissions, background stops taken from Background, download counts and errors, torrents
 * that are not done, and last the engine log.
 */
package app.mdm.mobile.util

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import app.mdm.mobile.BuildConfig
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.NetworkMonitor
import app.mdm.mobile.core.Status
import app.mdm.mobile.core.Storage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The whole state of the app as text, for when something does not work. */
object Diagnostics {

    suspend fun text(ctx: Context): String {
        // Read only once, so every section below shows the same snapshot even if downloads change
        // while the text is built.
        val s = Downloads.state.value
        val sb = StringBuilder()
        sb.appendLine("MDM Mobile ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}), engine ${BuildConfig.ENGINE_VERSION}")
        sb.appendLine(
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), " +
                "${Build.MANUFACTURER} ${Build.MODEL}",
        )
        sb.appendLine("Processor: ${Build.SUPPORTED_ABIS.joinToString()}")
        if (s.failure != null) sb.appendLine("The engine did not start: ${s.failure}")

        s.settings?.let {
            // A null from Storage.check stands for a writable folder; any other text is shown in
            // its place.
            val writable = Storage.check(File(it.downloadDir)) ?: "can be written"
            sb.appendLine("Download folder: ${it.downloadDir} ($writable)")
            sb.appendLine(
                "Settings: ${it.connections} connections, ${it.maxActive} at once, " +
                    "limit ${it.speedLimit.takeIf { l -> l > 0 }?.let(Format::speed) ?: "none"}, " +
                    "Wi-Fi only ${it.wifiOnly.yn()}, retry ${it.autoRetry.yn()}, " +
                    "upload limit ${it.uploadLimit.takeIf { l -> l > 0 }?.let(Format::speed) ?: "none"}, " +
                    "DNS ${it.dns.ifEmpty { "the phone's" }}, " +
                    "public trackers ${it.publicTrackers.yn()}, " +
                    "User-Agent ${it.userAgent.ifEmpty { "automatic" }}",
            )
        }
        val net = NetworkMonitor.now(ctx)
        sb.appendLine("Network: ${if (net.online) "connected" else "none"}${if (net.metered) ", metered" else ""}")
        sb.appendLine(
            "Notifications allowed: " +
                NotificationManagerCompat.from(ctx).areNotificationsEnabled().yn(),
        )
        sb.appendLine("Battery optimisation off for the app: ${Background.isFree(ctx).yn()}")
        sb.appendLine("Found stopped while downloading: ${Background.stoppedTimes(ctx)} times")
        val exits = Background.exits(ctx)
        if (exits.isNotEmpty()) {
            sb.appendLine("The app's last stops:")
            exits.forEach { sb.appendLine("  $it") }
        }

        val sm = s.summary
        sb.appendLine(
            "Downloads: ${s.items.size} " +
                "(${sm.running} running, ${sm.queued} queued, ${sm.waiting} waiting, " +
                "${sm.paused} paused, ${sm.failed} failed, ${sm.done} done)",
        )
        // Only the last ten items with an error, by list order, are listed. With 15 such items,
        // the first 5 are left out.
        s.items.filter { it.error != null }.takeLast(10).forEach {
            sb.appendLine("  #${it.id} ${it.status.key}: ${it.error}")
        }

        val torrents = s.items.filter { it.isTorrent }
        if (torrents.isNotEmpty()) {
            sb.appendLine("Torrents: ${torrents.size}")
            // Only the ones that are not done yet.
            torrents.filter { it.status != Status.DONE }.takeLast(10).forEach {
                // A torrent item without torrent details gets no line here, but it still counts in
                // the total above.
                val t = it.torrent ?: return@forEach
                val lk = t.lookup?.let { l ->
                    ", file list asked: ${l.trackers} trackers, " +
                        "DHT ${if (l.dht) "on, ${l.dhtNodes} nodes" else "off"}, " +
                        "${l.peers} peers found, ${l.connected} answered"
                }.orEmpty()
                sb.appendLine(
                    "  #${it.id} ${it.status.key}" +
                        (if (it.phase.isEmpty()) "" else " (${it.phase})") +
                        ": ${t.files} files, ${t.peers} peers connected of ${t.peersSeen} known$lk",
                )
            }
        }

        sb.appendLine()
        sb.appendLine("Engine log:")
        val lines = try {
            Downloads.logs()
        } catch (e: Exception) {
            // A log that cannot be read becomes one line, so the report still ends normally.
            listOf("0 (the log could not be read: ${e.message})")
        }
        if (lines.isEmpty()) sb.appendLine("(empty)")
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)
        lines.forEach { line ->
            val t = line.substringBefore(' ').toLongOrNull()
            if (t == null) sb.appendLine(line) else sb.appendLine("${fmt.format(Date(t * 1000))} ${line.substringAfter(' ')}")
        }
        return sb.toString()
    }

    /**
     * Gives the yes/no answers used all through the report.
     */
    private fun Boolean.yn() = if (this) "yes" else "no"
}
