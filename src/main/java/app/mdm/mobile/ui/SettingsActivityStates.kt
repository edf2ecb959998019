/*
 * Suspends collecting Downloads.state and shows each non-null settings snapshot it emits.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.core.Downloads

internal suspend fun SettingsActivity.collectSettingsState() {
    Downloads.state.collect { state ->
        state.settings?.let(::show)
    }
}
