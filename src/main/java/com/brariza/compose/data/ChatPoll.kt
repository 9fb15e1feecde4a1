package com.brariza.compose.data

/* ─── Poll ─── */
data class ChatPoll(
    val question: String,
    val options: List<ChatPollOption> = emptyList()
)
