/*
 * Adds an opened torrent through TorrentFiles.add with the selected file indexes, then branches on
 * the outcome. On Added it either schedules the new item and shows the time, or shows a toast
 * naming the torrent, then closes the sheet. On Refused it clears the busy state and reports the
 * reason through said. There is no try/catch here; the caller supplies the context.
 */
package app.mdm.mobile.ui

import android.content.Context
import android.widget.Toast
import app.mdm.mobile.R
import app.mdm.mobile.core.DownloadScheduler
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.util.Files
import app.mdm.mobile.util.TorrentFiles

@Suppress("UNUSED_PARAMETER")
internal suspend fun AddSheet.addTorrent(shown: TorrentFiles.Opened.Ready, start: Boolean, files: List<Int>?, context: Context, scheduleHour: Int? = null, scheduleMinute: Int? = null) {
    // TorrentFiles.add turns an engine failure into a refusal, shown below.
    when (val outcome = TorrentFiles.add(shown.copy, start, files)) {
        is TorrentFiles.Outcome.Added -> {
            added = true
            // Scheduling uses the current download list. With ids 3, 7 and 5 it schedules 7. If
            // the list is empty, nothing is scheduled but the toast still appears.
            if (scheduleHour != null && scheduleMinute != null) {
                // The torrent just added has the highest id, as Downloads.addTorrent finds it.
                Downloads.state.value.items.maxByOrNull { it.id }?.let { DownloadScheduler.scheduleDownload(context, it.id, scheduleHour, scheduleMinute) }
                Toast.makeText(
                    context,
                    getString(R.string.schedule_toast_success, String.format("%02d:%02d", scheduleHour, scheduleMinute)),
                    Toast.LENGTH_LONG
                ).show()
            } else Files.toast(
                context,
                getString(if (start) R.string.torrent_added else R.string.torrent_added_paused, outcome.name)
            )
            dismissAllowingStateLoss()
        }

        is TorrentFiles.Outcome.Refused -> {
            busy(false)
            // The refusal reason goes through sentence before being shown, and the sheet stays
            // open for another try.
            said(false, sentence(outcome.why), true)
        }
    }
}
