/*
 * Each text change stores the trimmed query on the activity and re-renders the current Downloads
 * state; submitting only drops focus.
 */
package app.mdm.mobile.ui

import androidx.appcompat.widget.SearchView

import app.mdm.mobile.core.Downloads

class SearchQueryListener(
    private val searchView: SearchView,
    private val activity: MainActivity,
) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(text: String?): Boolean {
        searchView.clearFocus(); return true
    }

    override fun onQueryTextChange(text: String?): Boolean {
        // Null text and whitespace-only input both store an empty query.
        activity.query = text.orEmpty().trim()
        activity.render(Downloads.state.value)
        return true
    }
}
