/*
 * Sorts captured request URLs into video choices, then shows them or a "none" message. URLs whose
 * path looks like a video file become direct choices at once. Every other URL is probed through
 * Downloads.discoverVideos, and if probing throws, a type is guessed from its extension. One seen
 * set is shared by all three routes, so each URL yields at most one choice. Other failures show a
 * dialog, and the found-videos button is refreshed however the scan ends.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.VideoChoice
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.HashSet
import java.util.concurrent.CancellationException

/**
 * Turns captured request URLs into video choices, probing the ones that are not plain video files.
 */
internal class BrowserActivityPickCaptured(
    private val urls: List<String>,
    private val headers: Map<String, String>,
    private val activity: BrowserActivity,
    private val page: String,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun pickCaptured() {
        val choices = mutableListOf<VideoChoice>()
        val seen = HashSet<String>()
        try {
            urls.forEach { url ->
                val lower = url.substringBefore('?').lowercase()
                // The query is stripped first, so "a.mp4?x=1" matches, and the contains checks
                // also catch paths such as "/v.mp4/seg1".
                if (lower.endsWith(".mp4") || lower.endsWith(".webm") || lower.endsWith(".mkv") ||
                    lower.endsWith(".mov") || lower.endsWith(".m4v") || lower.endsWith(".3gp") ||
                    lower.contains(".mp4") || lower.contains(".webm")
                ) {
                    if (seen.add(url)) {
                        // The label is chosen by substring, so ".mov", ".m4v" and ".3gp" URLs are
                        // still labelled MP4 with a video/mp4 type.
                        val ext =
                            when {
                                ".webm" in lower -> "webm"
                                ".mkv" in lower -> "mkv"
                                else -> "mp4"
                            }
                        choices +=
                            VideoChoice(
                                url,
                                ext.uppercase(),
                                "video/$ext",
                                format = "direct",
                            )
                    }
                } else {
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        // Probed choices are deduplicated by their own URL, not by the captured
                        // one, so two pages exposing the same stream add it once.
                        Downloads.discoverVideos(url, headers).choices.forEach { ch ->
                            if (seen.add(ch.url)) choices += ch
                        }
                    } catch (_: Exception) {
                        // Only a failed probe reaches the fallback; a probe that succeeds with no
                        // choices adds nothing for that URL.
                        addFallback(url, lower, seen, choices)
                    }
                }
            }
            // An empty list means nothing was direct, found by probing, or guessed.
            if (choices.isEmpty()) {
                activity.showNone()
            } else {
                activity.showChoices(page, headers, choices)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, instead of the generic catch
            // below reporting it as a scan failure.
            throw e
        } catch (
            @Suppress("TooGenericExceptionCaught")
            e: Exception,
        ) {
            MaterialAlertDialogBuilder(activity)
                .setMessage(activity.getString(R.string.video_scan_failed, e.message ?: e.toString()))
                .setPositiveButton(R.string.close, null)
                .show()
        } finally {
            // Runs after success, a failed scan, or cancellation.
            updateButton()
        }
    }

    // Used when probing a URL fails: guesses the stream type from the extension.
    private fun addFallback(
        url: String,
        lower: String,
        set: HashSet<String>,
        list: MutableList<VideoChoice>,
    ) {
        // A URL already in the set adds nothing. Otherwise ".m3u8" maps to HLS, ".mpd" maps to
        // DASH, and anything else becomes a direct MP4.
        if (set.add(url)) {
            val (q, mime, kind) =
                when {
                    lower.endsWith(".m3u8") -> Triple("HLS", "application/x-mpegURL", "hls")
                    lower.endsWith(".mpd") -> Triple("DASH", "application/dash+xml", "dash")
                    else -> Triple("VIDEO", "video/mp4", "direct")
                }
            list +=
                VideoChoice(
                    url,
                    q,
                    mime,
                    format = kind,
                )
        }
    }

    private fun updateButton() {
        // The enabled state follows activity.found, not the choices built in this scan.
        activity.views.btnFoundVideos.isEnabled = activity.found.isNotEmpty()
    }
}
