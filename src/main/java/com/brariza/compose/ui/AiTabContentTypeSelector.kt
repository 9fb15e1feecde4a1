/*
 * Maps a list index to its item's content type through the given function.
 */
package com.brariza.compose.ui

/** Content type of the AiTab message list item at an index. */
class AiTabContentTypeSelector<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * The index must be within `items`.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
