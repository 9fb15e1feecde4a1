/*
 * Reads the recorded file and uploads the bytes under chat_voice with a timestamped .m4a name. On
 * success it deletes the file and posts the chat message on the main thread; a failure is shown.
 */
package com.brariza.compose.ui

/**
 * Загружает записанную голосовую заметку в хранилище и при успехе удаляет
 * локальный файл и отправляет сообщение со ссылкой.
 * Выполняется внутри корутины (suspend).
 */
internal class StopAndSendVoiceNoteCoroutine(
    private val file: java.io.File,
    private val model: BerlogaViewModel,
    private val durSec: Double,
) {
    suspend fun run() {
        try {
            val bytes = file.readBytes()
            val fname = "voice_${System.currentTimeMillis()}.m4a"
            val res = model.client.uploadFile("/api/storage/upload?path=chat_voice", fname, bytes)
            // A message is sent only if the response has ok set to true.
            if (res.optBoolean("ok", false)) {
                file.delete()
                // The whole path is URL-encoded as one query value, so its slash becomes %2F.
                val vUrl = "/api/storage/download?path=" + java.net.URLEncoder.encode("chat_voice/$fname", "UTF-8")
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    SendVoiceNoteMessage(model, vUrl, durSec).run()
                }
            } else kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                model.showToast(res.optString("error", "Ошибка отправки голосового"))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { model.uploadChatFileFailure(e) }
        }
    }
}
