/*
 * Adapts a per-element content-type function into an index-based lookup over a fixed list.
 */
package com.brariza.compose.ui

// Content type of a lazy list item, looked up by its index
class StorageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
