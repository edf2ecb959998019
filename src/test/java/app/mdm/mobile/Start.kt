package app.mdm.mobile

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.databinding.ItemDownloadBinding
import app.mdm.mobile.ui.DownloadAdapter
import app.mdm.mobile.ui.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric hosts the app (App from the manifest, the engine stand-in) and its launcher screen,
 * lets it run, adds the link given as -Dlink through the add sheet, and prints what the screen shows.
 * Not part of `mvn test`; run it with `mvn -B -q test -Dtest=Start [-Dlink=URL]`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        spin(30) { Downloads.state.value.let { it.ready || it.failure != null } }
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { link ->
            main.findViewById<View>(R.id.add).performClick()
            spin(5) { main.supportFragmentManager.findFragmentByTag("add")?.view != null }
            val sheet = main.supportFragmentManager.findFragmentByTag("add")!!.requireView()
            sheet.findViewById<EditText>(R.id.url).setText(link)
            sheet.findViewById<View>(R.id.start).performClick()
            // Runs until the link is queued and nothing is active, for at most a minute.
            spin(60) { main.supportFragmentManager.findFragmentByTag("add") == null && !Downloads.state.value.busy }
        }
        spin(2) { false }

        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        println("${toolbar.title} — ${toolbar.subtitle}")
        main.findViewById<TextView>(R.id.banner).takeIf { it.isShown }?.let { println("[${it.text}]") }
        val adapter = main.findViewById<RecyclerView>(R.id.list).adapter as DownloadAdapter
        val row = ItemDownloadBinding.inflate(LayoutInflater.from(main))
        for (shown in adapter.currentList) {
            DownloadAdapter.bind(row, shown)
            println("  ${row.name.text}\n    ${row.status.text}")
        }
        if (main.findViewById<View>(R.id.empty).isShown) {
            println("  ${main.findViewById<TextView>(R.id.empty_title).text}: ${main.findViewById<TextView>(R.id.empty_text).text}")
        }
    }

    /** Runs the main looper and the app's threads until [done] or [seconds] pass. */
    private fun spin(seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}
