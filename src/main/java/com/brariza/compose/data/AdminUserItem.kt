/*
 * Immutable user record holding username, nickname, role string and an integer xp.
 */
package com.brariza.compose.data

data class AdminUserItem(
    val username: String,
    val nickname: String,
    val role: String,
    val xp: Int
)
