/*
 * Handles a login response: on success it stores the token, builds and caches the session, marks
 * the user logged in and starts session connections; otherwise it sets an auth error.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.UserSession
import org.json.JSONObject

fun BerlogaViewModel.authenticateDone(res: JSONObject, username: String) {
    isLoading.value = false
    val token = res.optString("token", "")
    // Both checks must pass, so a 200 reply with an empty token is treated as a failure.
    if (res.optInt("_httpCode", 0) == 200 && token.isNotEmpty()) {
        client.authToken = token
        prefs.edit().putString("token", token).apply()
        val rank = res.optJSONObject("rank")
        val fac  = res.optJSONObject("faction")
        // Missing fields fall back to the trimmed typed username, role user, zero XP or empty
        // text, and a rank icon ending in .png is rewritten to .svg.
        val s = UserSession(
            token = token,
            username = strOrEmpty(res, "username", username.trim()),
            nickname = strOrEmpty(res, "nickname", username.trim()),
            role = strOrEmpty(res, "role", "user"),
            xp = res.optInt("xp", 0),
            rankName = rank?.let { strOrEmpty(it, "name", "") } ?: "",
            rankIcon = (rank?.let { strOrEmpty(it, "icon", "") } ?: "").replace(".png", ".svg"),
            factionId = fac?.let { strOrEmpty(it, "id", "") } ?: "",
            factionName = fac?.let { strOrEmpty(it, "name", "") } ?: "",
            factionIcon = fac?.let { strOrEmpty(it, "icon", "") } ?: ""
        )
        session.value = s
        saveSessionCache(s)
        isLoggedIn.value = true
        // Runs last, once the token, session and logged-in flag are already set.
        startSessionConnections()
    } else {
        authError.value = res.optString("error", "Неверный логин или пароль")
    }
}
