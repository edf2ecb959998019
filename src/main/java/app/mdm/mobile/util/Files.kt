package app.mdm.mobile.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import app.mdm.mobile.R
import app.mdm.mobile.ui.AddSheet
import java.io.File
import java.util.Locale

/**
 * Abrir, compartir y copiar archivos ya descargados, entregados como
 * content:// mediante un FileProvider propio.
 */
object Files {

    fun mime(path: String): String {
        // Lowercase: el MimeTypeMap de Android no ve extensiones en
        // mayúsculas ("FOTO.JPG", "MOVIE.MKV").
        val ext = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
    }

    /**
     * Vídeo por extensión conocida; si no la reconoce, cae al prefijo
     * `video/` del tipo que da el `MimeTypeMap`.
     */
    private val VIDEO_EXTS = setOf(
        "mp4", "mkv", "webm", "avi", "mov", "flv", "wmv", "3gp", "ts", "m4v",
    )
    fun isVideo(path: String?): Boolean {
        if (path == null) return false
        val ext = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext in VIDEO_EXTS) return true
        return mime(path).startsWith("video/", ignoreCase = true)
    }

    private fun uriOf(context: Context, path: String): Uri? = try {
        // Authority derivada del packageName; null si el FileProvider no cubre la ruta.
        FileProvider.getUriForFile(context, "${context.packageName}.files", File(path))
    } catch (_: IllegalArgumentException) {
        null
    }

    /**
     * Un `.torrent` se entrega a la hoja de añadir (o se añade directamente
     * si no hay Activity); el resto se abre con la app predeterminada.
     * Devuelve si se abrió con éxito.
     */
    fun open(context: Context, path: String?): Boolean {
        // .torrent: no se «abre», se añade como descarga.
        // A .torrent path is only diverted here when the file exists; otherwise it falls through
        // to the missing-file toast below.
        if (path != null && path.endsWith(".torrent", true) && File(path).isFile) {
            val turi = Uri.fromFile(File(path))
            if (context is FragmentActivity) {
                AddSheet.showTorrent(context.supportFragmentManager, turi)
            } else {
                TorrentFiles.addAndTell(context, turi)
            }
            return true
        }
        // existing() has already shown a toast on failure, and a non-null result means path is
        // non-null, so the path!! below cannot throw.
        val uri = existing(context, path) ?: return false
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime(path!!))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Starting an activity from a non-Activity context throws unless FLAG_ACTIVITY_NEW_TASK is
        // set.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            toast(context, R.string.file_no_app)
            false
        } catch (_: SecurityException) {
            toast(context, R.string.file_no_app)
            false
        }
    }

    /** Diálogo de compartir del sistema con el archivo adjunto. */
    fun share(context: Context, path: String?): Boolean {
        val uri = existing(context, path) ?: return false
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mime(path!!))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // El ClipData lleva el permiso de lectura del content:// hasta el destino.
        intent.clipData = ClipData.newRawUri(null, uri)
        return try {
            // The read grant is repeated on the chooser, so it is carried by the outer intent as
            // well as by the wrapped one.
            val chooser = Intent
                .createChooser(intent, null)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            true
        } catch (_: ActivityNotFoundException) {
            toast(context, R.string.file_no_app)
            false
        }
    }

    /**
     * Uri del archivo si existe; si no, avisa con un toast y devuelve null.
     */
    private fun existing(context: Context, path: String?): Uri? {
        if (path == null || !File(path).isFile) {
            toast(context, R.string.file_missing)
            return null
        }
        // A null uri means the FileProvider does not cover the path. This is reported as "no app",
        // not as a missing file.
        return uriOf(context, path).also { if (it == null) toast(context, R.string.file_no_app) }
    }

    /** Copia `text` al portapapeles del sistema y confirma con un toast breve. */
    fun copy(context: Context, text: String, said: Int) {
        // Without a clipboard service nothing is copied and no toast appears.
        val cm = context.getSystemService(ClipboardManager::class.java) ?: return
        cm.setPrimaryClip(ClipData.newPlainText(null, text))
        toast(context, said)
    }

    // Los toasts se muestran con el applicationContext.
    fun toast(context: Context, text: Int) =
        Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()

    /**
     * Text messages stay on screen longer than resource messages.
     */
    fun toast(context: Context, text: String) =
        Toast.makeText(context.applicationContext, text, Toast.LENGTH_LONG).show()
}
