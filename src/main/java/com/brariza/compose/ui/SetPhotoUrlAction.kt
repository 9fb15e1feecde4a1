/*
 * Callback that writes fullImg into the shared photo-URL state, so every reader of that
 * MutableState sees the new value.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class SetPhotoUrlAction(
    private val fullImg: String,
    private val photoUrl: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        photoUrl.value = fullImg
    }
}
