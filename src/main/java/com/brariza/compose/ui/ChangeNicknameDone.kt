/*
 * On ok, stores the trimmed nickname in the session and its cache and confirms; otherwise toasts
 * the server error.
 */
package com.brariza.compose.ui

import org.json.JSONObject

fun BerlogaViewModel.changeNicknameDone(r: JSONObject, nick: String) {
    if (r.optBoolean("ok", false)) {
        session.value = session.value.copy(nickname = nick.trim())
        saveSessionCache(session.value)
        showToast("Позывной обновлён")
    } else showToast(r.optString("error", "Ошибка смены позывного"))
}
