/*
 * Cancel button for the sticker generator dialog, with a localized label.
 */
package com.brariza.compose.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.brariza.compose.R

internal class GenStickerCancelButton(
    private val showGenSticker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // It only hides the dialog and does not touch the prompt state or the view model.
        TextButton(onClick = { showGenSticker.value = false }) { Text(stringResource(R.string.cancel)) }
    }
}
