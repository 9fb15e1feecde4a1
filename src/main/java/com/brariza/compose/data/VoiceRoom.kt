/*
 * One voice room as the server lists it: id, members and a title that defaults to the id, so
 * VoiceRoom("Основная", emptyList()) is named by its id.
 */
package com.brariza.compose.data

data class VoiceRoom(
    val id: String,
    val members: List<VoiceMember> = emptyList(),
    val name: String = id
)
