/*
 * Orders library videos newest first by dateModified, with the arguments reversed to get
 * descending order.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.ui.PlayerLibraryActivity.VideoItem

import java.util.Comparator

class PlayerLibraryRecentlyAddedComparator : Comparator<VideoItem> {
        override fun compare(a: VideoItem, b: VideoItem): Int = compareValues(b.dateModified, a.dateModified) }
