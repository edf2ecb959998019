/*
 * Builds a file name for one chosen video from the page title and quality label. It then queues
 * the video through Downloads.addVideo and confirms with a toast. Any exception is shown as a
 * message dialog.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.VideoChoice
import app.mdm.mobile.util.Files
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class BrowserActivityShowChoices(
    private val activity: BrowserActivity,
    private val choice: VideoChoice,
    private val page: String,
    private val headers: Map<String, String>,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun showChoices() {
        try {
            // Characters in \ / : * ? " < > | become spaces, whitespace runs collapse to one
            // space, and the result is cut to 60 characters. A blank title starts as "video".
            val base =
                (activity.pageTitle.ifBlank { "video" })
                    .replace(Regex("[\\\\/:*?\"<>|]"), " ")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                    .take(60)
            // For example, "1080p HD" gives "1080pHD", while a label such as "?" leaves nothing
            // and becomes "stream".
            val q = choice.quality.replace(Regex("[^a-zA-Z0-9]"), "").ifBlank { "stream" }
            val name =
                if (base.endsWith(".mp4", true) || base.endsWith(".mkv", true) ||
                    base.endsWith(".webm", true)
                ) {
                    // For example, the title "clip.mkv" with quality "HD" gives "clip-HD.mkv"; any
                    // other title gets "-HD.mp4" appended.
                    base.substringBeforeLast('.') + "-$q." + base.substringAfterLast('.')
                } else {
                    "$base-$q.mp4"
                }
            Downloads.addVideo(page, choice, name, true, headers)
            Files.toast(activity, R.string.add_started)
        } catch (
            @Suppress("TooGenericExceptionCaught")
            e: Exception,
        ) {
            MaterialAlertDialogBuilder(activity)
                .setMessage(e.message ?: e.toString())
                .setPositiveButton(R.string.close, null)
                .show()
        }
    }
}
