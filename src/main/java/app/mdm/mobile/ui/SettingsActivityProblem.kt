/*
 * Wraps a place's path in a File and returns Storage.check's result for it.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.core.Storage
import java.io.File

internal fun checkPlacePath(place: Storage.Place): String? =
    Storage.check(File(place.path))
