/*
 * Closes the attachment menu, creates a fresh .mp4 cache file and starts video capture on a
 * FileProvider content Uri for it. The file is stored in shared state before the launch.
 */
package com.brariza.compose.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

internal class RecordVideoAction(
    private val ctx: Context,
    private val recordVideoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val vm: BerlogaViewModel,
    private val showAttachMenu: MutableState<Boolean>,
    private val pendingCamFile: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        showAttachMenu.value = false
        try {
            val file = File(ctx.getCacheDir(), "video_" + System.currentTimeMillis() + ".mp4")
            pendingCamFile.value = file
            // getUriForFile throws if no provider is declared for this authority or the cache path
            // is not configured in it, and the catch turns that into a toast.
            val uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file)
            recordVideoLauncher.launch(uri)
        } catch (e: Exception) {
            vm.showToast("❌ Видеокамера недоступна: " + e.message)
        }
    }
}
