/*
 * Immutable record of one user's xp, rank and faction; icons default blank, online false.
 */
package com.brariza.compose.data

data class TopStalker(
    val username: String,
    val nickname: String,
    val xp: Int,
    val rankName: String,
    val rankIcon: String = "",
    val factionName: String,
    val factionIcon: String = "",
    val online: Boolean = false
)
