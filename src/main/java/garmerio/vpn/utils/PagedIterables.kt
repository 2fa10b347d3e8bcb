package garmerio.vpn.utils

import androidx.recyclerview.widget.p

/**
 * Converts [p] to [Iterable]
 */
fun <T> p<T>.toIterable(): Iterable<T> = object: Iterable<T> {
    // Each call builds a new wrapper, so the Iterable can be traversed more than once.
    override fun iterator() = ListWrapper(this@toIterable)
}
