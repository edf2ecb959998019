/*
 * Drives downloads end to end through Downloads against a local HttpServer and checks statuses,
 * the bytes on disk, notifications, the started service and a fired schedule. Each test adds a
 * link, then polls Downloads.state with until, which also runs the main looper, so no test waits
 * on a callback. screenShown and screenHidden bracket every test, so the list follows the engine
 * as while the main screen shows. StatusRulesTest checks the status line and the chunk map on
 * items built from JSON. FirstListFails replaces the engine call in one test so that only its
 * first list request fails.
 */
package app.mdm.mobile.core

import android.app.AlarmManager
import android.app.NotificationManager
import app.mdm.mobile.R
import app.mdm.mobile.serve
import app.mdm.mobile.service.DownloadService
import app.mdm.mobile.stub.engine.StandInEngine
import app.mdm.mobile.until
import app.mdm.mobile.url
import app.mdm.mobile.util.StatusText
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The download jobs through Downloads, with the engine stand-in fetching from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The pattern repeats every 251 bytes, and 251 does not divide the 4096-byte pieces the server
     * sends, so a piece written at the wrong offset fails the byte-for-byte comparison.
     */
    private val body = ByteArray(200_000) { (it % 251).toByte() }
    private lateinit var server: HttpServer

    @Before fun start() {
        // /slow/… sends the same bytes in small pieces, so a pause finds it still running.
        server = serve(body, pace = 40)
        Downloads.screenShown()
    }

    /**
     * The list stops following the engine before the server goes.
     */
    @After fun stop() { Downloads.screenHidden(); server.stop(0) }

    /**
     * Null once the item has left the list, which the removal check relies on.
     */
    private fun item(id: Long) = Downloads.state.value.items.firstOrNull { it.id == id }

    @Test fun anAddedLinkLandsAndEndsWithADoneNotification() {
        // The fourth argument true starts the download at once, while the scheduled test passes
        // false and leaves the start to its alarm.
        val id = runBlocking { Downloads.add(server.url("clip.bin"), null, null, true, emptyMap()) }
        until { item(id)?.status == Status.DONE }
        assertTrue(Downloads.state.value.ready)
        assertTrue(File(item(id)!!.path!!).readBytes().contentEquals(body))
        val done = app.getString(R.string.notify_done)
        until { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.any { shadowOf(it).contentTitle == done } }
        // Robolectric's nextStartedService gives the oldest service start not yet read.
        assertEquals(DownloadService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test fun pauseResumeAndRemoveWithItsFile() {
        val id = runBlocking { Downloads.add(server.url("slow/big.bin"), null, null, true, emptyMap()) }
        // The slow path's two seconds of sending leave time to see RUNNING before the pause.
        until { item(id)?.status == Status.RUNNING }
        runBlocking { Downloads.pause(listOf(id)) }
        // Waiting for the id to leave pendingPauses, as well as for PAUSED, means resume acts on a
        // pause that has settled.
        until { item(id)?.status == Status.PAUSED && id !in Downloads.pendingPauses }
        runBlocking { Downloads.resume(listOf(id)) }
        until { item(id)?.status == Status.DONE }
        val file = File(item(id)!!.path!!)
        assertTrue(file.isFile)
        runBlocking { Downloads.remove(listOf(id), deleteFiles = true) }
        assertNull(item(id))
        assertFalse(file.exists())
    }

    @Test fun resumeAllLeavesFinishedItemsDone() {
        val id = runBlocking { Downloads.add(server.url("done.bin"), null, null, true, emptyMap()) }
        until { item(id)?.status == Status.DONE }
        // Every state the list could see while Resume all runs.
        val seen = ConcurrentLinkedQueue<Status?>()
        // Dispatchers.Unconfined runs the collector in the emitting thread, starting with the
        // current value; a null entry would mean the item was missing from the list.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { Downloads.state.collect { s -> seen += s.items.find { it.id == id }?.status } }
        runBlocking { Downloads.resume(null) }
        watch.cancel()
        assertEquals(setOf(Status.DONE), seen.toSet())
    }

    @Test fun aScheduledStartResumesThatDownloadAndSaysSo() {
        val id = runBlocking { Downloads.add(server.url("later.bin"), null, null, false, emptyMap()) }
        DownloadScheduler.scheduleDownload(app, id, 3, 0)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // Sending the alarm's PendingIntent by hand runs what the alarm would run without moving
        // the clock.
        alarm.operation!!.send()
        until { item(id)?.status == Status.DONE }
        until { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7772) != null }
        // Once fired, the stored schedule for this id reads 0.
        assertEquals(0L, DownloadScheduler.getScheduledTime(app, id))
    }

    /**
     * An engine whose first list fails, as a passing engine error would: the list follows the engine all the same. The
     * stand-in's package, instrumented here alone, gives this test a sandbox of its own, where the app boots afresh.
     */
    @Test @Config(shadows = [FirstListFails::class], instrumentedPackages = ["app.mdm.mobile.stub"])
    fun aFirstListThatFailsLeavesTheListFollowingTheEngine() {
        until { Downloads.state.value.ready }
        assertNull(Downloads.state.value.failure)
    }
}

/** The engine stand-in, but for its first list, which fails. */
@Implements(Native::class)
class FirstListFails {
    companion object {
        private var failed = false

        @JvmStatic @Implementation
        fun call(request: ByteArray): ByteArray =
            if (!failed && String(request).contains("\"op\":\"list\"")) { failed = true; "{\"ok\":false,\"error\":\"busy\"}".toByteArray() }
            else StandInEngine.call(request)
    }
}

/** The rules under the jobs: the status line and the chunk map. */
@RunWith(RobolectricTestRunner::class)
class StatusRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun item(vararg pairs: Pair<String, Any>) =
        Item.from(org.json.JSONObject().put("id", 1).put("name", "a").apply { pairs.forEach { (k, v) -> put(k, v) } })

    @Test fun theStatusLineSaysWhatMatters() {
        val running = item("status" to "running", "phase" to "downloading", "size" to 10_240, "downloaded" to 5_120, "speed" to 1_024, "eta" to 5)
        // 5,120 of 10,240 bytes is 50%, units of 1,024 give 5 KB of 10 KB and 1 KB/s, and eta 5
        // gives 5 s left.
        assertEquals("50% • 5 KB of 10 KB • 1 KB/s • 5 s left", StatusText.line(ctx, running, false))
        val retry = item("status" to "waiting", "wait_reason" to "retry", "retry_in" to 3, "error" to "timeout")
        assertEquals("Retrying in 3 s • timeout", StatusText.line(ctx, retry, false))
        // With the last argument true, a queued item reads as R.string.status_wifi.
        assertEquals(ctx.getString(R.string.status_wifi), StatusText.line(ctx, item("status" to "queued"), true))
        assertEquals(ctx.getString(R.string.status_offline), StatusText.line(ctx, item("status" to "waiting", "wait_reason" to "offline"), false))
        assertEquals("refused", StatusText.line(ctx, item("status" to "failed", "error" to "refused"), true))
        assertEquals("1 KB", StatusText.line(ctx, item("status" to "done", "size" to 1_024), true))
    }

    @Test fun partsFillEachEighthFromTheDoneRanges() {
        // The total of 800 gives eighths of 100 bytes: done bytes 0–150 fill the first eighth and
        // half the second, 150–400 leave the third and fourth empty, and 400–800 fill the last
        // four.
        val parts = Parts.of(listOf(Segment(0, 150, 400), Segment(400, 800, 800)), 800)
        assertEquals(listOf(1f, 0.5f, 0f, 0f, 1f, 1f, 1f, 1f), parts.toList())
        // Even a zero total gives eight parts.
        assertEquals(8, Parts.of(emptyList(), 0).size)
    }
}
