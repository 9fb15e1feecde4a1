/*
 * Stores the latest ping. When automatic 2G mode is on and the voice_2g preference is not set, it
 * also derives the low-bandwidth mode from that ping.
 */
package com.brariza.compose.ui

/**
 * Сохраняет пинг и, если включён авто-режим 2G и он не задан вручную,
 * переключает режим низкой пропускной способности (пинг < 0 или > 320 мс).
 */
internal class SessionPingUpdate(
    private val model: BerlogaViewModel,
    private val ms: Long,
) {
    fun run() {
        model.netPingMs.value = ms
        if (model.autoLowBandwidth2G.value &&
            !model.prefs.getBoolean("voice_2g", false)) {
            // For example, 350 ms or any negative value gives true, and exactly 320 ms gives
            // false.
            val low = ms < 0 || ms > 320
            // The mode is applied only when it changes, so the engine and server are not told
            // again on every ping.
            if (model.lowBandwidth2G.value != low) {
                model.lowBandwidth2G.value = low
                model.voiceEngine.lowBandwidthMode = low
                // The server hears of the change only while the user is in a voice room.
                if (model.myVoiceRoom.value != null) {
                    model.client.sendWs(org.json.JSONObject().apply {
                        put("type", "voice_update")
                        put("voice2g", low)
                    })
                }
            }
        }
    }
}
