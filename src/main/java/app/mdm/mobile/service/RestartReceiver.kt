package app.mdm.mobile.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.mdm.mobile.core.Downloads
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts the downloads again when the phone starts or the app updates.
 *
 * The downloads are started before their state is listened for. Then waits up to
 * WAIT for them to be ready or to fail, and logs how many go on.
 */
class RestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only these two broadcasts restart downloads; any other action returns before anything is
        // started.
        val booted = intent.action == Intent.ACTION_BOOT_COMPLETED
        val renewed = intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!booted && !renewed) return

        Downloads.start(context)

        // goAsync keeps the broadcast open after onReceive returns, until finish is called.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // Null when neither ready nor failed within WAIT; first suspends until a matching
                // state arrives.
                val state = withTimeoutOrNull(WAIT) { Downloads.state.first { it.ready || it.failure != null } }
                val running = state?.summary?.active
                // A "?" means the wait timed out or there was no summary.
                Log.i(TAG, "${intent.action}: ${running ?: "?"} downloads go on")
            } finally {
                // In finally so the broadcast is closed on timeout or on an exception too.
                pending?.finish()
            }
        }
    }

    private companion object {
        const val TAG = "MDM"
        /**
         * Milliseconds, so 8 seconds.
         */
        const val WAIT = 8_000L
    }
}
