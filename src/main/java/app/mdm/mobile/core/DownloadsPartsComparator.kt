/*
 * Puts RUNNING items before all others; the arguments are swapped because false sorts before true.
 */
package app.mdm.mobile.core

private class DownloadsPartsComparator : Comparator<Item> {
        override fun compare(a: Item, b: Item): Int = 
            compareValues(
                b.status == Status.RUNNING,
                a.status == Status.RUNNING,
            )
    }
