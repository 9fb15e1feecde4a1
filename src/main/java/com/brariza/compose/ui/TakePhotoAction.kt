/*
 * Closes the attachment menu, creates a fresh cache file and starts the camera on a FileProvider
 * content Uri for it. The file is kept in shared state so it can be found once the camera returns.
 */
package com.brariza.compose.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

internal class TakePhotoAction(
    private val ctx: Context,
    private val takePhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val vm: BerlogaViewModel,
    private val showAttachMenu: MutableState<Boolean>,
    private val pendingCamFile: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        showAttachMenu.value = false
        try {
            // The millisecond timestamp gives each capture its own name, such as
            // photo_<millis>.jpg.
            val file = File(ctx.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg")
            pendingCamFile.value = file
            val uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file)
            takePhotoLauncher.launch(uri)
        } catch (e: Exception) {
            // Any failure lands here, and pendingCamFile may already hold the file even though the
            // camera never started.
            vm.showToast("❌ Камера недоступна: " + e.message)
        }
    }
}
