/*
 * Adapts a SortedList to IndexedIterator by forwarding size and indexed reads straight to the
 * wrapped list.
 */
package garmerio.vpn.utils

import androidx.recyclerview.widget.SortedList

internal class ListWrapper<T>(
                              private val list: SortedList<T>) : IndexedIterator<T>() {

    override fun size(): Int {
        return list.size()
    }

    override operator fun get(index: Int): T {
        return list.get(index)
    }
}
