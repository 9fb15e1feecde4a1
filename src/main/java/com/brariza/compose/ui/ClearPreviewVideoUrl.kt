/*
 * Dismiss callback that clears the video preview URL by setting its shared state to null.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class ClearPreviewVideoUrl(
    private val previewVideoUrl: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        previewVideoUrl.value = null
    }
}
