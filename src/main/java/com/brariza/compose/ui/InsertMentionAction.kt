/*
 * Appends an @ to the input text and moves the cursor to the end of the new text.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Кнопка «упомянуть»: дописывает "@" в поле ввода, при необходимости с пробелом перед ним,
 * и ставит курсор в конец. Если текст уже кончается на "@", ничего не делает.
 */
class InsertMentionAction(
    private val input: MutableState<TextFieldValue>
) : () -> Unit {
    override fun invoke() {
        val current = input.value.text
        // A space is added only after non-empty text that does not end in a space or @. For
        // example, "hi" becomes "hi @", "hi " becomes "hi @" and empty text becomes "@".
        val toAdd = if (current.isNotEmpty() && !current.endsWith(" ") && !current.endsWith("@")) " @" else "@"
        if (!current.endsWith("@")) {
            val newText = current + toAdd
            // The new TextFieldValue drops any previous selection and leaves a collapsed cursor
            // after the added @.
            input.value = TextFieldValue(newText, TextRange(newText.length))
        }
    }
}
