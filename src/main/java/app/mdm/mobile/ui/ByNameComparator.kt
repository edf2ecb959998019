/*
 * Orders items by name, using the supplied comparator for the string comparison.
 */
package app.mdm.mobile.ui

import app.mdm.mobile.core.Item

internal class ByNameComparator(val comparator: Comparator<in String>) : Comparator<Item> {
    override fun compare(a: Item, b: Item): Int = comparator.compare(a.name, b.name)
}
