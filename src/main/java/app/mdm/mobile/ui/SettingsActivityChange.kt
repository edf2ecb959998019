/*
 * Passes one settings edit, a JSONObject mutation, on to Downloads.change.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.core.Downloads
import org.json.JSONObject

/** Hands one settings edit to the engine. */
internal suspend fun changeSettings(patch: (JSONObject) -> Unit) {
    Downloads.change(patch)
}
