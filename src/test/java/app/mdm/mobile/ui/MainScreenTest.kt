/*
 * Exercises MainActivity's download list end to end. Tests add links through the add sheet, the
 * share activity or the toolbar, against a local HTTP server, then read the adapter's current
 * list. start() empties the shared Downloads state before each test and stop() settles and stops
 * the server, so every test begins with no rows. Helpers find rows by name, so names must be
 * unique within a test. sortOrders alone checks MainActivity.Sort directly, on Items built from
 * JSON.
 */
package app.mdm.mobile.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Item
import app.mdm.mobile.core.Status
import app.mdm.mobile.idle
import app.mdm.mobile.serve
import app.mdm.mobile.settle
import app.mdm.mobile.until
import app.mdm.mobile.url
import com.google.android.material.textfield.TextInputLayout
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The main screen's jobs, driven through its own views with the engine stand-in and a 127.0.0.1 server. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var server: HttpServer
    private lateinit var main: MainActivity

    @Before
    fun start() {
        // /slow/… trickles 4 MiB over about ten seconds, so it stays running while the test acts.
        server = serve(ByteArray(4096) { it.toByte() }, pace = 10, slow = ByteArray(4 shl 20) { it.toByte() })
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { Downloads.state.value.ready }
        // The engine outlives one test in this process, so each starts from an empty list.
        runBlocking { Downloads.state.value.items.map { it.id }.takeIf { it.isNotEmpty() }?.let { Downloads.remove(it, true) } }
        // The adapter, not only the engine, must show zero rows before a test starts, so no stale
        // row leaks into a name check.
        until { rows().isEmpty() }
    }

    @After
    fun stop() { settle(); server.stop(0) }

    private fun list() = main.findViewById<RecyclerView>(R.id.list)
    /**
     * Reads the adapter's currentList, which is the list after filter, search and sort, not
     * Downloads' full list. That is why filter tests can check names() alone.
     */
    private fun rows(): List<Item> = (list().adapter as DownloadAdapter).currentList.map { it.item }
    private fun names() = rows().map { it.name }.toSet()
    /**
     * Throws NoSuchElementException while no row has that name yet.
     */
    private fun row(name: String) = rows().first { it.name == name }
    /**
     * Fires a toolbar menu item as if it were tapped; flag 0 asks for no extra behavior.
     */
    private fun menu(id: Int) = main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    /** Types [links] into the add sheet opened from the button and presses [button]; gives the sheet's view. */
    private fun sheet(links: String, button: Int): View {
        main.findViewById<View>(R.id.add).performClick()
        // The sheet is found by its "add" tag, and its view exists only once the fragment
        // transaction has run.
        until { main.supportFragmentManager.findFragmentByTag("add")?.view != null }
        val sheet = main.supportFragmentManager.findFragmentByTag("add")!!.requireView()
        sheet.findViewById<EditText>(R.id.url).setText(links)
        sheet.findViewById<View>(button).performClick()
        return sheet
    }

    private fun add(links: String, button: Int = R.id.start) {
        sheet(links, button)
        // The sheet closing is the sign that the link was taken. A refusal keeps the sheet open,
        // as anEngineRefusalStaysInTheSheet checks.
        until { main.supportFragmentManager.findFragmentByTag("add") == null }
    }

    @Test
    fun aLinkAddedThroughTheSheetShowsItsRow() {
        add(server.url("report.bin"))
        until { rows().any { it.name == "report.bin" && it.status == Status.DONE } }
        // Child 0 is the only row, since start() emptied the list.
        val shown = list().getChildAt(0)
        assertEquals("report.bin", shown.findViewById<TextView>(R.id.name).text.toString())
        assertTrue(shown.findViewById<TextView>(R.id.status).text.isNotBlank())
    }

    @Test
    fun anEngineRefusalStaysInTheSheet() {
        // The stand-in takes http(s) only, so the engine refuses this link.
        val sheet = sheet("ftp://127.0.0.1/a.bin", R.id.start)
        val layout = sheet.findViewById<TextInputLayout>(R.id.url_layout)
        // The refusal shows as the URL field's error, and Start stays enabled so the link can be
        // edited and sent again.
        until { layout.error != null }
        assertTrue(sheet.findViewById<View>(R.id.start).isEnabled)
    }

    @Test
    fun tappingAnUnfinishedRowOpensItsDetails() {
        // Later adds the row without starting it, so the row stays unfinished when tapped.
        add(server.url("later.iso"), R.id.later)
        until { names() == setOf("later.iso") }
        // Waits for the bound child view too, since the click must land on a real row view.
        until { list().childCount == 1 }
        list().getChildAt(0).performClick()
        until { main.supportFragmentManager.findFragmentByTag("detail")?.view?.findViewById<TextView>(R.id.name)?.text?.isNotEmpty() == true }
        val sheet = main.supportFragmentManager.findFragmentByTag("detail")!!.requireView()
        assertEquals("later.iso", sheet.findViewById<TextView>(R.id.name).text.toString())
        val facts = sheet.findViewById<ViewGroup>(R.id.facts)
        // One of the detail facts must show the source URL exactly as it was added.
        assertTrue((0 until facts.childCount).any { facts.getChildAt(it).findViewById<TextView>(R.id.value).text == server.url("later.iso") })
    }

    @Test
    fun filterChipsAndSearchNarrowTheList() {
        // Each chip maps to one file whose extension puts it, and only it, in that kind; blob.xyz
        // falls to Other.
        val kinds = mapOf(
            R.id.filter_video to "clip.mp4", R.id.filter_music to "song.mp3", R.id.filter_documents to "paper.pdf",
            R.id.filter_programs to "tool.apk", R.id.filter_compressed to "pack.zip", R.id.filter_images to "photo.png",
            R.id.filter_other to "blob.xyz",
        )
        // All seven links go in as one paste, one per line, and are added with Later so none
        // finishes.
        add(kinds.values.joinToString("\n") { server.url(it) }, R.id.later)
        until { names() == kinds.values.toSet() }
        for ((chip, name) in kinds) {
            main.findViewById<View>(chip).performClick()
            until { names() == setOf(name) }
        }
        // None of the links is a torrent, so that chip empties the list.
        main.findViewById<View>(R.id.filter_torrents).performClick()
        until { rows().isEmpty() }
        // Active shows all seven, so rows added with Later count as active.
        main.findViewById<View>(R.id.filter_active).performClick()
        until { names() == kinds.values.toSet() }
        // Done matches none of the rows, and the empty-state view must then be shown.
        main.findViewById<View>(R.id.filter_done).performClick()
        until { rows().isEmpty() && main.findViewById<View>(R.id.empty).isShown }

        main.findViewById<View>(R.id.filter_all).performClick()
        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("  PAPER ", false)
        until { names() == setOf("paper.pdf") }
        // Collapsing the search brings back all seven rows under the All chip.
        search.collapseActionView()
        until { rows().size == kinds.size }
    }

    @Test
    fun pauseAllThenResumeAll() {
        // The slow path keeps the transfer running long enough to pause it.
        add(server.url("slow/big.bin"))
        until { row("big.bin").status == Status.RUNNING }
        menu(R.id.pause_all)
        until { row("big.bin").status == Status.PAUSED }
        menu(R.id.resume_all)
        // Resume is checked as leaving PAUSED rather than as RUNNING, since the row may move on to
        // another state.
        until { row("big.bin").status != Status.PAUSED }
    }

    @Test
    fun clearFinishedDropsDoneRowsOnly() {
        add(server.url("done.bin"))
        until { row("done.bin").status == Status.DONE }
        // kept.bin is added with Later, so it is not DONE when Clear finished runs.
        add(server.url("kept.bin"), R.id.later)
        until { names() == setOf("done.bin", "kept.bin") }
        menu(R.id.clear_finished)
        until { names() == setOf("kept.bin") }
    }

    @Test
    fun selectedRowsAreRemovedTogether() {
        add(listOf("one.bin", "two.bin", "three.bin").joinToString("\n") { server.url(it) }, R.id.later)
        until { names().size == 3 && list().childCount == 3 }
        // Long-pressing children 0 and 1 selects two of three. The row left afterwards is one.bin,
        // so the list shows the newest first.
        for (i in 0..1) list().getChildAt(i).performLongClick()
        until { main.findViewById<View>(R.id.selection_bar).isShown }
        main.findViewById<Toolbar>(R.id.selection_bar).menu.performIdentifierAction(R.id.selection_remove, 0)
        idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { rows().size == 1 }
        assertEquals(setOf("one.bin"), names())
    }

    @Test
    fun aSharedLinkOpensTheAddSheet() {
        val link = server.url("shared.bin")
        val share = Robolectric.buildActivity(ShareActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at $link please")).setup().get()
        until { share.supportFragmentManager.findFragmentByTag("add")?.view != null }
        val sheet = share.supportFragmentManager.findFragmentByTag("add")!!.requireView()
        assertEquals(link, sheet.findViewById<EditText>(R.id.url).text.toString())
    }

    @Test
    fun sortOrders() {
        // Builds an Item from JSON; an unknown size is stored as JSONObject.NULL.
        fun item(id: Long, name: String, size: Long?, downloaded: Long) = Item.from(JSONObject()
            .put("id", id).put("name", name).put("size", size ?: JSONObject.NULL).put("downloaded", downloaded))
        // The ids 1 to 4 give the creation order, and b and d have no size.
        val a = item(1, "b", 100, 100); val b = item(2, "A", null, 40); val c = item(3, "a", 40, 40); val d = item(4, "c", null, 50)
        val all = listOf(a, b, c, d)
        // NEWEST is descending id: d 4, c 3, b 2, a 1.
        assertEquals(listOf(d, c, b, a), MainActivity.Sort.NEWEST.order(all))
        assertEquals(all, MainActivity.Sort.OLDEST.order(all))
        // Names compare without case. Of the equal "a" (id 3) and "A" (id 2), id 3 comes first,
        // then "b", then "c".
        assertEquals(listOf(c, b, a, d), MainActivity.Sort.NAME.order(all))
        // Largest first. The order fits a missing size counting as the downloaded bytes: a 100, d
        // 50, then b and c at 40 each.
        assertEquals(listOf(a, d, b, c), MainActivity.Sort.SIZE.order(all))
        // A stored name that matches no Sort falls back to NEWEST.
        assertEquals(MainActivity.Sort.NEWEST, MainActivity.Sort.of("gone"))
    }
}
