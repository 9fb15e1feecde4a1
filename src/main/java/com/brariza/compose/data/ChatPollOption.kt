/*
 * Holds one poll option's text and its vote strings, empty by default.
 */
package com.brariza.compose.data

data class ChatPollOption(
    val text: String,
    val votes: List<String> = emptyList()
)
