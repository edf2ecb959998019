/*
 * Suspends the caller until Downloads.pokes yields one value, which is discarded.
 */
package app.mdm.mobile.core

internal suspend fun awaitPoke() {
    Downloads.pokes.receive()
}
