/*
 * Called with an auto-login reply; the token, session state, cache and connection start-up are all
 * set from the one profile object, in that order.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.UserSession
import org.json.JSONObject

/**
 * Applies the profile returned by auto-login: builds and caches the session when a username is present,
 * otherwise clears the auth token unless the session was already hydrated from the cache.
 */
internal fun BerlogaViewModel.applyAutoLogin(me: JSONObject?, tok: String, alreadyHydrated: Boolean) {
    isLoading.value = false
    if (me != null && me.strOrEmpty("username").isNotEmpty()) {
        // The token sent by the server wins; the passed token is used when that field is missing
        // or empty.
        val accessToken = me.strOrEmpty("token", tok).ifEmpty { tok }
        client.authToken = accessToken
        val rank = me.optJSONObject("rank")
        val faction = me.optJSONObject("faction")
        // Nickname falls back to username and role falls back to user; every .png in the rank icon
        // path becomes .svg, so a.png becomes a.svg.
        val liveSession = UserSession(
            token = accessToken,
            username = me.strOrEmpty("username"),
            nickname = me.strOrEmpty("nickname", me.strOrEmpty("username")),
            role = me.strOrEmpty("role", "user"),
            xp = me.optInt("xp", 0),
            rankName = rank?.strOrEmpty("name").orEmpty(),
            rankIcon = rank?.strOrEmpty("icon").orEmpty().replace(".png", ".svg"),
            factionId = faction?.strOrEmpty("id").orEmpty(),
            factionName = faction?.strOrEmpty("name").orEmpty(),
            factionIcon = faction?.strOrEmpty("icon").orEmpty()
        )
        session.value = liveSession
        saveSessionCache(liveSession)
        // Only a non-hydrated login sets the logged-in flag and starts connections; a hydrated one
        // just refreshes the session and cache.
        if (!alreadyHydrated) {
            isLoggedIn.value = true
            startSessionConnections()
        }
    } else if (!alreadyHydrated) {
        client.authToken = ""
    }
}
