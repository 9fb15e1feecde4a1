/*
 * Returns a message's id, for use as a list item key.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.AiMessage

internal object AiMessageIdSelector : Function1<AiMessage, Any?> {
    override fun invoke(aiMessage: AiMessage): Any? = aiMessage.id
}
