package app.mdm.mobile.ui

import androidx.lifecycle.lifecycleScope
import app.mdm.mobile.core.Downloads

import kotlinx.coroutines.launch

private fun MainActivity.clearFinishedDownloads() {
    // Launched so the caller returns at once without waiting for the clear.
    lifecycleScope.launch {
        Downloads.clearFinished()
    }
}
