/*
 * Maps a list index to the value key computes for the element at that index.
 */
package com.brariza.compose.ui

class TerminalChatPaneItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
