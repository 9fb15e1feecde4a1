/*
 * Finishes an APK update download by clearing the progress and downloading flag. A failed download
 * is reported to the user, while a successful one records pending-update prefs and hands the file
 * to the system installer through a FileProvider content URI.
 */
package com.brariza.compose.ui

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import com.brariza.compose.BuildConfig
import java.io.File

suspend fun installBentoUpdate(model: BerlogaViewModel, ok: Boolean, dest: File, targetMtime: Long, ctx: Application) {
    model.transferProgress.value = com.brariza.compose.data.TransferProgress()
    model.updateDownloading.value = false
    if (!ok) {
        // The message includes dest.length(), so the user sees how many bytes actually arrived.
        model.updateError.value = "Не удалось скачать APK (размер: ${dest.length()} Б). Проверьте соединение и повторите."
        model.showToast("❌ Ошибка загрузки обновления")
        return
    }
    // Запоминаем mtime устанавливаемого обновления и время сборки текущего APK до запуска установщика.
    if (targetMtime > 0L) {
        // Only a positive targetMtime is stored, so a zero or negative value writes neither key.
        model.prefs.edit()
            .putLong("pending_bento_mtime", targetMtime)
            .putLong("pending_bento_build_time", BuildConfig.BUILD_TIME_MS)
            .apply()
    }
    // The offer is cleared before the launch, so it stays cleared even if startActivity throws.
    model.availableBentoUpdate.value = null
    try {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", dest)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because ctx is an Application and not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(intent)
    } catch (e: Exception) {
        model.updateError.value = "Ошибка запуска установщика: ${e.message}"
        model.showToast("❌ Ошибка запуска установщика: ${e.message}")
    }
}
