/*
 * Sorts library videos longest first, comparing durationMs with the arguments swapped for
 * descending order.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.ui.PlayerLibraryActivity.VideoItem

import java.util.Comparator

class PlayerLibraryDurationDescComparator : Comparator<VideoItem> {
        override fun compare(a: VideoItem, b: VideoItem): Int = compareValues(b.durationMs, a.durationMs) }
