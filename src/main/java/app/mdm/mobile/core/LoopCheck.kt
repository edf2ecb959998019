/*
 * Returns its Boolean argument unchanged, with no other effect.
 */
package app.mdm.mobile.core

internal fun loopCheck(value: Boolean) = value
