package app.mdm.mobile.ui

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.mdm.mobile.R
import app.mdm.mobile.core.Item
import app.mdm.mobile.core.Parts
import app.mdm.mobile.core.Status
import app.mdm.mobile.databinding.ItemDownloadBinding
import app.mdm.mobile.util.StatusText
import com.google.android.material.color.MaterialColors

/**
 * The download list. Each row is drawn in its [Art.Look]: the [Art] design,
 * the [Art.Colours] scheme, and the [Art.Motion] choice. Status changes seen
 * between updates are played as short beats on the rows they belong to.
 */
class DownloadAdapter(private val listener: Listener) :
    ListAdapter<DownloadAdapter.Row, DownloadAdapter.Holder>(Diff) {

    /** Interaction callbacks. */
    interface Listener {
        fun onOpen(item: Item)
        fun onAction(item: Item)
        fun onMore(item: Item, anchor: View)

        /** Long-press, or a tap while selecting: enter (or toggle) selection. */
        fun onSelect(item: Item)

        /**
         * A row just finished under [Art.Motion.FULL]. [colour] is the row's
         * colour. Default: nothing.
         */
        fun onFinished(icon: View, colour: Int) {}
    }

    /**
     * Diff compares whole rows with equals, so a change to any field here, including look, parts
     * or selected, rebinds the row.
     */
    data class Row(
        val item: Item,
        val blocked: Boolean,
        val selected: Boolean = false,
        val selecting: Boolean = false,
        val look: Art.Look = Art.Look(Art.Design.GLOW, Art.Colours.EACH, Art.Motion.FULL),
        /** This item's chunk bits, or null to paint it as one block. */
        val parts: Parts? = null,
    )

    /**
     * Stable ids come from item.id, so each id must appear at most once in the submitted list.
     */
    init { setHasStableIds(true) }

    override fun getItemId(position: Int): Long = getItem(position).item.id

    class Holder(val views: ItemDownloadBinding) : RecyclerView.ViewHolder(views.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemDownloadBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onViewRecycled(holder: Holder) {
        // A recycled view must not carry a beat into the row it becomes.
        holder.views.root.settle()
        holder.views.icon.settle()
    }

    /**
     * The previous status of every row, by id, so [show] can notice the
     * moments worth a beat: finishing, starting, failing, and adding.
     */
    private val last = HashMap<Long, Status>()

    /** The moments not used yet, with when each was seen. */
    private val moments = HashMap<Long, Pair<Moment, Long>>()

    /** Takes the rows to show and, when [ready], the items to compare against the last pass. */
    fun show(rows: List<Row>, all: List<Item>, ready: Boolean) {
        if (ready) {
            // Uptime is used for ages because it is not moved by wall-clock changes.
            val now = SystemClock.uptimeMillis()
            // Drop moments that waited too long for a beat.
            moments.values.removeAll { now - it.second > MOMENT_MILLIS }
            // Moments count only once the list has been watched. On the first
            // pass after a pause there is nothing to compare with, so a
            // download already finished would look as if it had just
            // finished. The record is kept below either way, so the next
            // pass sees genuine changes.
            if (watching) {
                // This walks all items, not just the rows shown, so an item off screen can keep a
                // moment until it is bound or the moment expires.
                for (item in all) {
                    val was = last[item.id]
                    val beat = when {
                        was == null -> Moment.ADDED
                        was != item.status &&
                            item.status == Status.DONE -> Moment.FINISHED
                        was != item.status &&
                            item.status == Status.FAILED -> Moment.FAILED
                        // Waiting leads into running without being a start.
                        was != item.status &&
                            item.status == Status.RUNNING &&
                            was != Status.WAITING -> Moment.STARTED
                        else -> null
                    }
                    // A newer moment for the same id replaces one not yet played.
                    if (beat != null) moments[item.id] = beat to now
                }
            }
            // The record is rebuilt from scratch, so an item missing from this pass is forgotten
            // and counts as added if it comes back.
            last.clear()
            for (item in all) last[item.id] = item.status
            watching = true
        }
        // The rows are still submitted when not ready; only the status record is left untouched.
        submitList(rows)
    }

    /**
     * After this, the next ready pass only records statuses, and nothing queued before the pause
     * can play afterwards.
     */
    fun pause() {
        watching = false
        moments.clear()
    }

    private var watching = false

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = getItem(position)
        val item = row.item
        val colour = bind(holder.views, row)
        holder.views.action.setOnClickListener { listener.onAction(item) }
        holder.views.more.setOnClickListener { listener.onMore(item, holder.views.more) }
        holder.views.root.setOnClickListener {
            // The row's selecting state is captured when bound; a change to it rebinds the row, so
            // the captured value stays current.
            if (row.selecting) listener.onSelect(item) else listener.onOpen(item)
        }
        holder.views.root.setOnLongClickListener { listener.onSelect(item); true }

        // A moment a beat answers. Used once: if it expired while the view
        // sat off screen, there is nothing worth replaying now.
        val beat = moments.remove(item.id) ?: return
        // The moment is already removed, so with motion off it is dropped and does not play if
        // motion is turned back on later.
        if (row.look.motion == Art.Motion.OFF) return
        if (SystemClock.uptimeMillis() - beat.second > MOMENT_MILLIS) return

        when (beat.first) {
            Moment.ADDED -> holder.views.root.enter()
            Moment.STARTED -> holder.views.icon.pulse()
            Moment.FAILED -> holder.views.root.shake()
            Moment.FINISHED -> {
                holder.views.icon.pop()
                if (row.look.motion == Art.Motion.FULL) {
                    // Only FULL motion reports the finish; any other motion value still pops the
                    // icon but goes no further.
                    listener.onFinished(holder.views.icon, colour)
                }
            }
        }
    }

    /** A moment worth a beat, kept with the time it was seen. */
    enum class Moment { ADDED, STARTED, FINISHED, FAILED }

    companion object {
        /** How long a moment may wait before a beat answers it. */
        private const val MOMENT_MILLIS = 1_500L

        /**
         * Draw one row.
         *
         * Returns the row's colour.
         */
        fun bind(v: ItemDownloadBinding, row: Row): Int {
            val item = row.item
            val look = row.look
            val design = look.design
            val ctx = v.root.context

            val colour = Art.colour(ctx, look.colours, item)
            v.name.text = item.name
            v.root.isActivated = row.selected

            v.status.text = StatusText.line(ctx, item, row.blocked)
            val failed = item.status == Status.FAILED
            v.status.setTextColor(MaterialColors.getColor(v.status,
                if (failed) R.attr.colorError else R.attr.colorOnSurfaceVariant))

            // The ring's fraction. While running but not yet measured, the
            // progress is uncertain.
            val running = item.status == Status.RUNNING
            val done = item.status == Status.DONE
            val uncertain = running && item.measured == null
            // Running uses the measured value, and null there means uncertain. Done shows no
            // fraction. Any other status keeps its fraction, but a queued item at 0f or below
            // shows none: queued at 0f gives null, queued at 0.3f stays 0.3f, and paused at 0f
            // stays 0f.
            val fraction = when {
                running -> item.measured
                done -> null
                else -> item.fraction.takeUnless {
                    it != null && item.status == Status.QUEUED && it <= 0f
                }
            }

            // The size is in dp and truncated to px: at density 2.75, 52 gives 143 and 44 gives
            // 121.
            val iconPx = (ctx.resources.displayMetrics.density *
                (if (design.inIcon) 52 else 44)).toInt()
            val size = v.icon.layoutParams
            // Layout params are reassigned only when the size differs, so binding does not request
            // a layout every time.
            if (size.width != iconPx || size.height != iconPx) {
                size.width = iconPx
                size.height = iconPx
                v.icon.layoutParams = size
            }
            v.icon.show(
                design, colour,
                categoryIcon(item.category),
                when {
                    // A selected row shows the tick even when done.
                    row.selected -> ArtIcon.Mode.TICK
                    done -> ArtIcon.Mode.DONE
                    else -> ArtIcon.Mode.PROGRESS
                },
                fraction, uncertain, running, look.motion, item.id)
            // The bar appears only with something to draw. A done item has neither a fraction nor
            // uncertainty, so it gets no bar.
            val bar = design.hasBar && (uncertain || fraction != null)
            v.progressBox.isVisible = bar
            v.progress.isVisible = bar
            if (bar) {
                v.progress.show(design, colour, fraction, uncertain,
                    running, row.parts?.values, look.motion, item.id)
            }
            // percent is true only when fraction is non-null.
            val percent = design.hasPercent && fraction != null
            v.percent.isVisible = percent
            if (percent) {
                v.percent.text = Art.percent(fraction!!)
                v.percent.setTextColor(colour)
            }

            // How far it has got, drawn over the whole row.
            if (design == Art.Design.FILL) {
                v.root.fill(colour, fraction, running, look.motion, item.id)
            } else {
                // Non-fill designs still reset the row, clearing any fill a recycled view drew for
                // another item.
                v.root.plain(item.id)
            }

            // One action per item: choose files, pause, resume, or retry.
            // A finished one carries none.
            val (actionIcon, actionDesc) = when {
                // Choosing files is checked first, so it wins over paused, failed and done.
                item.isChoosing -> R.drawable.ic_checklist to R.string.choose_files
                item.status == Status.PAUSED -> R.drawable.ic_play to R.string.resume
                item.status == Status.FAILED -> R.drawable.ic_refresh to R.string.retry
                item.status == Status.DONE -> null to null
                else -> R.drawable.ic_pause to R.string.pause
            }
            val hasAction = actionIcon != null
            // While selecting, the action and the menu keep their space but are hidden.
            v.action.visibility = when {
                // With no action the button takes no space. While selecting it stays invisible, so
                // the row keeps its layout.
                !hasAction -> View.GONE
                row.selecting -> View.INVISIBLE
                else -> View.VISIBLE
            }
            v.more.isInvisible = row.selecting
            if (hasAction) {
                v.action.setIconResource(actionIcon!!)
                v.action.contentDescription = ctx.getString(actionDesc!!)
            }
            return colour
        }
    }

    private object Diff : DiffUtil.ItemCallback<Row>() {
        override fun areItemsTheSame(old: Row, new: Row) = old.item.id == new.item.id
        override fun areContentsTheSame(old: Row, new: Row) = old == new
    }
}

/**
 * Matching is exact, and any other category, including an empty one, gets the generic icon.
 */
fun categoryIcon(category: String): Int = when (category) {
    "folder" -> R.drawable.ic_folder
    "torrent" -> R.drawable.ic_cat_torrent
    "compressed" -> R.drawable.ic_cat_compressed
    "program" -> R.drawable.ic_cat_program
    "image" -> R.drawable.ic_cat_image
    "music" -> R.drawable.ic_cat_music
    "video" -> R.drawable.ic_cat_video
    "document" -> R.drawable.ic_cat_document
    else -> R.drawable.ic_cat_other
}
