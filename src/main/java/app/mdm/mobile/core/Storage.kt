/*
 * Chooses and vets folders for downloads. It weighs the shared Download/MDM folder against the
 * app's own external or internal folders. needsPermission and check decide whether defaultFolder
 * can use the shared folder. places lists the selectable locations across mounted volumes. check
 * proves a folder usable by creating, extending, renaming and then deleting a scratch file.
 */
package app.mdm.mobile.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import app.mdm.mobile.R
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

object Storage {

    private val sharedDownloads: File
        get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /**
     * Returns app-specific download folders, primary volume first; null entries for unavailable
     * volumes are dropped, and a runtime failure gives an empty list.
     */
    private fun ownFolders(context: Context): List<File> =
        try {
            context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS).filterNotNull()
        } catch (_: RuntimeException) {
            emptyList()
        }

    /**
     * Falls back to a folder under internal files storage when no external app folder exists.
     */
    fun ownFolder(context: Context): File =
        ownFolders(context).firstOrNull() ?: File(context.filesDir, "downloads")

    private fun isOwn(context: Context, path: String): Boolean {
        if (path.startsWith(context.filesDir.path)) return true
        return ownFolders(context).any { path.startsWith(it.path) }
    }

    /**
     * True only below Android 11, for a path outside the app's own folders, while write permission
     * isn't granted.
     */
    fun needsPermission(context: Context, path: String): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
            !isOwn(context, path) &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED

    fun sharedFolder(): File = File(sharedDownloads, "MDM")

    /**
     * Uses the shared MDM folder when it needs no permission and passes check; otherwise it
     * creates and returns the app's own folder.
     */
    fun defaultFolder(context: Context): String {
        val shared = sharedFolder()
        val usable =
            !needsPermission(context, shared.path) &&
                check(shared) == null
        if (usable) return shared.path

        val own = ownFolder(context)
        own.mkdirs()
        return own.path
    }

    data class Place(val title: String, val path: String, val note: String? = null)

    /**
     * The order is the shared MDM folder, then shared Download, then the first app folder. Each
     * mounted extra volume adds its Download/MDM folder, only on Android 11+ when its path
     * contains /Android/, and then its app folder.
     */
    fun places(context: Context): List<Place> {
        val top = sharedDownloads
        val places = ArrayList<Place>()
        places.add(
            Place(
                context.getString(R.string.place_download_mdm),
                File(top, "MDM").path,
            ),
        )
        places.add(Place(context.getString(R.string.place_download), top.path))

        val own = ownFolders(context)
        own.firstOrNull()?.let {
            places.add(
                Place(
                    context.getString(R.string.place_app),
                    it.path,
                    context.getString(R.string.place_app_note),
                ),
            )
        }
        for (card in own.drop(1)) {
            if (Environment.getExternalStorageState(card) != Environment.MEDIA_MOUNTED) continue

            // For example, /storage/X/Android/data/pkg/files/Download gives /storage/X; a path
            // without /Android/ gives an empty root and is skipped.
            val root = card.path.substringBefore("/Android/", "")
            if (root.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                places.add(
                    Place(
                        context.getString(R.string.place_card_download),
                        "$root/Download/MDM",
                    ),
                )
            }
            places.add(
                Place(
                    context.getString(R.string.place_card_app),
                    card.path,
                    context.getString(R.string.place_app_note),
                ),
            )
        }
        return places
    }

    /** Why the folder at [path] can't be used, or null when it can. */
    fun problem(path: String): String? = checkChosen(path)

    /**
     * With root /storage/emulated/0, the path /storage/emulated/0/Download/MDM becomes
     * Download/MDM; paths outside the root, or any path when there is no root, are returned
     * unchanged.
     */
    fun label(path: String): String {
        val root = Environment.getExternalStorageDirectory()?.path ?: return path
        val prefix = "$root/"
        return if (path.startsWith(prefix)) path.removePrefix(prefix) else path
    }

    // Tries to create, extend, write and rename a scratch file in the folder;
    // returns null when that works, else the reason it doesn't.
    fun check(dir: File): String? {

        // A base-36 timestamp tag gives each check its own scratch names.
        val tag = System.nanoTime().toString(36)
        val marker = File(dir, "mdm-check-$tag.bin.mdm.part")
        val named = File(dir, "mdm-check-$tag.bin")
        try {
            // The second isDirectory call lets a folder that appeared during mkdirs still count as
            // made.
            if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
                return "the folder can't be made"
            }
            // Setting the length to 8192 and writing one byte at 4096 lets the length test below
            // show whether the extended size survives the rename.
            RandomAccessFile(marker, "rw").use { file ->
                file.setLength(8192)
                file.seek(4096)
                file.write(1)
            }
            if (!marker.renameTo(named)) return "a file can't be renamed in it"
            if (named.length() != 8192L) return "a file isn't kept whole in it"
            return null
        } catch (e: IOException) {
            return e.message ?: "it can't be written to"
        } catch (e: SecurityException) {
            return e.message ?: "the app isn't allowed to write to it"
        } finally {
            // Both scratch names are deleted on every outcome, whichever one exists.
            marker.delete()
            named.delete()
        }
    }
}
