/*
 * Toasts a confirmation when the reply is ok, else the server's error text.
 */
package com.brariza.compose.ui

import org.json.JSONObject

fun BerlogaViewModel.changePasswordDone(r: JSONObject) {
    if (r.optBoolean("ok", false)) showToast("Пароль изменён")
    else showToast(r.optString("error", "Ошибка смены пароля"))
}
