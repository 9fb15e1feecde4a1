/*
 * Ends an assistant reply by clearing the shared busy flag and marking the reply whose id is
 * replyId as no longer streaming.
 */
package com.brariza.compose.ui

/**
 * Завершает ответ ассистента: снимает флаг занятости и флаг стриминга у сообщения.
 */
internal class AiPromptDone(
    private val model: BerlogaViewModel,
    private val replyId: String,
) {
    fun run() {
        model.aiBusy.value = false
        val idx = model.aiMessages.indexOfFirst { it.id == replyId }
        // If the reply is not found, only the busy flag is cleared.
        if (idx >= 0) model.aiMessages[idx] = model.aiMessages[idx].copy(isStreaming = false)
    }
}
