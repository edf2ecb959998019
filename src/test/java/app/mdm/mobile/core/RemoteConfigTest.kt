/*
 * Checks RemoteConfig's sync against a local config server that serves whatever JSON the test last
 * wrote to a temporary file. pointing gives a context whose remote_config_url leads to that
 * server. The tests show syncWithCloud returning true when a reply changed stored values, false
 * for a repeated reply or an unreachable server, and the device's own switches left alone by a
 * sync.
 */
package app.mdm.mobile.core

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import app.mdm.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Starts `stubs/server/<program>.java` on 127.0.0.1, a free port; returns it with the port it printed. */
internal fun startStandIn(program: String, vararg args: String): Pair<Process, Int> {
    val java = File(System.getProperty("java.home"), "bin/java").path
    // The running JVM's java launcher runs the single source file directly, and the port argument
    // 0 lets the program take a free port.
    val process = ProcessBuilder(java, "stubs/server/$program.java", "0", *args).redirectErrorStream(true).start()
    // The first output line, stderr included, carries the address; up to 90 seconds are allowed
    // because the source is compiled at launch.
    val line = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readLine() }.get(90, TimeUnit.SECONDS)
    return process to Regex("127\\.0\\.0\\.1:(\\d+)").find(line.orEmpty())!!.groupValues[1].toInt()
}

/** The app's context with one string resource (a server address) pointing elsewhere. */
internal fun pointing(id: Int, url: String): Context {
    val app = RuntimeEnvironment.getApplication()
    val res = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
        // Only getString(Int) is replaced, and only for id; other ids and other lookups use the
        // app's resources.
        override fun getString(i: Int) = if (i == id) url else super.getString(i)
    }
    return object : ContextWrapper(app) { override fun getResources() = res }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteConfigTest {
    private val file = File.createTempFile("config", ".json").apply { deleteOnExit() }
    /**
     * JUnit makes a new instance per test, so each test gets its own file and server process,
     * which stop() ends.
     */
    private val server = startStandIn("ConfigServer", file.path)
    private val context = pointing(R.string.remote_config_url, "http://127.0.0.1:${server.second}/config.json")

    @After
    fun stop() {
        server.first.destroy()
    }

    @Test
    fun aSyncBringsTheAnnouncementMaintenanceAndForcedUpdate() {
        file.writeText("""{"announcement_enabled": true, "announcement_text": "News", "maintenance_mode": true,
            "maintenance_message": "Back soon", "min_supported_version_code": 3, "force_update_title": "Update!"}""")
        // Nothing has been synced yet.
        assertFalse(RemoteConfig.isAnnouncementEnabled(context))
        assertTrue(RemoteConfig.syncWithCloud(context))
        assertTrue(RemoteConfig.isAnnouncementEnabled(context) && RemoteConfig.isMaintenanceModeEnabled(context))
        assertEquals("News", RemoteConfig.getAnnouncementText(context))
        assertEquals("Back soon", RemoteConfig.getMaintenanceMessage(context))
        assertEquals(3, RemoteConfig.getMinSupportedVersionCode(context))
        assertEquals("Update!", RemoteConfig.getForceUpdateTitle(context))
        // A key left out keeps its default.
        assertEquals(context.getString(R.string.remote_update_message), RemoteConfig.getForceUpdateMessage(context))
        RemoteConfig.pingDevice(context)
        assertFalse("the same reply changes nothing", RemoteConfig.syncWithCloud(context))

        server.first.destroy()
        // Waits for the process to exit so the next sync finds nothing listening.
        server.first.waitFor(10, TimeUnit.SECONDS)
        assertFalse(RemoteConfig.syncWithCloud(context))
        assertEquals("stored values outlast an unreachable server", 3, RemoteConfig.getMinSupportedVersionCode(context))
    }

    @Test
    fun theDevicesOwnSwitchesOutlastASync() {
        file.writeText("""{"announcement_enabled": true, "announcement_text": "One"}""")
        RemoteConfig.syncWithCloud(context)
        RemoteConfig.setAnnouncementDismissed(context, true)
        RemoteConfig.setBannerEnabled(context, false)
        // Set on the device between the two syncs; all three must survive the second one.
        RemoteConfig.setBatteryPauseEnabled(context, true)
        file.writeText("""{"announcement_enabled": true, "announcement_text": "Two"}""")

        assertTrue(RemoteConfig.syncWithCloud(context))
        assertEquals("Two", RemoteConfig.getAnnouncementText(context))
        assertTrue(RemoteConfig.isAnnouncementDismissed(context))
        assertFalse(RemoteConfig.isBannerEnabled(context))
        assertTrue(RemoteConfig.isBatteryPauseEnabled(context))
    }
}
