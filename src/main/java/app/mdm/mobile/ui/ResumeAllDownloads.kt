package app.mdm.mobile.ui

import app.mdm.mobile.core.Downloads

internal suspend fun Downloads.resumeAll() {
    // Passes null where resumeSelected passes an id list.
    resume(null)
}
