/*
 * Dismiss callback that clears the image preview URL by setting its shared state to null.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class ClearPreviewImgUrl(
    private val previewImgUrl: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        previewImgUrl.value = null
    }
}
