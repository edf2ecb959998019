/*
 * Turns an incoming view or send intent into an Add sheet. A torrent file URI is checked first;
 * otherwise, links parsed from the intent text are joined one per line. If no link is found, it
 * shows a toast and finishes at once. The activity lives only as long as the sheet, and it reports
 * itself to Downloads as shown in onStart and hidden in onStop.
 */
package app.mdm.mobile.ui

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.util.Files
import app.mdm.mobile.util.Links

/**
 * Receives shared or opened links and torrent files and hands them to the
 * Add sheet for review.
 */
class ShareActivity : AppCompatActivity(), AddSheet.Host {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only handle the intent once, not again on recreation.
        if (savedInstanceState != null) return

        torrentFile(intent)?.let { file ->
            AddSheet.showTorrent(supportFragmentManager, file)
            // Returns from onCreate itself, so the link path below is skipped.
            return
        }

        // A VIEW whose URI is neither a content nor a file URI, such as a web link, ends up here
        // and is read as text.
        val shared = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.dataString
            Intent.ACTION_SEND -> intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
            else -> null
        }
        val links = Links.typed(shared)
        if (links.isEmpty()) {
            Files.toast(this, R.string.share_no_link)
            finish()
            return
        }
        AddSheet.show(supportFragmentManager, links.joinToString("\n"))
    }

    override fun onStart() {
        super.onStart()
        Downloads.screenShown()
    }

    override fun onStop() {
        Downloads.screenHidden()
        super.onStop()
    }

    // This activity only hosts the add sheet, so closing the sheet closes it too.
    override fun onAddSheetClosed() = finish()

    /** The torrent file this intent delivers, if it delivers one. */
    private fun torrentFile(intent: Intent?): Uri? = when (intent?.action) {
        // Opened directly: only content and file URIs count.
        Intent.ACTION_VIEW -> intent?.data?.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT
            || it.scheme == ContentResolver.SCHEME_FILE }

        // A shared stream counts only when the text sent with it holds no link.
        Intent.ACTION_SEND -> intent?.let { stream(it) }
            ?.takeIf { Links.typed(intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()).isEmpty() }

        else -> null
    }

    /**
     * Uses the typed getParcelableExtra from API 33 and the deprecated untyped one below that.
     */
    private fun stream(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
}
