package app.mdm.mobile.ui

import app.mdm.mobile.core.Storage

import java.io.File

/** Re-checks the shared folder and returns the storage check's result. */
internal fun MainActivity.checkSharedFolder(shared: File): String? = Storage.check(shared)
