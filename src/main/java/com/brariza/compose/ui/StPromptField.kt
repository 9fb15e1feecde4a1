/*
 * Single-line text field that keeps the sticker prompt in a MutableState, which a generate action
 * can read.
 */
package com.brariza.compose.ui

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.brariza.compose.R

internal class StPromptField(
    private val stPrompt: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Every edit is written straight into the state, and the field shows whatever the state
        // holds.
        OutlinedTextField(value = stPrompt.value, onValueChange = { v -> stPrompt.value = v }, label = { Text(stringResource(R.string.sticker_prompt)) }, singleLine = true)
    }
}
