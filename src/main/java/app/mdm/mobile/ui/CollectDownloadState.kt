package app.mdm.mobile.ui

import app.mdm.mobile.core.Downloads

// Drive the UI from the downloads state flow.
internal suspend fun MainActivity.collectDownloadState() {
    // Suspends while collecting; cancel the calling coroutine to stop rendering.
    Downloads.state.collect(RenderCollector(this))
}
