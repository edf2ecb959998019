/*
 * Starts Downloads.refresh in the activity's lifecycle scope and returns at once; runCatching
 * discards any failure.
 */
package app.mdm.mobile.ui

import androidx.lifecycle.lifecycleScope
import app.mdm.mobile.core.Downloads

import kotlinx.coroutines.launch

internal fun MainActivity.refreshDownloads() {
    lifecycleScope.launch {
        runCatching { Downloads.refresh() }
    }
}
