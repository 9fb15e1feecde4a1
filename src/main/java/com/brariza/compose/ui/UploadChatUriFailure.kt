/*
 * Shows the exception message when an upload from a URI fails.
 */
package com.brariza.compose.ui

internal fun BerlogaViewModel.uploadChatUriFailure(e: Exception) {
    showToast("❌ Ошибка отправки: ${e.message}")
}
