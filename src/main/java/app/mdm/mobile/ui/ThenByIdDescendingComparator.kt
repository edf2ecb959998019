/*
 * Keeps the previous ordering and breaks its ties by larger id first: tied items with ids 3 and 7
 * put 7 first.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.core.Item

internal class ThenByIdDescendingComparator(val previous: Comparator<Item>) : Comparator<Item> {
    override fun compare(a: Item, b: Item): Int {
        val first = previous.compare(a, b)
        return if (first != 0) first else compareValues(b.id, a.id)
    }
}
