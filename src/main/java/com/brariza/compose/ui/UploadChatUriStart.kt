/*
 * Shows a toast naming the file as its upload begins.
 */
package com.brariza.compose.ui

internal fun BerlogaViewModel.uploadChatUriStart(fileName: String) {
    showToast("⬆️ Отправка «$fileName»...")
}
