/*
 * Shows a toast announcing that the named file's upload has begun.
 */
package com.brariza.compose.ui

internal fun BerlogaViewModel.onStorageUriUploadStarted(fileName: String) {
    showToast("⬆️ Загрузка «$fileName»...")
}
