/*
 * Clears the storage busy flag, then toasts success and reloads the current folder, or toasts the
 * response's error.
 */
package com.brariza.compose.ui

import org.json.JSONObject

internal fun BerlogaViewModel.onStorageUploadDone(res: JSONObject, fileName: String) {
    storageBusy.value = false
    if (res.optBoolean("ok")) { showToast("✅ Загружено: $fileName"); loadStorage(storagePath.value) }
    else showToast("❌ ${res.strOrEmpty("error", "Ошибка загрузки")}")
}
