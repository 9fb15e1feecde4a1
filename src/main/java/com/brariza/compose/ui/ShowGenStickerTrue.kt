/*
 * Sets the caller-owned showGenStickerState to true on every call, so repeated calls have no
 * further effect.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class ShowGenStickerTrue(
    private val showGenStickerState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showGenStickerState.value = true
    }
}
