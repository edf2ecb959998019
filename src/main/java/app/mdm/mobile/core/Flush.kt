package app.mdm.mobile.core

import android.util.Log

// Waits for the engine to be ready, then asks it to flush.
internal suspend fun flushLater() {
    // Errors are logged under the MDM tag and never reach the caller.
    try {
        Downloads.ready.await()
        Engine.call("flush")
    } catch (e: Exception) {
        Log.w("MDM", "flush: ${e.message}")
    }
}
