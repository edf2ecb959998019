/*
 * Shows one of three long texts, chosen by an intent extra, in a scrolling list of text chunks.
 * open() starts the activity with that extra. onCreate uses it to set the title and the Copy
 * item's visibility, then loads the text on the IO dispatcher. split() cuts the result at line
 * breaks and hands the chunks to the Parts adapter, one row each. The loaded text is kept in a
 * field so Copy can reach it.
 */
package app.mdm.mobile.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.mdm.mobile.R
import app.mdm.mobile.databinding.ActivityTextBinding
import app.mdm.mobile.util.Diagnostics
import app.mdm.mobile.util.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Long static text — the licence, the third party notices, the diagnostics.
 *
 * The text is shown in a RecyclerView as bounded parts. Diagnostics is shown
 * in a monospace font and also gets a Copy menu item.
 */
class TextActivity : AppCompatActivity() {

    /**
     * Stays empty until loading finishes, so a Copy tap before then does nothing.
     */
    private var text = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityTextBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing or unrecognised kind falls through to the licence branch in every when below.
        val kind = intent.getStringExtra(EXTRA_KIND) ?: LICENCE
        binding.toolbar.setTitle(
            when (kind) {
                LIBRARIES -> R.string.setting_libraries
                DIAGNOSTICS -> R.string.setting_diagnostics
                else -> R.string.setting_licence
            }
        )
        binding.toolbar.setNavigationOnClickListener { finish() }

        // The safe call skips this step if the toolbar menu has no copy item.
        binding.toolbar.menu.findItem(R.id.copy)?.isVisible = kind == DIAGNOSTICS
        binding.toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.copy && text.isNotEmpty()) {
                Files.copy(this, text, R.string.text_copied)
            }
            // Every menu click is reported as handled, not only Copy.
            true
        }

        val parts = Parts(monospace = kind == DIAGNOSTICS)
        binding.lines.adapter = parts

        lifecycleScope.launch {
            // The read runs on Dispatchers.IO. The assignment and parts.show happen back on the
            // lifecycle scope's main-thread context.
            text = withContext(Dispatchers.IO) {
                try {
                    when (kind) {
                        LIBRARIES -> asset("NOTICES.txt")
                        DIAGNOSTICS -> Diagnostics.text(applicationContext)
                        else -> asset("LICENSE.txt")
                    }
                } catch (e: Exception) {
                    // If reading fails, the exception's description is shown and copied in place
                    // of the content.
                    e.toString()
                }
            }
            parts.show(split(text))
        }
    }

    private fun asset(name: String) =
        assets.open(name).bufferedReader().use { it.readText() }

    private class Parts(private val monospace: Boolean) :
        RecyclerView.Adapter<Parts.Holder>() {
        private var parts = emptyList<String>()

        fun show(parts: List<String>) {
            this.parts = parts
            notifyDataSetChanged()
        }

        override fun getItemCount() = parts.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_text, parent, false) as TextView
            if (monospace) view.typeface = Typeface.MONOSPACE
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.view.text = parts[position]
        }

        class Holder(val view: TextView) : RecyclerView.ViewHolder(view)
    }

    companion object {
        private const val EXTRA_KIND = "kind"
        const val LICENCE = "licence"
        const val LIBRARIES = "libraries"
        const val DIAGNOSTICS = "diagnostics"

        fun open(context: Context, kind: String) {
            context.startActivity(
                Intent(context, TextActivity::class.java).putExtra(EXTRA_KIND, kind)
            )
        }

        /** Size in characters above which a new part starts; parts split on lines. */
        private const val PART = 1500

        /**
         * Before a line is appended, the current part is flushed if adding it would exceed PART.
         * The flush is skipped when the part is empty, so a single line longer than PART becomes
         * its own oversized part. Example: lines of 1000 and 600 characters give 1001 after the
         * first line. Since 1001 + 600 > 1500, the first part is flushed.
         */
        fun split(text: String): List<String> {
            val out = mutableListOf<String>()
            val current = StringBuilder()

            for (line in text.lineSequence()) {
                if (current.isNotEmpty() && current.length + line.length > PART) {
                    out += current.toString().removeSuffix("\n")
                    current.clear()
                }
                current.append(line).append('\n')
            }

            // Empty input yields one empty line, so current is just "\n", which is blank, and the
            // result is an empty list.
            if (current.isNotBlank()) out += current.toString().removeSuffix("\n")
            return out
        }
    }
}
