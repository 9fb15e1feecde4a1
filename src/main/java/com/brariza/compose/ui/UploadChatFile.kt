/*
 * Network work runs in the caller's coroutine; only the result handlers switch to the main
 * dispatcher.
 */
package com.brariza.compose.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads a chat attachment under a timestamped, sanitized name and reports the result on the main thread.
 */
internal suspend fun BerlogaViewModel.uploadChatFile(fileName: String, bytes: ByteArray) {
    try {
        val ts = System.currentTimeMillis()
        // Characters other than Latin or Cyrillic letters, digits, dot, underscore or hyphen
        // become underscores, so "my file!.pdf" at ts 5 gives chat_5_my_file_.pdf.
        val safeName = "chat_${ts}_" + fileName.replace(Regex("[^A-Za-zА-Яа-яЁё0-9._-]"), "_")
        val res = client.uploadFile("/api/storage/upload?path=chat_uploads", safeName, bytes)
        withContext(Dispatchers.Main) { uploadChatFileSuccess(res, safeName, fileName) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { uploadChatFileFailure(e) }
    }
}
