/*
 * Passes the context to Storage.defaultFolder and returns its String unchanged.
 */
package app.mdm.mobile.core

import android.content.Context

internal fun bootFolder(app: Context): String = Storage.defaultFolder(app)
