/*
 * Waits for Downloads.ready, then calls the engine's cancel_probe; any exception is only logged as
 * a warning.
 */
package app.mdm.mobile.core

import android.util.Log

internal suspend fun cancelProbeJob() {
    try {
        Downloads.ready.await()
        Engine.call("cancel_probe")
    } catch (e: Exception) {
        Log.w("MDM", "cancel_probe: ${e.message}")
    }
}
