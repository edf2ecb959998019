/*
 * Collects download state and mirrors it in the browser's status strip. While any download is
 * active, the strip is shown with the name of the first running item and the total speed.
 * Otherwise the strip is hidden.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Status
import app.mdm.mobile.util.Format
import kotlinx.coroutines.flow.FlowCollector

/**
 * Observer component for download state changes.
 */
internal class BrowserActivityDownloadObserver(
    private val activity: BrowserActivity,
) : FlowCollector<Downloads.State> {
    override suspend fun emit(value: Downloads.State) {
        val active = value.summary.active
        if (active > 0) {
            activity.views.downloadStatusStrip.visibility = android.view.View.VISIBLE
            val speed = "${Format.size(value.summary.speed)}/s"
            val item = value.items.firstOrNull { it.status == Status.RUNNING }
            // When no item is RUNNING but some are active, the count stands in for a name, so
            // three active items read "3 active".
            val name = item?.name ?: "$active active"
            activity.views.txtDownloadStatus.text = "\u26a1 $name \u2022 $speed"
        } else {
            activity.views.downloadStatusStrip.visibility = android.view.View.GONE
        }
    }
}
