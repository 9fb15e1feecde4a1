/*
 * Clears the transfer progress and shows a toast naming the file that failed.
 */
package com.brariza.compose.ui

suspend fun downloadFileError(model: BerlogaViewModel, safeName: String) {
    model.transferProgress.value = com.brariza.compose.data.TransferProgress()
    model.showToast("❌ Ошибка скачивания «$safeName»")
}
