package app.mdm.mobile.ui

import androidx.lifecycle.lifecycleScope
import app.mdm.mobile.core.Downloads

import kotlinx.coroutines.launch

private fun MainActivity.resumeAllDownloads() {
    // Passes null where resumeSelectedDownloads passes an id list.
    lifecycleScope.launch {
        Downloads.resume(null)
    }
}
