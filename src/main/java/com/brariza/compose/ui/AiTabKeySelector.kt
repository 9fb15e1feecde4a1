/*
 * Maps a list index to its item's key through the given key function.
 */
package com.brariza.compose.ui

/** Key of the AiTab message list item at an index. */
class AiTabKeySelector<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * Throws when the index is outside `items`.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
