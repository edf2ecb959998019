package app.mdm.mobile.ui

import android.content.Context
import app.mdm.mobile.R
import app.mdm.mobile.util.Files
import app.mdm.mobile.util.TorrentFiles

@Suppress("UNUSED_PARAMETER")
internal suspend fun AddSheet.addTorrent(shown: TorrentFiles.Opened.Ready, start: Boolean, files: List<Int>?, context: Context) {
    // TorrentFiles.add turns an engine failure into a refusal, shown below.
    when (val outcome = TorrentFiles.add(shown.copy, start, files)) {
        is TorrentFiles.Outcome.Added -> {
            added = true
            Files.toast(
                context,
                getString(if (start) R.string.torrent_added else R.string.torrent_added_paused, outcome.name)
            )
            dismissAllowingStateLoss()
        }

        is TorrentFiles.Outcome.Refused -> {
            busy(false)
            // A refusal keeps the sheet open and shows the reason.
            said(false, sentence(outcome.why), true)
        }
    }
}
