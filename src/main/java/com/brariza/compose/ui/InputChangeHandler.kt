/*
 * Copies each edited TextFieldValue from the text field into the caller-owned input state, so
 * text, selection and composition stay together.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Колбэк поля ввода: записывает новое значение TextFieldValue в состояние input.
 */
class InputChangeHandler(
    private val input: MutableState<TextFieldValue>
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        input.value = value
    }
}
