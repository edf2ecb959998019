/*
 * Sorts library videos by modification date, oldest first, via compareValues on dateModified.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.ui.PlayerLibraryActivity.VideoItem

import java.util.Comparator

class PlayerLibraryDateModifiedAscComparator : Comparator<VideoItem> {
        override fun compare(a: VideoItem, b: VideoItem): Int = compareValues(a.dateModified, b.dateModified) }
