/*
 * Room settings defaulting to non-private, empty owner, 💬 icon and no members.
 */
package com.brariza.compose.data

data class RoomMeta(
    val isPrivate: Boolean = false,
    val owner: String = "",
    val icon: String = "💬",
    val members: List<String> = emptyList()
)
