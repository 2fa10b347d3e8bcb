package garmerio.vpn.utils

import java.util.NoSuchElementException

/**
 * Read-only iterator over an index-based collection.
 */
internal abstract class IndexedIterator<out T> : Iterator<T> {

    /**
     * Points at the next element; size() is read again on every hasNext check.
     */
    private var index = 0

    /**
     * @return [index] < [size]
     */
    override fun hasNext(): Boolean = index < size()

    /**
     * @return get([index++])
     */
    override fun next(): T {
        // Throws rather than calling get past the end, as Iterator requires.
        if(!hasNext()) throw NoSuchElementException()
        return get(index++)
    }

    // remove is not supported

    /**
     * @return [IndexedIterator]-concrete implementation of [size]
     */
    abstract fun size(): Int

    /**
     * @return [IndexedIterator]-concrete implementation of [get]
     */
    abstract fun get(index: Int): T
}
