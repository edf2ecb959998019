package app.mdm.mobile

import android.os.Looper
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Item
import app.mdm.mobile.core.NetworkMonitor
import app.mdm.mobile.core.Status
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs what is due on the main looper. */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Runs the main looper (its clock keeping pace) and lets the app's threads work until [get] gives something
 * other than null or false, which it returns; fails naming [what] and the download list after [seconds].
 */
internal fun <T : Any> until(what: String = "", seconds: Int = 20, get: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        get()?.takeIf { it != false }?.let { return it }
        assertTrue("timed out: $what ${Downloads.state.value.items}", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        Thread.sleep(25)
    }
}

/**
 * Lets a refresh that a screen started on the main looper end: Robolectric drops what is queued there when a test
 * ends, and a refresh dropped halfway holds Downloads' lock for good, so later refreshes (and tests) hang.
 */
internal fun settle() { until("the refresh done") { !Downloads.refreshing.isLocked } }

/**
 * A server on 127.0.0.1, a free port, giving [body] at every path (HEAD: headers only) as [type]; paths under
 * /slow give [slow] instead, 4 KiB every [pace] ms, so their download stays running a while. Stop it when done.
 */
internal fun serve(body: ByteArray, type: String? = null, pace: Long = 0, slow: ByteArray = body): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val slowly = x.requestURI.path.startsWith("/slow")
            val bytes = if (slowly) slow else body
            type?.let { x.responseHeaders.add("Content-Type", it) }
            try {
                if (x.requestMethod == "HEAD") x.sendResponseHeaders(200, -1)
                else {
                    x.sendResponseHeaders(200, bytes.size.toLong())
                    for (at in bytes.indices step 4096) {
                        x.responseBody.write(bytes, at, minOf(4096, bytes.size - at))
                        x.responseBody.flush()
                        if (slowly) Thread.sleep(pace)
                    }
                }
            } catch (_: IOException) {
            } finally { x.close() }
        }
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        start()
    }

internal fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}/$path"

/** Robolectric's network has no internet capability: the engine hears "online" the way NetworkMonitor's reports reach it. */
internal fun online() { Downloads.network.value = NetworkMonitor.Net(online = true, metered = false) }

/**
 * Serves [body] as [name] and downloads it to the end through Downloads, with the list following the engine as
 * while the main screen shows; gives the finished item. The engine may have booted in an earlier test.
 */
internal fun fetched(name: String, body: ByteArray, type: String? = null, seconds: Int = 20): Item {
    val server = serve(body, type)
    try {
        until("the engine started", seconds) { Downloads.state.value.ready }
        online()
        Downloads.screenShown()
        try {
            val id = runBlocking { Downloads.add(server.url(name), null, null, true, emptyMap()) }
            return until("$name downloaded", seconds) { Downloads.state.value.items.find { it.id == id && it.status == Status.DONE } }
        } finally { Downloads.screenHidden() }
    } finally { server.stop(0) }
}
