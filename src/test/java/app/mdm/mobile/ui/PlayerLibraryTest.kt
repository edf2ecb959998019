/*
 * Tests the player library and the player. It covers listing finished downloads and device videos,
 * the permission gate, folder drilling and search, sort orders, resume points left by the player,
 * and moving to the next video in a folder. Device videos come from MediaRows, an in-memory
 * ContentProvider registered under the "media" authority. Rows are read by binding fresh view
 * holders through the activity's adapter, so checks do not depend on layout. watch() takes
 * PlayerActivity through its whole lifecycle before the library is opened.
 */
package app.mdm.mobile.ui

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Video.Media
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Status
import app.mdm.mobile.fetched
import app.mdm.mobile.idle
import app.mdm.mobile.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerLibraryTest {
    /** MediaStore's video table as Robolectric lacks it: rows go in by insert, come back by query. */
    class MediaRows : ContentProvider() {
        /**
         * Each setupContentProvider call builds a new provider, so every test starts with an empty
         * table.
         */
        private val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        /**
         * Every query returns all rows and ignores the selection, arguments and sort order. The
         * projection p must be non-null, and a column that a row lacks comes back null.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { rows.forEach { r -> addRow(p!!.map { r.get(it) }) } }
        /**
         * Returns the table URI itself, not a row URI.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri { rows += values!!; return uri }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Every row of the list, bound by the activity's own adapter. */
    private fun rows(a: PlayerLibraryActivity): List<View> {
        val list = a.views.videoRecycler
        val adapter = list.adapter!!
        // Each position gets a new holder of its own view type, bound as the adapter would bind
        // it. These views are never attached, and itemCount includes rows without a title.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, adapter.getItemViewType(it)).also { h -> adapter.bindViewHolder(h, it) }.itemView }
    }

    /**
     * Rows with no view of that id are dropped by mapNotNull.
     */
    private fun texts(a: PlayerLibraryActivity, id: Int) = rows(a).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    private fun device(path: String, size: Long, durationMs: Long, modified: Long) {
        app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            // The display name is the part of the path after the last slash.
            put(Media.DATA, path); put(Media.DISPLAY_NAME, path.substringAfterLast('/')); put(Media.SIZE, size)
            put(Media.DURATION, durationMs); put(Media.DATE_MODIFIED, modified)
        })
    }

    private fun library(): ActivityController<PlayerLibraryActivity> =
        Robolectric.buildActivity(PlayerLibraryActivity::class.java).setup()

    /** Plays [path], moves to [at] ms of a minute and leaves the player. */
    private fun watch(path: String, at: Int) {
        // The path goes in as EXTRA_PATH and must reach the VideoView unchanged.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_PATH, path)).setup()
        val video = shadowOf(player.get().video)
        assertEquals(path, video.videoPath)
        // The shadow VideoView has no media, so a one-minute duration is set for seekTo to move
        // within.
        video.setDuration(60_000)
        player.get().video.seekTo(at)
        // Pausing, stopping and destroying the controller is what leaves the player's stopping
        // point behind.
        player.pause().stop().destroy()
        // Spaces the watches apart in time; the last-watched order checked later depends on c
        // being the later one.
        Thread.sleep(5)
    }

    @Test
    fun finishedVideoDownloadIsListedAndOpensInThePlayer() {
        val id = fetched("clip.mp4", ByteArray(4096), "video/mp4", 15).id
        // done() reads the engine state again on every call, so it gives the item's final name and
        // path once it is DONE.
        val done = { Downloads.state.value.items.firstOrNull { it.id == id && it.status == Status.DONE } }
        val a = library().get()
        until(seconds = 15) { done()!!.name in texts(a, R.id.video_title) }
        rows(a).first { it.findViewById<TextView>(R.id.video_title)?.text == done()!!.name }.performClick()
        // The click must start PlayerActivity with the download's own path.
        val started = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals(done()!!.path, started.getStringExtra(PlayerActivity.EXTRA_PATH))
    }

    @Test
    fun deviceVideosNeedThePermissionAndShowByFolder() {
        // "media" is the MediaStore authority, so the activity's query on
        // Media.EXTERNAL_CONTENT_URI reaches MediaRows.
        Robolectric.setupContentProvider(MediaRows::class.java, "media")
        device("/sdcard/Movies/a.mp4", 1, 1000, 1)
        device("/sdcard/DCIM/trip.mp4", 1, 1000, 1)
        val a = library().get()
        // Tab 1 lists device videos. With no permission it must show the banner and no rows.
        a.views.tabs.getTabAt(1)!!.select()
        idle()
        assertEquals(View.VISIBLE, a.views.permissionBanner.visibility)
        assertTrue(rows(a).isEmpty())

        // The permission is granted first, so that pressing the banner's button finds it held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        a.views.btnGrantPermission.performClick()
        until(seconds = 15) { rows(a).size == 2 }
        assertEquals(View.GONE, a.views.permissionBanner.visibility)
        // Folder rows come in name order, DCIM before Movies.
        assertEquals(listOf("DCIM", "Movies"), texts(a, R.id.folder_title))
        // Row 1 is Movies, and opening it shows that folder's header and its one video.
        rows(a)[1].performClick()
        assertEquals(listOf("Movies"), texts(a, R.id.folder_name))
        assertEquals(listOf("a.mp4"), texts(a, R.id.video_title))
        // Back leaves the folder and shows both folder rows again.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, texts(a, R.id.folder_title).size)

        // A search lists the matches of every folder under their headers.
        a.views.editSearch.setText("TRI")
        // The match ignores case: "TRI" finds trip.mp4, listed under its DCIM header.
        assertEquals(listOf("DCIM"), texts(a, R.id.folder_name))
        assertEquals(listOf("trip.mp4"), texts(a, R.id.video_title))
    }

    @Test
    fun sortsFollowTheirComparatorsAndThePlayerRecordsWhereItStopped() {
        Robolectric.setupContentProvider(MediaRows::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        // Each order below is another permutation of the three.
        device("/sdcard/Movies/B.mp4", 900, 5_000, 100)
        device("/sdcard/Movies/a.mp4", 100, 60_000, 200)
        device("/sdcard/Movies/c.mp4", 500, 30_000, 300)
        watch("/sdcard/Movies/B.mp4", 2_000)
        watch("/sdcard/Movies/c.mp4", 15_000)

        val a = library().get()
        a.views.tabs.getTabAt(1)!!.select()
        // Three videos plus one row that has no video title.
        until(seconds = 15) { rows(a).size == 4 }
        val titles = { texts(a, R.id.video_title).map { it.substringBefore('.') } }
        // The default is newest modified first: c 300, a 200, B 100.
        assertEquals(listOf("c", "a", "B"), titles())
        a.views.chipSize.performClick()
        // Size: largest first, so B 900, c 500, a 100.
        assertEquals(listOf("B", "c", "a"), titles())
        a.views.chipLastWatched.performClick()
        // Last watched: c, then B, and a last, never having been watched.
        assertEquals(listOf("c", "B", "a"), titles())
        // Title ignores case, giving a, B, c. Oldest is by modified time: B, a, c. Longest is a 60
        // s, c 30 s, B 5 s.
        for ((item, order) in listOf(R.id.sort_title to "aBc", R.id.sort_oldest to "Bac", R.id.sort_longest to "acB")) {
            a.views.toolbar.menu.performIdentifierAction(item, 0)
            assertEquals(order, titles().joinToString(""))
        }

        // The player's stop shows as the progress and the resume time.
        val c = rows(a).first { it.findViewById<TextView>(R.id.video_title)?.text == "c.mp4" }
        // c was left at 15 000 ms of its 30 000 ms stored duration, so progress is 50 and the
        // resume time reads 00:15.
        assertEquals(50, c.findViewById<ProgressBar>(R.id.video_progress).progress)
        assertEquals("00:15", c.findViewById<TextView>(R.id.video_status).text.toString())
    }

    @Test
    fun thePlayerGoesOnThroughItsFolderByName() {
        val dir = java.nio.file.Files.createTempDirectory("videos").toFile()
        // B.txt is not a video, so after A.mp4 the next name in order is c.mp4.
        for (name in listOf("c.mp4", "B.txt", "A.mp4")) java.io.File(dir, name).writeText("x")
        val player = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_PATH, "$dir/A.mp4")).setup()
        val video = shadowOf(player.get().video)
        // Calling the completion listener with null acts as A.mp4 reaching its end.
        video.onCompletionListener.onCompletion(null)
        assertEquals("$dir/c.mp4", video.videoPath)
    }
}
