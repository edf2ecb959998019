package app.mdm.mobile.ui

import app.mdm.mobile.core.Downloads

/** Pauses the downloads of a multi-selection by their item ids. */
internal suspend fun Downloads.pauseSelected(ids: List<Long>) {
    // Passes all selected ids to Downloads in a single call.
    pause(ids)
}
