/*
 * Calls Downloads.pause with null rather than a list of ids.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.core.Downloads

internal suspend fun Downloads.pauseAll() {
    pause(null)
}
