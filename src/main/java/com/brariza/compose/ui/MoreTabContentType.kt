/*
 * Maps an index to contentType(items[i]); an out-of-range index throws from list access.
 */
package com.brariza.compose.ui

internal class MoreTabContentType(
            private val contentType: (Any) -> Any?,
            private val items: List<Any>,
        ) : (Int) -> Any? {
            override fun invoke(i: Int): Any? = contentType(items[i])
        }
