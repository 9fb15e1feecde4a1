/*
 * Ends a download by resetting progress and reporting success with its size, or failure.
 */
package com.brariza.compose.ui

import kotlin.jvm.internal.Ref

suspend fun downloadFileResult(model: BerlogaViewModel, ok: Boolean, finalBytes: Ref.LongRef, safeName: String, url: String) {
    model.transferProgress.value = com.brariza.compose.data.TransferProgress()
    if (ok) {
        // finalBytes holds the last count written by the progress callback, so 5,242,880 bytes
        // shows as "5.0".
        val mb = String.format("%.1f", finalBytes.element / (1024.0 * 1024.0))
        model.showToast("✅ Скачано в Загрузки: $safeName ($mb МБ)")
        // Only downloads from the transfer endpoint also update the p2p status line.
        if (url.contains("/api/transfer/download")) {
            model.p2pStatus.value = "✅ Получен «$safeName» ($mb МБ)"
        }
    } else {
        model.showToast("❌ Ошибка сохранения «$safeName»")
    }
}
