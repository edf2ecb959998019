package app.mdm.mobile.ui

import androidx.lifecycle.lifecycleScope
import app.mdm.mobile.core.Downloads

import kotlinx.coroutines.launch

private fun MainActivity.pauseAllDownloads() {
    // Runs in lifecycleScope, so it is cancelled once the activity is destroyed.
    lifecycleScope.launch {
        Downloads.pause(null)
    }
}
