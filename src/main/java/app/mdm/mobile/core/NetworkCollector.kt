/*
 * Hands each emitted network value, together with the stored context, to Downloads.tellNetwork.
 */
package app.mdm.mobile.core

import android.content.Context

import kotlinx.coroutines.flow.FlowCollector

internal class NetworkCollector(val app: Context) : FlowCollector<NetworkMonitor.Net> {
        override suspend fun emit(value: NetworkMonitor.Net) {
            Downloads.tellNetwork(app, value)
        }
    }
