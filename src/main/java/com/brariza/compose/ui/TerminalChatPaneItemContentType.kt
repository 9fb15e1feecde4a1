/*
 * Maps a list index to the value contentType computes for the element at that index.
 */
package com.brariza.compose.ui

class TerminalChatPaneItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
