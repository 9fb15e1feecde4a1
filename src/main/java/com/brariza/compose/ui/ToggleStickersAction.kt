/*
 * Flips a caller-owned Boolean state that controls whether the sticker panel shows, so each call
 * inverts it.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

/**
 * Переключает показ панели стикеров.
 */
class ToggleStickersAction(
    private val showStickers: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showStickers.value = !showStickers.value
    }
}
