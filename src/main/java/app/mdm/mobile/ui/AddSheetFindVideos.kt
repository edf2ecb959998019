/*
 * Scans a page for videos and reacts to the result. An excluded page gets a message. A scan with
 * no choices gets a message plus a dialog that can open the page in BrowserActivity. Otherwise the
 * choices are handed to showVideoChoices. Failures other than cancellation clear the busy state
 * and show the error text.
 */
package app.mdm.mobile.ui

import android.content.Intent
import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.databinding.SheetAddBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException

@Suppress("UNUSED_PARAMETER")
internal suspend fun AddSheet.findVideos(url: String, requestHeaders: Map<String, String>, views: SheetAddBinding) {
    try {
        val discovery = Downloads.discoverVideos(url, requestHeaders)
        // The view may have been destroyed during the scan; in that case return before touching
        // views.
        if (binding == null) return
        busy(false)
        views.findVideos.isEnabled = true

        when {
            // Exclusion is checked first, so an excluded result never shows choices.
            discovery.excluded -> said(false, getString(R.string.video_discovery_excluded), true)
            discovery.choices.isEmpty() -> {
                // Only the first issue is used. With issues "timeout" and "403", both the message
                // and the dialog show "timeout".
                val issue = discovery.issues.firstOrNull()
                said(
                    false,
                    issue?.let { getString(R.string.video_scan_failed, it) } ?: getString(R.string.video_discovery_none),
                    true
                )
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.video_discovery_title)
                    .setMessage(issue ?: getString(R.string.video_discovery_none))
                    .setNegativeButton(R.string.close, null)
                    .setPositiveButton(R.string.video_page_open_browser) { _, _ ->
                        startActivity(Intent(requireContext(), BrowserActivity::class.java).putExtra("url", url))
                    }
                    .show()
            }

            else -> showVideoChoices(url, discovery.choices)
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        busy(false)
        // A null exception message falls back to the no-videos text.
        said(false, e.message ?: getString(R.string.video_discovery_none), true)
    }
}
