/*
 * Clears the storage busy flag and toasts the exception message.
 */
package com.brariza.compose.ui

internal fun BerlogaViewModel.onStorageUploadFailed(e: Exception) {
    storageBusy.value = false; showToast("❌ Ошибка загрузки: ${e.message}")
}
