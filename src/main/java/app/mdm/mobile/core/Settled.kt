/*
 * Waits 400 milliseconds, then calls Downloads.refresh once.
 */
package app.mdm.mobile.core

import kotlinx.coroutines.delay

internal suspend fun settled() {
    delay(400)
    Downloads.refresh()
}
