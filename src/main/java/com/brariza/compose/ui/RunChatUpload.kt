/*
 * Uploads a picked file to chat storage off the main thread, switching to Main only to report
 * start, result or any exception.
 */
package com.brariza.compose.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BerlogaViewModel.runChatUpload(
    fileName: String,
    uri: Uri,
    size: Long
) {
    try {
        withContext(Dispatchers.Main) { uploadChatUriStart(fileName) }
        // A millisecond prefix separates repeat uploads, and each disallowed character becomes an
        // underscore: "my file?.txt" turns into chat_<millis>_my_file_.txt.
        val path = "chat_${System.currentTimeMillis()}_" +
                fileName.replace(Regex("[^A-Za-z0-9А-Яа-яЁё._-]"), "_")
        val res = client.uploadUri("/api/storage/upload?path=chat_uploads", path, uri, size)
        withContext(Dispatchers.Main) { uploadChatUriSuccess(res, path, fileName) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { uploadChatUriFailure(e) }
    }
}
