/*
 * When the upload succeeds, posts a chat message over the websocket that points at the stored
 * file; otherwise shows the server error.
 */
package com.brariza.compose.ui

import java.net.URLEncoder
import org.json.JSONObject

internal fun BerlogaViewModel.uploadChatFileSuccess(res: JSONObject, safeName: String, fileName: String) {
    if (res.optBoolean("ok", false)) {
        // The path is URL-encoded, so the slash becomes %2F and spaces become +.
        val url = "/api/storage/download?path=" + URLEncoder.encode("chat_uploads/$safeName", "UTF-8")
        client.sendWs(JSONObject().apply {
            put("type", "chat"); put("room", currentRoom.value); put("text", "")
            put("fileUrl", url); put("fileName", fileName)
        })
    } else showToast(res.optString("error", "Ошибка отправки файла"))
}
