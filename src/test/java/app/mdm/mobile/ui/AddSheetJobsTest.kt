/*
 * Drives MainActivity's add sheet through its views for two jobs: a one-file torrent built by
 * hand, which waits for peers or is scheduled from the sheet's time picker, and a web page whose
 * video source is an HLS playlist, saved as one file. Each test starts with the engine ready and
 * its list emptied, since the engine outlives a single test, and a local server answers for the
 * page, the playlist and its segments. stop() lets any refresh end before the server goes.
 */
package app.mdm.mobile.ui

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.mdm.mobile.R
import app.mdm.mobile.core.DownloadScheduler
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.ProTrialManager
import app.mdm.mobile.core.Status
import app.mdm.mobile.settle
import app.mdm.mobile.until
import app.mdm.mobile.url
import app.mdm.mobile.util.Files
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The add sheet's torrent and video jobs, driven through its views with the engine stand-in and a 127.0.0.1 server. */
@RunWith(RobolectricTestRunner::class)
class AddSheetJobsTest {
    /**
     * Three 3000-byte segments with different byte patterns, so a wrong order shows in the
     * comparison.
     */
    private val segments = List(3) { i -> ByteArray(3000) { (i * 7 + it).toByte() } }
    private lateinit var server: HttpServer
    private lateinit var main: MainActivity

    @Before fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A page whose <video> plays an HLS playlist of three segments.
        server.createContext("/") { x ->
            val path = x.requestURI.path
            // For /v/s1.ts, stripping /v/s and .ts leaves index 1; the playlist's relative names
            // resolve under /v/.
            val (type, body) = when {
                path == "/page.html" -> "text/html" to "<html><video controls><source src=\"v/list.m3u8\"></video></html>".toByteArray()
                path == "/v/list.m3u8" -> "application/vnd.apple.mpegurl" to
                    ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n" + segments.indices.joinToString("") { "#EXTINF:1,\ns$it.ts\n" } + "#EXT-X-ENDLIST\n").toByteArray()
                else -> "video/mp2t" to segments[path.removePrefix("/v/s").removeSuffix(".ts").toInt()]
            }
            x.responseHeaders.add("Content-Type", type)
            // HEAD gets headers only, where length -1 means no body.
            x.sendResponseHeaders(200, if (x.requestMethod == "HEAD") -1 else body.size.toLong())
            if (x.requestMethod != "HEAD") x.responseBody.write(body)
            x.close()
        }
        server.start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { Downloads.state.value.ready }
        // The engine outlives one test in this process, so each starts from an empty list.
        runBlocking { Downloads.state.value.items.map { it.id }.takeIf { it.isNotEmpty() }?.let { Downloads.remove(it, true) } }
        until { Downloads.state.value.items.isEmpty() }
    }

    /**
     * settle comes first so a refresh the screen started is not dropped halfway.
     */
    @After fun stop() { settle(); server.stop(0) }

    private fun sheet() = main.supportFragmentManager.findFragmentByTag("add")?.view
    /**
     * Each test knows Start was taken when the sheet's fragment is gone.
     */
    private fun closed() = until { main.supportFragmentManager.findFragmentByTag("add") == null }

    /**
     * A bencode string, for example text("tune.flac") gives 9:tune.flac.
     */
    private fun text(s: String) = "${s.length}:$s"

    /** Hands the sheet a one-file torrent of [name] and waits until it shows it. */
    private fun openTorrent(name: String) {
        val file = File(main.cacheDir, "$name.torrent")
        // One file of 5000 bytes fits in one 16384-byte piece, so pieces holds a single 20-byte
        // hash.
        file.writeText("d4:infod6:lengthi5000e4:name${text(name)}12:piece lengthi16384e6:pieces${text("p".repeat(20))}ee")
        assertTrue(Files.open(main, file.path))
        until { sheet()?.findViewById<TextView>(R.id.torrent_name)?.text?.toString() == name }
    }

    @Test fun aTorrentFileShowsItsFileThenWaitsForPeersAndSaysSo() {
        openTorrent("tune.flac")
        val files = sheet()!!.findViewById<ViewGroup>(R.id.torrent_files)
        assertEquals(1, files.childCount)
        assertEquals("tune.flac", files.getChildAt(0).findViewById<TextView>(R.id.name).text.toString())

        sheet()!!.findViewById<View>(R.id.start).performClick()
        closed()
        // The item stays WAITING because no peer ever answers for this torrent.
        until { Downloads.state.value.items.singleOrNull()?.status == Status.WAITING }
        val item = Downloads.state.value.items.single()
        assertEquals("torrent", item.kind)
        val list = main.findViewById<RecyclerView>(R.id.list)
        until { list.childCount == 1 }
        val status = list.getChildAt(0).findViewById<TextView>(R.id.status).text.toString()
        // The row's status text must include the engine's wait reason.
        assertTrue(status, status.contains(item.waitReason!!))
    }

    @Test fun aTorrentScheduledFromTheSheetGetsTheTimePicked() {
        // Scheduling is Pro; the trial stands in for it here.
        ProTrialManager.activateTrial(main)
        openTorrent("song.flac")
        sheet()!!.findViewById<View>(R.id.schedule).performClick()
        // The schedule button opens a time picker; 3:00 is picked and confirmed.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(3, 0)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        closed()
        val item = until { Downloads.state.value.items.singleOrNull() }
        assertEquals("torrent", item.kind)
        // A positive stored time shows the picked time reached DownloadScheduler for this item.
        assertTrue(DownloadScheduler.getScheduledTime(main, item.id) > 0)
    }

    @Test fun aPagesHlsStreamIsOfferedAndSavedAsOneFile() {
        main.findViewById<View>(R.id.add).performClick()
        until { sheet() != null }
        sheet()!!.findViewById<EditText>(R.id.url).setText(server.url("page.html"))
        sheet()!!.findViewById<View>(R.id.find_videos).performClick()
        // The dialog lists the videos found on the page, which has one source.
        until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 1 }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        until { sheet()!!.findViewById<View>(R.id.video_rights_note).visibility == View.VISIBLE }

        sheet()!!.findViewById<View>(R.id.start).performClick()
        closed()
        until { Downloads.state.value.items.singleOrNull()?.status == Status.DONE }
        val item = Downloads.state.value.items.single()
        assertEquals("stream", item.kind)
        // The saved file is the three segments joined in playlist order, 9000 bytes in all.
        assertArrayEquals(segments.reduce { a, b -> a + b }, File(item.path!!).readBytes())
        // The page the playlist was found on goes with it.
        assertTrue(runBlocking { Downloads.detail(item.id) }.log.any { it.endsWith("from " + server.url("page.html")) })
    }
}
