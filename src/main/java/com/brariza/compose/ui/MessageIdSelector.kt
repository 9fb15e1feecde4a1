/*
 * Each id must be unique within the list, because LazyColumn rejects duplicate item keys.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.ChatMessage

// Message id as key for LazyColumn items.
object MessageIdSelector : (ChatMessage) -> Any {
    override fun invoke(m: ChatMessage): Any = m.id
}
