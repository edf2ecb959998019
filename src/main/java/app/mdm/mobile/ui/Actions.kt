/*
 * Shows the actions for one download item, or for a selection of items: a popup menu, confirmation
 * dialogs and the `Downloads` calls they lead to. Every `Downloads` call goes through `run`, which
 * launches in the activity's `lifecycleScope` and turns a failure into a toast. The menu builds
 * its entries from the item's status and flags, tagging each with an integer id that the click
 * listener maps back to a handler. Dialog buttons capture the item or its ids when the dialog is
 * shown. Each `after` callback runs inside the same coroutine, only once the `Downloads` call has
 * returned without throwing.
 */
package app.mdm.mobile.ui

import android.widget.FrameLayout
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Item
import app.mdm.mobile.core.Status
import app.mdm.mobile.databinding.DialogTextBinding
import app.mdm.mobile.util.Files
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Holds no state of its own, so each call works only on the activity and item passed in.
 */
object Actions {

    /** Runs the block in the activity's scope and surfaces failure as a
     *  toast. */
    fun run(activity: FragmentActivity, block: suspend () -> Unit) {
        activity.lifecycleScope.launch {
            // `CancellationException` is rethrown so a cancelled coroutine, such as one whose
            // activity was destroyed, ends quietly instead of showing an error toast. Any other
            // `Exception` stops here.
            try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // When the message is null, `toString()` at least shows the exception's class
                // name.
                Files.toast(activity, e.message ?: e.toString())
            }
        }
    }

    /** Pauses an active item, resumes a paused or failed one. */
    fun toggle(activity: FragmentActivity, item: Item) = run(activity) {
        // `DONE` has nothing to toggle, so no call is made. The same status groups decide the
        // `TOGGLE` label in `menu`, so the label and the action match.
        when (item.status) {
            Status.RUNNING, Status.QUEUED, Status.WAITING ->
                Downloads.pause(listOf(item.id))
            Status.PAUSED, Status.FAILED ->
                Downloads.resume(listOf(item.id))
            Status.DONE -> Unit
        }
    }

    /**
     * The click listener dispatches on `itemId` alone, so these ids must stay distinct. Every
     * entry uses group 0 and order 0, so entries appear in the order they are added.
     */
    private const val OPEN = 1
    private const val SHARE = 2
    private const val DETAILS = 3
    private const val TOGGLE = 4
    private const val COPY = 5
    private const val AGAIN = 6
    private const val REMOVE = 7
    private const val DELETE = 8
    private const val REFRESH_LINK = 9
    private const val ORDER_TOGGLE = 10

    /** The per-item popup menu. */
    fun menu(activity: FragmentActivity, item: Item, anchor: android.view.View) {
        val popup = PopupMenu(activity, anchor)
        popup.menu.apply {
            val done = item.status == Status.DONE
            // Open and Share act on a single file path, so they appear only for finished items
            // that are not folders.
            if (done && !item.isFolder) {
                add(0, OPEN, 0, R.string.open)
                add(0, SHARE, 0, R.string.share_file)
            }
            add(0, DETAILS, 0, R.string.details)
            // Whatever the label, a click goes to `toggle`, which branches on the same status. For
            // example, `FAILED` shows "retry" and calls resume, and a choosing `PAUSED` item also
            // calls resume.
            when (item.status) {
                Status.RUNNING, Status.QUEUED, Status.WAITING ->
                    add(0, TOGGLE, 0, R.string.pause)
                // A paused item that is still choosing files offers to
                // download all of them.
                Status.PAUSED -> add(0, TOGGLE, 0,
                    if (item.isChoosing) R.string.download_all_files
                    else R.string.resume)
                Status.FAILED -> add(0, TOGGLE, 0, R.string.retry)
                Status.DONE -> Unit
            }
            add(0, COPY, 0, R.string.copy_link)
            // Refresh link only for unfinished non-torrent items.
            if (!item.isTorrent && !done) add(0, REFRESH_LINK, 0, R.string.refresh_link)
            // Unfinished torrents can switch between rarest-first and
            // in-order download.
            if (item.isTorrent && !done && !item.isUnknownTorrent) {
                // Missing torrent info counts as rarest-first, so the entry offers in-order.
                // `toggleOrder` uses the same default, so the label and the flip agree.
                val rf = item.torrent?.rarestFirst ?: true
                add(0, ORDER_TOGGLE, 0,
                    if (rf) R.string.order_files else R.string.order_rarest)
            }
            // Unknown torrents get no download-again or check-again entry.
            if (!item.isUnknownTorrent) {
                add(0, AGAIN, 0, if (item.isTorrent) R.string.check_again else R.string.download_again)
            }
            add(0, REMOVE, 0, R.string.remove)
            // Only finished items offer deleting files. The label depends on whether the item is a
            // folder.
            if (done) add(0, DELETE, 0, if (item.isFolder) R.string.delete_files else R.string.delete_file)
        }
        popup.setOnMenuItemClickListener { mi ->
            when (mi.itemId) {
                OPEN -> Files.open(activity, item.path)
                SHARE -> Files.share(activity, item.path)
                DETAILS -> DetailSheet.show(activity.supportFragmentManager, item.id)
                TOGGLE -> toggle(activity, item)
                COPY -> Files.copy(activity, item.url, R.string.link_copied)
                REFRESH_LINK -> changeAddress(activity, item)
                ORDER_TOGGLE -> toggleOrder(activity, item)
                AGAIN -> again(activity, item)
                REMOVE -> remove(activity, item)
                DELETE -> delete(activity, item)
            }
            // Returning true marks every click as handled, including an id that no branch matches.
            true
        }
        popup.show()
    }

    /** Dialog to replace an item's address. The text starts selected so a
     *  pasted link replaces the old one; empty or unchanged input does
     *  nothing. */
    fun changeAddress(activity: FragmentActivity, item: Item) {
        val dialog = DialogTextBinding
            .inflate(android.view.LayoutInflater.from(activity))
        dialog.layout.hint = activity.getString(R.string.change_address_hint)
        dialog.layout.helperText = activity.getString(R.string.change_address_help)
        dialog.field.setText(item.url)
        // Selects the whole current address. A null text gives the range 0..0.
        dialog.field.setSelection(0, dialog.field.text?.length ?: 0)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.change_address)
            .setView(dialog.root)
            .setPositiveButton(R.string.change_address_yes) { _, _ ->
                val address = dialog.field.text?.toString()?.trim().orEmpty()
                // Input is trimmed before comparing, so the same address with surrounding spaces
                // counts as unchanged and nothing is sent.
                if (address.isNotEmpty() && address != item.url) {
                    run(activity) { Downloads.setUrl(item.id, address) }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Flips the download order between rarest-first and in-order, then
     *  toasts the mode it switched to. */
    private fun toggleOrder(activity: FragmentActivity, item: Item) {
        // Read before launching, so the flip and the toast both use the order the item had when
        // clicked. If it was rarest-first, it becomes in-order and the toast says in-order is
        // enabled.
        val rarest = item.torrent?.rarestFirst ?: true
        run(activity) {
            Downloads.setOrder(item.id, !rarest)
            Files.toast(activity,
                if (rarest) R.string.order_files_enabled else R.string.order_rarest_enabled)
        }
    }

    /** Restarts an item, asking first when an unfinished non-torrent item
     *  already has downloaded bytes. */
    fun again(activity: FragmentActivity, item: Item) {
        // No confirmation is needed for torrents, finished items, or items with no downloaded
        // bytes, since there is no partial progress to lose.
        if (item.isTorrent || item.status == Status.DONE || item.downloaded == 0L) {
            run(activity) { Downloads.restart(item.id) }
            return
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.again_title)
            .setMessage(R.string.again_text)
            .setPositiveButton(R.string.again_yes) { _, _ ->
                run(activity) { Downloads.restart(item.id) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Removes an item but keeps its files; unfinished items ask first.
     *  [after] runs once the removal is done. */
    fun remove(activity: FragmentActivity, item: Item, after: () -> Unit = {}) {
        if (item.status == Status.DONE) {
            // `false` keeps the files on disk. `after` runs only if the removal did not throw.
            run(activity) { Downloads.remove(listOf(item.id), false); after() }
            return
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.remove_title)
            .setMessage(activity.getString(R.string.remove_text, item.name))
            .setPositiveButton(R.string.remove) { _, _ ->
                run(activity) { Downloads.remove(listOf(item.id), false); after() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Removes a selection of items; [after] runs once they are removed. */
    fun removeMany(activity: FragmentActivity, items: List<Item>, after: () -> Unit) {
        // With an empty list no dialog appears and `after` is never called.
        if (items.isEmpty()) return
        val ids = items.map { it.id }
        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.resources.getQuantityString(R.plurals.remove_many_title, items.size, items.size))
            .setMessage(R.string.remove_many_text)
            .setNegativeButton(android.R.string.cancel, null)
        // Deleting files is offered only when some item is finished.
        val box = if (items.any { it.status == Status.DONE }) {
            MaterialCheckBox(activity).apply {
                id = R.id.remove_files
                setText(R.string.remove_many_files)
            }
        } else null
        if (box != null) {
            // Pad the checkbox so it lines up with the dialog's content.
            val px = (20 * activity.resources.displayMetrics.density).toInt()
            val host = FrameLayout(activity)
            host.setPadding(px, 0, px, 0)
            host.addView(box)
            builder.setView(host)
        }
        builder.setPositiveButton(R.string.remove) { _, _ ->
            run(activity) {
                // When no checkbox was shown, `box` is null, so `checked` is false and all files
                // are kept.
                val checked = box?.isChecked == true
                Downloads.remove(ids, checked)
                after()
            }
        }.show()
    }

    /** Removes an item together with its files, after confirmation. */
    fun delete(activity: FragmentActivity, item: Item, after: () -> Unit = {}) {
        // Folder items get plural "files" wording in the title, message and button.
        val folder = item.isFolder
        MaterialAlertDialogBuilder(activity)
            .setTitle(if (folder) R.string.delete_files_title else R.string.delete_title)
            .setMessage(activity.getString(
                if (folder) R.string.delete_files_text else R.string.delete_text, item.name))
            .setPositiveButton(if (folder) R.string.delete_files else R.string.delete_file) { _, _ ->
                run(activity) { Downloads.remove(listOf(item.id), true); after() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
