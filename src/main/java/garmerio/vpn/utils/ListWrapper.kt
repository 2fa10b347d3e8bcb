package garmerio.vpn.utils

import androidx.recyclerview.widget.p

/**
 * Adapts the wrapped list to IndexedIterator by delegating each call; nothing is copied.
 */
internal class ListWrapper<T>(
                              private val list: p<T>) : IndexedIterator<T>() {

    override fun size(): Int {
        return list.a()
    }

    override operator fun get(index: Int): T {
        return list.a(index)
    }
}
