/*
 * Key selector that identifies each chat message by its id.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.ChatMessage

private object MessageIdSelector : (ChatMessage) -> Any {
    override fun invoke(it: ChatMessage): Any = it.id
}
