/*
 * Stops screen sharing; only when the camera is also off does it drop the local tile and report
 * streaming ended.
 */
package com.brariza.compose.ui

import org.json.JSONObject

internal fun BerlogaViewModel.stopVoiceStreaming() {
    isStreamingScreen.value = false
    if (!isStreamingCam.value) { streamTiles.remove("local"); client.sendWs(JSONObject().apply { put("type", "voice_update"); put("streaming", false) }) }
}
