/*
 * Wraps a nullable Compose string state in a no-argument callable that resets that state to null
 * each time it runs.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class PhotoUrlClearer(
    private val photoUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() = setTerminalChatPanePhotoUrl(photoUrl, null)
}

internal fun setTerminalChatPanePhotoUrl(photoUrl: MutableState<String?>, value: String?) {
    photoUrl.value = value
}
