/*
 * Each iterator call returns a fresh ListWrapper over the same SortedList.
 */
package garmerio.vpn.utils

import androidx.recyclerview.widget.SortedList

/**
 * Converts [SortedList] to [Iterable]
 */
fun <T> SortedList<T>.toIterable(): Iterable<T> = object: Iterable<T> {
    override fun iterator() = ListWrapper(this@toIterable)
}
