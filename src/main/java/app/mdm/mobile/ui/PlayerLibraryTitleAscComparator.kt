/*
 * Sorts library videos by title from A to Z; lowercasing both makes "abc" and "ABC" compare equal.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.ui.PlayerLibraryActivity.VideoItem

import java.util.Comparator

class PlayerLibraryTitleAscComparator : Comparator<VideoItem> {
        override fun compare(a: VideoItem, b: VideoItem): Int = compareValues(a.title.lowercase(), b.title.lowercase()) }
