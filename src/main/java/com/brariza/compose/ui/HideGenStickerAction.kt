/*
 * Closes the sticker generator by clearing its shared flag, callable as a plain function.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class HideGenStickerAction(
    private val showGenSticker: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showGenSticker.value = false
    }
}
