/*
 * Sends the current input text through vm.sendChatMessage and then clears the field. The text is
 * read before the field is reset to an empty TextFieldValue.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Кнопка «Отправить»: отправляет текст из поля ввода и очищает поле.
 */
class SendMessageAction(
    private val vm: BerlogaViewModel,
    private val input: MutableState<TextFieldValue>
) : () -> Unit {
    override fun invoke() {
        vm.sendChatMessage(input.value.text)
        input.value = TextFieldValue("")
    }
}
