package app.mdm.mobile.ui

import androidx.lifecycle.lifecycleScope
import app.mdm.mobile.core.Downloads

import kotlinx.coroutines.launch

private fun MainActivity.pauseDownloadsFromMenu() {
    // Same call as Downloads.pauseAll: null, not a list of ids.
    lifecycleScope.launch {
        Downloads.pause(null)
    }
}
