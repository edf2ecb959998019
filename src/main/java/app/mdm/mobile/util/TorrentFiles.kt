package app.mdm.mobile.util

import android.content.Context
import android.net.Uri

import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.EngineException
import app.mdm.mobile.core.TorrentPreview

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads a `.torrent` another app handed over.
 *
 * The content behind the URI is copied into our cache, and all further work is done on that copy.
 */
object TorrentFiles {
    /** Past this size we refuse instead of reading it whole. */
    const val MAX_SIZE: Long = 10 * 1024 * 1024

    /**
     * What a handed-over file turned out to be. [Ready] holds the copy and the engine's preview;
     * a copy the engine refused is deleted, leaving only [Refused] with the reason.
     */
    sealed interface Opened {
        data class Ready(val copy: File, val holds: TorrentPreview) : Opened
        data class Refused(val why: String) : Opened
    }

    /** What adding it did. [Added] holds the saved entry's name; otherwise [Refused] explains why. */
    sealed interface Outcome {
        data class Added(val name: String) : Outcome
        data class Refused(val why: String) : Outcome
    }

    // Not tied to any caller, so work started here finishes even if the caller goes away.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Copies the file into the cache and asks the engine about it.
     *
     * A copy is deleted again when anything fails or the work is cancelled.
     */
    suspend fun open(context: Context, uri: Uri): Opened {
        // Only the application context is kept, because the work can outlive the caller.
        val app = context.applicationContext
        // Run in the shared scope so the copy and preview finish even if the caller stops waiting.
        return scope.async {
            var copy: File? = null
            try {
                copy = withContext(Dispatchers.IO) { copyOf(app, uri) }
                // A null copy means the file was over MAX_SIZE, and copyOf has already deleted it.
                if (copy == null) return@async Opened.Refused(app.getString(R.string.torrent_not_one))
                look(app, copy)
            } catch (e: CancellationException) {
                copy?.delete()
                throw e
            } catch (e: Exception) {
                copy?.delete()
                Opened.Refused(app.getString(R.string.torrent_unreadable))
            }
        }.await()
    }

    /** Looks again at a copy we already hold. */
    suspend fun reopen(context: Context, copy: File): Opened {
        val app = context.applicationContext
        if (!copy.isFile) return Opened.Refused(app.getString(R.string.torrent_unreadable))
        return scope.async { look(app, copy) }.await()
    }

    internal suspend fun look(context: Context, copy: File): Opened =
        try {
            val preview = Downloads.previewTorrent(copy)
            Opened.Ready(copy, preview)
        } catch (e: CancellationException) {
            throw e
        } catch (e: EngineException) {
            copy.delete()
            Opened.Refused(e.message ?: e.toString())
        } catch (e: Exception) {
            copy.delete()
            Opened.Refused(context.getString(R.string.torrent_unreadable))
        }

    /**
     * Adds the torrent, starting it when [start] is set, with the files chosen, every file when
     * [files] is `null`. The copy is deleted once the torrent has been added; after a refusal it
     * is left to the caller.
     */
    suspend fun add(copy: File, start: Boolean, files: List<Int>?): Outcome =
        scope.async {
            try {
                val name = Downloads.addTorrent(copy, start, files)
                // Deleted only after the engine has taken the torrent. On refusal the file stays
                // for the caller.
                copy.delete()
                Outcome.Added(name)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Outcome.Refused(e.message ?: e.toString())
            }
        }.await()

    /** Throws a copy we were holding away without adding it. */
    fun discard(copy: File?) {
        copy?.delete()
    }

    /** Opens and adds it, then toasts how it went. */
    fun addAndTell(context: Context, uri: Uri, start: Boolean = true): Job {
        val app = context.applicationContext
        return scope.launch {
            val message = when (val opened = open(app, uri)) {
                is Opened.Refused -> opened.why
                is Opened.Ready -> when (val outcome = add(opened.copy, start, files = null)) {
                    is Outcome.Added -> app.getString(R.string.torrent_added, outcome.name)
                    is Outcome.Refused -> {
                        // add leaves a refused copy in place, so it is thrown away here.
                        discard(opened.copy)
                        outcome.why
                    }
                }
            }
            Files.toast(app, message)
        }
    }

    /**
     * Where the sender's file becomes our own, under a fresh temporary name each time.
     * Returns `null` when the file is larger than [MAX_SIZE].
     */
    internal fun copyOf(context: Context, uri: Uri): File? {
        val dir = File(context.cacheDir, "torrents").apply { mkdirs() }
        // Sweep leftover copies older than a day.
        val stale = System.currentTimeMillis() - STALE_MS
        // Sweeps by modification time, so copies still being written are spared, but one held past
        // a day can vanish; reopen checks for that.
        dir.listFiles()?.forEach { file -> if (file.isFile && file.lastModified() < stale) file.delete() }

        // A unique name keeps simultaneous hand-overs from overwriting each other.
        val copy = File.createTempFile("handed", ".torrent", dir)
        try {
            (context.contentResolver.openInputStream(uri) ?: throw IOException("no stream for $uri")).use { input ->
                FileOutputStream(copy).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    // Give up as soon as the file grows past MAX_SIZE instead of reading it whole.
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Checked before writing, so at most MAX_SIZE bytes ever reach the disk.
                        // Exactly 10 MiB passes, since the test is strictly greater.
                        if (copied > MAX_SIZE) {
                            copy.delete()
                            return null
                        }
                        out.write(buffer, 0, read)
                    }
                }
            }
            return copy
        } catch (e: Throwable) {
            copy.delete()
            throw e
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val STALE_MS = 24L * 60 * 60 * 1000
}
