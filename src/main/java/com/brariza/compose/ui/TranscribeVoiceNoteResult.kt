/*
 * Applies a server transcription reply to a voice note, writing the returned text into its message
 * or showing the error.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.ChatMessage
import org.json.JSONObject

internal fun BerlogaViewModel.transcribeVoiceNoteResult(msg: ChatMessage, res: JSONObject) {
    transcribingIds.remove(msg.id)
    if (res.optBoolean("ok", false)) {
        val text = res.optString("text", "")
        if (text.isNotBlank()) {
            // Rooms with no loaded list are skipped; a new list replaces the old one, changing
            // only the message with this id.
            roomMessages[msg.room]?.let { list ->
                roomMessages[msg.room] = list.map { m -> if (m.id == msg.id) m.copy(text = text) else m }
            }
        }
    } else {
        showToast("⚠️ " + res.optString("error", "Не удалось расшифровать"))
    }
}
