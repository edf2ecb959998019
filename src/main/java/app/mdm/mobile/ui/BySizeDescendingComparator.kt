/*
 * Sorts items by size, largest first, comparing a null size as -1.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.core.Item

private object BySizeDescendingComparator : Comparator<Item> {
    override fun compare(a: Item, b: Item): Int = compareValues(b.size ?: -1L, a.size ?: -1L)
}
