/*
 * A successful reply becomes a websocket chat message with an encoded download link; otherwise the
 * error is shown.
 */
package com.brariza.compose.ui

import java.net.URLEncoder
import org.json.JSONObject

internal fun BerlogaViewModel.uploadChatUriSuccess(res: JSONObject, safeName: String, fileName: String) {
    if (res.optBoolean("ok", false)) {
        val url = "/api/storage/download?path=" + URLEncoder.encode("chat_uploads/$safeName", "UTF-8")
        client.sendWs(JSONObject().apply {
            // The text is empty, so the message carries only the file link and the original name.
            put("type", "chat"); put("room", currentRoom.value); put("text", "")
            put("fileUrl", url); put("fileName", fileName)
        })
    } else showToast(res.strOrEmpty("error", "Ошибка отправки файла"))
}
