/*
 * Sorts library videos by modification date, newest first, by swapping the compareValues
 * arguments.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.ui.PlayerLibraryActivity.VideoItem

import java.util.Comparator

class PlayerLibraryDateModifiedDescComparator : Comparator<VideoItem> {
        override fun compare(a: VideoItem, b: VideoItem): Int = compareValues(b.dateModified, a.dateModified) }
