/*
 * Closes the attachment menu, then opens the system visual media picker limited to images and
 * videos. The picked Uri, or null if the user chooses nothing, goes to the launcher's result
 * callback.
 */
package com.brariza.compose.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState

internal class PickMediaAction(
    private val mediaPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val showAttachMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAttachMenu.value = false
        mediaPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }
}
