/*
 * Appends an @name mention followed by a space to the input text and puts the cursor at the end.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Упоминание пользователя: дописывает "@имя " в поле ввода, при необходимости с пробелом
 * перед ним. Если текст уже кончается этим упоминанием, ничего не делает.
 */
class MentionInsertHandler(
    private val input: MutableState<TextFieldValue>
) : (String) -> Unit {
    override fun invoke(uname: String) {
        val current = input.value.text
        val token = "@$uname "
        // Only an exact trailing match is skipped, so tapping the same name again right away adds
        // it only once.
        if (!current.endsWith(token)) {
            // A space is inserted only when the text is non-blank and has no trailing space. For
            // example, "hi" with "ann" gives "hi @ann ", while whitespace-only "  " is kept as is
            // and gives "  @ann ".
            val sep = if (current.isNotBlank() && !current.endsWith(" ")) "$current " else current
            val newText = sep + token
            input.value = TextFieldValue(newText, TextRange(newText.length))
        }
    }
}
