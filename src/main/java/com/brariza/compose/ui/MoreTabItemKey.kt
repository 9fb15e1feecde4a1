/*
 * Maps an index to key(items[i]); an out-of-range index throws from list access.
 */
package com.brariza.compose.ui

internal class MoreTabItemKey(
            private val key: (Any) -> Any?,
            private val items: List<Any>,
        ) : (Int) -> Any? {
            override fun invoke(i: Int): Any? = key(items[i])
        }
