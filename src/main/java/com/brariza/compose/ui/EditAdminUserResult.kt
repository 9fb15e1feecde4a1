/*
 * Handles an admin user-edit reply. When ok is true it shows a toast and reloads the panel;
 * otherwise it shows the returned error.
 */
package com.brariza.compose.ui

import org.json.JSONObject

suspend fun editAdminUserResult(model: BerlogaViewModel, r: JSONObject) {
    if (r.optBoolean("ok", false)) {
        model.showToast("Пользователь обновлён")
        model.loadAdminPanel()
    } else {
        model.showToast(r.optString("error", "Ошибка"))
    }
}
