package app.mdm.mobile.core

import android.content.Context
import app.mdm.mobile.R
import app.mdm.mobile.util.Files
import java.util.Locale
import kotlinx.coroutines.CancellationException

/** Finds the videos of a page and adds or schedules the one chosen; failures are reported here. */
object VideoFinder {

    sealed interface Finding {
        data class Failed(val reason: String) : Finding
        data class Found(val choices: List<VideoChoice>) : Finding
    }

    suspend fun find(page: String, headers: Map<String, String>): Finding = try {
        val discovery = Downloads.discoverVideos(page, headers)
        val app = Downloads.appContext
        when {
            // Exclusion is checked first, so an excluded page never shows choices.
            discovery.excluded -> Finding.Failed(app?.getString(R.string.video_discovery_excluded).orEmpty())
            // Only the first issue is shown; with none, the generic no-videos text is used.
            discovery.choices.isEmpty() -> Finding.Failed(
                discovery.issues.firstOrNull()?.let { app?.getString(R.string.video_scan_failed, it) ?: it }
                    ?: app?.getString(R.string.video_discovery_none).orEmpty(),
            )
            else -> Finding.Found(discovery.choices)
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        Finding.Failed(e.message ?: Downloads.appContext?.getString(R.string.video_discovery_none).orEmpty())
    }

    suspend fun add(context: Context, source: String, choice: VideoChoice, name: String?, startNow: Boolean, extras: Map<String, String>) {
        try {
            Downloads.addVideo(source, choice, name, startNow, extras)
            Files.toast(context, if (startNow) R.string.add_started else R.string.add_added)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            Files.toast(context, e.message ?: e.toString())
        }
    }

    /** Adds the choice paused and starts it at [hour]:[minute]. */
    suspend fun schedule(context: Context, source: String, choice: VideoChoice, name: String?, extras: Map<String, String>, hour: Int, minute: Int) {
        try {
            val id = Downloads.addVideo(source, choice, name, false, extras)
            DownloadScheduler.scheduleDownload(context, id, hour, minute)
            Files.toast(context, context.getString(R.string.schedule_toast_success, String.format(Locale.ROOT, "%02d:%02d", hour, minute)))
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            Files.toast(context, e.message ?: e.toString())
        }
    }
}
