package app.mdm.mobile.core

import android.content.Context

/** Boot the downloads and, if booting reports true, run the loop. */
suspend fun startDownloads(app: Context) {
    // The loop runs only when boot returns true; otherwise this returns at once.
    if (Downloads.boot(app)) {
        Downloads.loop()
    }
}
