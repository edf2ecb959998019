/*
 * Immutable snapshot of completed and total segment counts alongside a byte count.
 */
package app.mdm.mobile.core

data class StreamProgress(
    val segmentsDone: Int,
    val segmentsTotal: Int,
    val bytes: Long,
)
