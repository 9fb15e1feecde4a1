/*
 * One voice member's identity and state flags; every flag defaults false, device blank.
 */
package com.brariza.compose.data

data class VoiceMember(
    val id: String, val username: String, val nickname: String,
    val muted: Boolean = false, val deaf: Boolean = false,
    val speaking: Boolean = false, val streaming: Boolean = false, val device: String = ""
)
