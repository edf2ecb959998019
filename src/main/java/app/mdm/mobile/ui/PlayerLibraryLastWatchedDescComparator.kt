/*
 * Sorts library videos by lastWatchedMs descending, so the most recently watched ones come first.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.ui.PlayerLibraryActivity.VideoItem

import java.util.Comparator

class PlayerLibraryLastWatchedDescComparator : Comparator<VideoItem> {
        override fun compare(a: VideoItem, b: VideoItem): Int = compareValues(b.lastWatchedMs, a.lastWatchedMs) }
