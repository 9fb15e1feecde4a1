/*
 * Holds a token with the user's profile, xp, rank and faction; the no-argument form is blank
 * except role "user" and xp 0.
 */
package com.brariza.compose.data

data class UserSession(
    val token: String = "",
    val username: String = "",
    val nickname: String = "",
    val role: String = "user",
    val xp: Int = 0,
    val rankName: String = "",
    val rankIcon: String = "",
    val factionId: String = "",
    val factionName: String = "",
    val factionIcon: String = "",
)
