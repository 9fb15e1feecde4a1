/*
 * Resets progress and shows the exception message after a download throws.
 */
package com.brariza.compose.ui

suspend fun downloadFileException(model: BerlogaViewModel, e: Exception) {
    model.transferProgress.value = com.brariza.compose.data.TransferProgress()
    model.showToast("❌ Ошибка загрузки: ${e.message}")
}
