/*
 * Reports a failed chat upload by showing the exception message.
 */
package com.brariza.compose.ui

internal fun BerlogaViewModel.uploadChatFileFailure(e: Exception) {
    showToast("Ошибка: ${e.message}")
}
