package app.mdm.mobile.ui

import androidx.lifecycle.lifecycleScope
import app.mdm.mobile.core.Downloads

import kotlinx.coroutines.launch

private fun MainActivity.resumeSelectedDownloads(ids: List<Long>) {
    lifecycleScope.launch {
        // The list is passed through as given, whether it is empty or holds duplicates.
        Downloads.resume(ids)
    }
}
