/*
 * Opens TextActivity with each "kind" extra and reads the text back from the RecyclerView's line
 * views, joined with newlines. The licence notices show no copy action. The diagnostics report has
 * one, and using it puts the report on the clipboard.
 */
package app.mdm.mobile.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.mdm.mobile.R
import app.mdm.mobile.until
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextActivityTest {

    private fun open(kind: String): Pair<TextActivity, String> {
        val ctx = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(
            TextActivity::class.java, Intent(ctx, TextActivity::class.java).putExtra("kind", kind),
        ).setup().get()
        // Each child of lines is one TextView line. Only children that are laid out are read, so
        // checks look at what fits on screen.
        val lines = activity.findViewById<RecyclerView>(R.id.lines)
        val text = until("text shown for $kind", 10) {
            (0 until lines.childCount).joinToString("\n") { (lines.getChildAt(it) as TextView).text }.takeIf { it.isNotEmpty() }
        }
        return activity to text
    }

    @Test
    fun showsTheNoticesAndTheDiagnosticsWithCopy() {
        val (notices, text) = open(TextActivity.LIBRARIES)
        assertTrue(text, text.contains("ZXing core") && text.contains("Apache License"))
        assertFalse(notices.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.copy).isVisible)

        val (diagnostics, report) = open(TextActivity.DIAGNOSTICS)
        assertTrue(report, report.contains("Download folder:") && report.contains("Network:"))
        diagnostics.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.copy, 0)
        val clip = (diagnostics.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clip is compared by the report's first line alone.
        assertTrue(clip.getItemAt(0).text.startsWith(report.lineSequence().first()))
    }
}
