/*
 * Dialog button that asks the view model to generate a sticker from the current prompt text.
 */
package com.brariza.compose.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.brariza.compose.R

internal class GenerateStickerButton(
    private val vm: BerlogaViewModel,
    private val stPrompt: MutableState<String>,
    private val showGenSticker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Generation is requested before the flag is cleared, so one tap does both. The prompt is
        // passed unchanged, even when blank.
        Button(onClick = { vm.generateSticker(stPrompt.value); showGenSticker.value = false }) {
                    Text(stringResource(R.string.generate))
        }
    }
}
