package app.mdm.mobile.service

import android.app.Application
import android.content.Intent
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Engine
import app.mdm.mobile.core.Status
import app.mdm.mobile.core.Storage
import app.mdm.mobile.idle
import app.mdm.mobile.serve
import app.mdm.mobile.until
import app.mdm.mobile.url
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        val server = serve(body)
        try {
            // The last run: the engine took the link while offline and left it waiting.
            Engine.callBlocking("init") {
                put("data_dir", File(app.filesDir, "mdm").path); put("download_dir", Storage.defaultFolder(app)); put("online", false)
            }
            Engine.callBlocking("add") { put("url", server.url("left.bin")); put("start", true) }

            RestartReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
            repeat(20) { idle(); Thread.sleep(50) }
            assertFalse(Downloads.state.value.ready)

            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            Downloads.screenShown()
            val done = until("left.bin after boot") { Downloads.state.value.items.singleOrNull()?.takeIf { it.status == Status.DONE } }
            assertArrayEquals(body, File(done.path!!).readBytes())
        } finally {
            Downloads.screenHidden()
            server.stop(0)
        }
    }
}
