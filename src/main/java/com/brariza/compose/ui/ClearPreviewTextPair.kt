/*
 * Dismiss callback that clears the text preview pair by setting its shared state to null.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class ClearPreviewTextPair(
    private val previewTextPair: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        previewTextPair.value = null
    }
}
