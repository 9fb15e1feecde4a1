/*
 * Sends a chat message to the current room with empty text, the uploaded note's download path and
 * its length in seconds.
 */
package com.brariza.compose.ui

/**
 * Отправляет в текущую комнату чат-сообщение с загруженной голосовой заметкой.
 */
internal class SendVoiceNoteMessage(
    private val model: BerlogaViewModel,
    private val vUrl: String,
    private val durSec: Double,
) {
    fun run() {
        model.client.sendWs(org.json.JSONObject().apply {
            put("type", "chat"); put("room", model.currentRoom.value)
            put("text", ""); put("voiceUrl", vUrl); put("voiceDuration", durSec)
        })
    }
}
