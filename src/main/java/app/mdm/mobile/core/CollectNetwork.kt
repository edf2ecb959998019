/*
 * Suspends while passing each non-null Downloads.network value to a NetworkCollector.
 */
package app.mdm.mobile.core

import android.content.Context

import kotlinx.coroutines.flow.filterNotNull

internal suspend fun collectNetwork(app: Context) {
    Downloads.network.filterNotNull().collect(NetworkCollector(app))
}
