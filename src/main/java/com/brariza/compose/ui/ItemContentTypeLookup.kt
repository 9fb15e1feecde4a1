/*
 * Turns a per-item content-type function into a lookup by index that reads items[i].
 */
package com.brariza.compose.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
