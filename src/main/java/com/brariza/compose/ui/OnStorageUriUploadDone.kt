/*
 * Resets transfer progress and the busy flag, then toasts and reloads the current folder on
 * success.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.TransferProgress
import org.json.JSONObject

internal fun BerlogaViewModel.onStorageUriUploadDone(res: JSONObject, fileName: String) {
    transferProgress.value = TransferProgress(); storageBusy.value = false
    if (res.optBoolean("ok")) { showToast("✅ Загружено: $fileName"); loadStorage(storagePath.value) }
    else showToast("❌ ${res.strOrEmpty("error", "Ошибка загрузки (${res.optInt("_httpCode")})")}")
}
