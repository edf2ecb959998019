/*
 * Wraps the chosen path in a File and returns Storage.check's nullable result.
 */
package app.mdm.mobile.core

import java.io.File

internal fun checkChosen(chosen: String): String? = Storage.check(File(chosen))
