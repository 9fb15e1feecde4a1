/*
 * Turns a file link into an absolute URL and asks vm.downloadFile to save it under the message's
 * file name.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.ChatMessage
import com.brariza.compose.network.BerlogaClient

/**
 * Скачивание файла: относительный путь дополняется адресом сервера, затем зовётся
 * vm.downloadFile(absUrl, m.fileName ?: "file.bin").
 */
class ChatFileDownloadAction(
    private val vm: BerlogaViewModel,
    private val m: ChatMessage
) : (String) -> Unit {
    override fun invoke(url: String) {
        // Any URL that starts with "http" is kept as is, which includes "https". A path such as
        // "/f/a.pdf" gets the fixed server base put in front of it.
        val absUrl = if (url.startsWith("http")) url else "${BerlogaClient.BASE_URL}$url"
        vm.downloadFile(absUrl, m.fileName ?: "file.bin")
    }
}
