/*
 * Shows the running function's name as the text of the assistant reply whose id is replyId.
 */
package com.brariza.compose.ui

/**
 * Пока ответ ассистента ещё пуст, показывает в нём имя выполняемой функции.
 */
internal class AiPromptFunctionStatus(
    private val model: BerlogaViewModel,
    private val sb: StringBuilder,
    private val fnName: String,
    private val replyId: String,
) {
    fun run() {
        val idx = model.aiMessages.indexOfFirst { it.id == replyId }
        // The status is written only while sb is still empty, so it never overwrites streamed
        // reply text; an unknown id does nothing.
        if (idx >= 0 && sb.isEmpty()) model.aiMessages[idx] = model.aiMessages[idx].copy(
            text = "⚙️ Выполняю: $fnName...",
        )
    }
}
