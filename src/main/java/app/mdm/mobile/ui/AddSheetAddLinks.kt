/*
 * Adds one or more links as downloads and then closes the sheet. Magnet links are added with
 * chooseFirst and without name, connections or headers. Other links get the given name,
 * connections, headers and checksum. When both schedule fields are set, every new id is scheduled
 * for that time; otherwise a toast reports whether the downloads were added or started.
 * Cancellation is rethrown, and any other failure is shown on the form so the user can correct it.
 */
package app.mdm.mobile.ui

import android.view.View
import android.widget.Toast
import app.mdm.mobile.R
import app.mdm.mobile.core.DownloadScheduler
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.util.Files
import app.mdm.mobile.util.Links
import java.util.concurrent.CancellationException

@Suppress("UNUSED_PARAMETER")
internal suspend fun AddSheet.addLinks(links: List<String>, start: Boolean, chooseFirst: Boolean, name: String?, connections: Int?, headers: Map<String, String>, checksum: String, scheduleHour: Int? = null, scheduleMinute: Int? = null) {
    try {
        // Ids come back in link order. If any add throws, the links after it are not added and the
        // catch block runs instead.
        val ids = links.map { link ->
            if (Links.isMagnet(link)) {
                Downloads.add(link, name = null, connections = null, start = start, headers = emptyMap(), chooseFirst = chooseFirst)
            } else {
                Downloads.add(link, name = name, connections = connections, start = start, headers = headers, checksum = checksum)
            }
        }
        // This is reached only after every link was added without an exception.
        added = true
        
        // Both hour and minute must be non-null; if only one is set, the plain toast is shown
        // instead.
        if (scheduleHour != null && scheduleMinute != null) {
            // Schedule the download to start at the specified time
            val context = requireContext()
            ids.forEach { DownloadScheduler.scheduleDownload(context, it, scheduleHour, scheduleMinute) }
            
            // Show a toast indicating the download is scheduled
            Toast.makeText(
                requireContext(),
                getString(R.string.schedule_toast_success, String.format("%02d:%02d", scheduleHour, scheduleMinute)),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // For example, start with three links picks add_started_many, start with one link
            // picks add_started, and not starting picks add_added whatever the count.
            Files.toast(requireContext(), if (!start) R.string.add_added else if (links.size > 1) R.string.add_started_many else R.string.add_started)
        }
        
        dismissAllowingStateLoss()
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        busy(false)
        val message=e.message ?: e.toString()
        // If the view has been destroyed, the error is dropped.
        val b=binding ?: return
        // The match is case-insensitive. A message such as "Checksum mismatch" is shown under the
        // checksum field only when a checksum was entered, and moreBox is revealed so that field
        // is visible.
        if(checksum.isNotEmpty() && message.contains("checksum",true)){
            b.moreBox.visibility=View.VISIBLE
            b.checksumLayout.error=message
        } else b.urlLayout.error=message
    }
}
