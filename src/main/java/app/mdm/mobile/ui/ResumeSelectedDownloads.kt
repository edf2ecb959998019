/*
 * Passes the given id list to Downloads.resume, where resumeAll passes null.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.core.Downloads

internal suspend fun Downloads.resumeSelected(ids: List<Long>) {
    resume(ids)
}
