package app.mdm.mobile.service

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Engine
import app.mdm.mobile.core.Status
import app.mdm.mobile.core.Storage
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A plain Application, so only the receiver starts Downloads; the extra instrumented package gives this class a
 * Robolectric sandbox of its own, where Downloads and the engine have not started yet, as in a process after boot.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["app.mdm.mobile.service"])
class RestartReceiverTest {
    @Test fun bootCompletedStartsDownloadsAndTheLeftOverDownloadGoesOn() {
        val app = RuntimeEnvironment.getApplication()
        val body = ByteArray(50_000) { (it % 251).toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x -> x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.use { it.write(body) } }
        server.start()
        try {
            // The last run: the engine took the link while offline and left it waiting.
            Engine.callBlocking("init") {
                put("data_dir", File(app.filesDir, "mdm").path); put("download_dir", Storage.defaultFolder(app)); put("online", false)
            }
            Engine.callBlocking("add") { put("url", "http://127.0.0.1:${server.address.port}/left.bin"); put("start", true) }

            fun idle(ms: Long) = repeat((ms / 50).toInt()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            RestartReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
            idle(1_000)
            assertFalse(Downloads.state.value.ready)

            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            Downloads.screenShown()
            val end = System.currentTimeMillis() + 20_000
            while (Downloads.state.value.items.singleOrNull()?.status != Status.DONE) {
                assertTrue("timed out: ${Downloads.state.value}", System.currentTimeMillis() < end)
                idle(50)
            }
            assertArrayEquals(body, File(Downloads.state.value.items.single().path!!).readBytes())
        } finally {
            Downloads.screenHidden()
            server.stop(0)
        }
    }
}
