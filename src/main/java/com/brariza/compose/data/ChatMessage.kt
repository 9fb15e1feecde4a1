/*
 * Immutable chat message for a room; only id, room and from are required, and every other field
 * defaults to empty, zero, null or false.
 */
package com.brariza.compose.data

/**
 * As a data class, equality compares every field, including the reactions map of lists.
 */
data class ChatMessage(
    val id: String,
    val room: String,
    val from: String,
    val fromUsername: String = "",
    val text: String = "",
    val ts: Long = 0,
    val sticker: String? = null,
    val voiceUrl: String? = null,
    val voiceDuration: Double = 0.0,
    val transcript: String? = null,
    val fileUrl: String? = null,
    val fileName: String? = null,
    val summon: Boolean = false,
    val replyTo: ReplyRef? = null,
    val reactions: Map<String, List<String>> = emptyMap(),
    val poll: ChatPoll? = null,
    val rankName: String = "",
    val rankIcon: String = "",
    val factionName: String = "",
    val factionIcon: String = "",
)
