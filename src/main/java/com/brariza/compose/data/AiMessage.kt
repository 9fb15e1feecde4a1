/*
 * Immutable message carrying id, text, a user flag and a streaming flag defaulting false.
 */
package com.brariza.compose.data

data class AiMessage(
    val id: String,
    val isUser: Boolean,
    val text: String,
    val isStreaming: Boolean = false
)
