package app.mdm.mobile.ui

import app.mdm.mobile.core.Downloads

internal fun MainActivity.clearFinishedDownloads() {
    // Launched so the caller returns at once without waiting for the clear; a failure is toasted.
    Actions.run(this) {
        Downloads.clearFinished()
    }
}
