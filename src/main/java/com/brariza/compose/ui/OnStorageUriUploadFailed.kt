/*
 * Clears the busy flag and toasts the exception message, leaving transfer progress untouched.
 */
package com.brariza.compose.ui

internal fun BerlogaViewModel.onStorageUriUploadFailed(e: Exception) {
    storageBusy.value = false; showToast("❌ Ошибка загрузки: ${e.message}")
}
