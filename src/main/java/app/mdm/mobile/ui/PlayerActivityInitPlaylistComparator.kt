package app.mdm.mobile.ui

import java.io.File
import java.util.Comparator

/** Orders playlist files by name, ignoring case. */
class PlayerActivityInitPlaylistComparator : Comparator<File> {
        /**
         * Lowercasing both names puts "a.mp4" before "B.mp4"; case-only differences compare equal.
         */
        override fun compare(file1: File, file2: File): Int = compareValues(file1.name.lowercase(), file2.name.lowercase()) }
