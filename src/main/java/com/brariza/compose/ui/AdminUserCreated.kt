/*
 * Handles a user-creation reply: if ok, reloads the admin panel; otherwise toasts the error.
 */
package com.brariza.compose.ui

import org.json.JSONObject

internal fun BerlogaViewModel.adminUserCreated(r: JSONObject) {
    if (r.optBoolean("ok", false)) { showToast("Пользователь создан"); loadAdminPanel() } else showToast(r.optString("error", "Ошибка"))
}
