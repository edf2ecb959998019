/*
 * Shows a bottom sheet listing either saved bookmarks or recent history from BrowserStorage, where
 * a tap opens the entry in the hosting BrowserActivity and a delete button removes it. The
 * fragment owns one mutable list that the adapter reads by reference. loadCurrentTab clears and
 * refills that list for the selected tab, switches the empty state, and notifies the adapter.
 * Every tab switch, deletion and history clear goes back through loadCurrentTab. The binding
 * exists only between onCreateView and onDestroyView.
 */
package app.mdm.mobile.ui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.mdm.mobile.R
import app.mdm.mobile.core.BrowserItem
import app.mdm.mobile.core.BrowserStorage
import app.mdm.mobile.databinding.RowBrowserItemBinding
import app.mdm.mobile.databinding.SheetBrowserTabsBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout

class BrowserTabsSheet : BottomSheetDialogFragment() {

    /**
     * Set to null in onDestroyView, so views throws if it is read outside the view lifecycle.
     */
    private var _views: SheetBrowserTabsBinding? = null
    private val views get() = _views!!

    /**
     * Position of the selected tab: 0 picks bookmarks, and any other value picks recent history,
     * both in loadCurrentTab and in the delete callback.
     */
    private var currentTabIndex = 0
    private lateinit var adapter: BrowserItemAdapter
    /**
     * The adapter holds this same instance, so the displayed rows change only by refilling it in
     * place and notifying; assigning a new list here would leave the adapter showing the old one.
     */
    private val itemsList = mutableListOf<BrowserItem>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _views = SheetBrowserTabsBinding.inflate(inflater, container, false)
        return views.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An item tap loads the URL only when the host is a BrowserActivity, but the sheet is
        // dismissed either way.
        adapter = BrowserItemAdapter(
            items = itemsList,
            onItemClick = { item ->
                (activity as? BrowserActivity)?.loadUrlDirectly(item.url)
                dismiss()
            },
            onDeleteClick = { item ->
                if (currentTabIndex == 0) {
                    BrowserStorage.removeBookmark(requireContext(), item.url)
                } else {
                    BrowserStorage.removeRecent(requireContext(), item.url)
                }
                loadCurrentTab()
            }
        )

        views.recyclerItems.layoutManager = LinearLayoutManager(requireContext())
        views.recyclerItems.adapter = adapter

        views.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to position 0, the bookmarks list.
                currentTabIndex = tab?.position ?: 0
                loadCurrentTab()
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // History is cleared only after the user confirms, and the reload then shows the empty
        // state.
        views.btnClearHistory.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.browser_clear_history)
                .setMessage(R.string.browser_clear_history_confirm)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    BrowserStorage.clearRecent(requireContext())
                    loadCurrentTab()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        views.btnCloseSheet.setOnClickListener {
            dismiss()
        }

        // Initial fill for index 0, so the list is populated before any tab-selection event
        // arrives.
        loadCurrentTab()
    }

    private fun loadCurrentTab() {
        // Skips the reload when the fragment is no longer attached to a context.
        val ctx = context ?: return
        itemsList.clear()

        if (currentTabIndex == 0) {
            // Bookmarks
            views.btnClearHistory.visibility = View.GONE
            itemsList.addAll(BrowserStorage.getBookmarks(ctx))
            views.txtEmpty.setText(R.string.browser_no_bookmarks)
        } else {
            // Recent History
            views.btnClearHistory.visibility = if (itemsList.isNotEmpty()) View.VISIBLE else View.GONE
            itemsList.addAll(BrowserStorage.getRecent(ctx))
            // Computed after the list is refilled, so the clear button appears only when stored
            // history exists.
            views.btnClearHistory.visibility = if (itemsList.isNotEmpty()) View.VISIBLE else View.GONE
            views.txtEmpty.setText(R.string.browser_no_recent)
        }

        // Checking visibility of empty state
        views.layoutEmpty.visibility = if (itemsList.isEmpty()) View.VISIBLE else View.GONE
        // The empty-state layout and the list are never visible together.
        views.recyclerItems.visibility = if (itemsList.isEmpty()) View.GONE else View.VISIBLE

        // The whole list is replaced on each load, so a full-data notification is used rather than
        // per-item changes.
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _views = null
    }

    /**
     * Only reads the list it is given; every change comes from the fragment followed by a notify
     * call.
     */
    private class BrowserItemAdapter(
        private val items: List<BrowserItem>,
        private val onItemClick: (BrowserItem) -> Unit,
        private val onDeleteClick: (BrowserItem) -> Unit
    ) : RecyclerView.Adapter<BrowserItemAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val row = RowBrowserItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ViewHolder(row)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.row.txtInitial.text = extractInitial(item.url, item.title)
            holder.row.txtTitle.text = item.title.ifBlank { item.url }
            holder.row.txtUrl.text = item.url

            // Listeners are reassigned on every bind, so a recycled row acts on the item it
            // currently shows.
            holder.row.root.setOnClickListener { onItemClick(item) }
            holder.row.btnDelete.setOnClickListener { onDeleteClick(item) }
        }

        override fun getItemCount(): Int = items.size

        private fun extractInitial(url: String, title: String): String {
            try {
                val host = Uri.parse(url).host?.removePrefix("www.")
                if (!host.isNullOrBlank()) {
                    return host.first().uppercase()
                }
            } catch (e: Throwable) {
                // ignore
            }
            if (title.isNotBlank()) {
                return title.trim().first().uppercase()
            }
            return "W"
        }

        class ViewHolder(val row: RowBrowserItemBinding) : RecyclerView.ViewHolder(row.root)
    }

    companion object {
        const val TAG = "BrowserTabsSheet"
        fun show(manager: FragmentManager) {
            // Showing after the state is saved would throw from the fragment transaction commit,
            // and the tag lookup stops a second sheet from stacking on an open one.
            if (manager.isStateSaved) return
            if (manager.findFragmentByTag(TAG) != null) return
            BrowserTabsSheet().show(manager, TAG)
        }
    }
}
