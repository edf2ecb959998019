/*
 * Lets the activity collect a flow: each emitted downloads state goes to render, in order.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.core.Downloads

import kotlinx.coroutines.flow.FlowCollector

internal class RenderCollector(private val activity: MainActivity) : FlowCollector<Downloads.State> {
    override suspend fun emit(value: Downloads.State) = activity.render(value)
}
