/*
 * Adds a single video download from a chosen format, then either schedules it at the given hour
 * and minute or toasts whether it started or was only added. The sheet then closes. Cancellation
 * propagates, and any other failure is written under the URL field.
 */
package app.mdm.mobile.ui

import android.widget.Toast
import app.mdm.mobile.R
import app.mdm.mobile.core.DownloadScheduler
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.VideoChoice
import app.mdm.mobile.util.Files
import java.util.concurrent.CancellationException

@Suppress("UNUSED_PARAMETER")
internal suspend fun AddSheet.addVideo(source: String, choice: VideoChoice, name: String?, start: Boolean, requestHeaders: Map<String, String>, scheduleHour: Int? = null, scheduleMinute: Int? = null) {
    try {
        // A single id is returned, so scheduling needs no list lookup.
        val id = Downloads.addVideo(source, choice, name, start, requestHeaders)
        added = true
        
        if (scheduleHour != null && scheduleMinute != null) {
            // Schedule the download to start at the specified time
            val context = requireContext()
            DownloadScheduler.scheduleDownload(context, id, scheduleHour, scheduleMinute)
            
            // Show a toast indicating the download is scheduled
            Toast.makeText(
                requireContext(),
                getString(R.string.schedule_toast_success, String.format("%02d:%02d", scheduleHour, scheduleMinute)),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // There is no plural message here, since exactly one download is created.
            Files.toast(requireContext(), if (start) R.string.add_started else R.string.add_added)
        }
        
        dismissAllowingStateLoss()
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        busy(false)
        // If the binding is null, the error is not shown.
        binding?.urlLayout?.error = e.message ?: e.toString()
    }
}
